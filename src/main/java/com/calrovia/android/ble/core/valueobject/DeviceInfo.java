package com.calrovia.android.ble.core.valueobject;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import lombok.Getter;
import lombok.Setter;

/**
 * What is known of one device: from its scan, its class, and the Device Information read after
 * discovery.
 */
@Getter
@Setter
public class DeviceInfo {
    private String address;
    private int rssi;
    /*广播数据*/
    private byte[] scanRecord;
    private String deviceType;
    private String protocolType;
    private String serialNumber;
    private String model;
    /*设备信息是否已读取*/
    private boolean readed;

    public DeviceInfo(String address) {
        this.address = address;
    }

    public DeviceInfo(ScanResult scanResult) {
        this(scanResult.getDevice(), scanResult.getRssi(),
                scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes());
    }

    public DeviceInfo(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this(bluetoothDevice.getAddress());
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
