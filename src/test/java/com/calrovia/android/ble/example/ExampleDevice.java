package com.calrovia.android.ble.example;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.log.LogModule;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.GattProfile;
import com.calrovia.android.ble.core.util.ArrayUtils;

import java.util.concurrent.CountDownLatch;

/**
 * The example device: its packets carry one measurement, and its config goes to it as one request.
 * It names its channel in its extends clause, so Device builds the channel by reflection.
 */
public class ExampleDevice extends Device<ExampleChannel> {

    public static final String PROTOCOL = "example-v1";

    private static final GattProfile PROFILE = new ExampleProfile();

    public ExampleDevice(String deviceAddress) {
        super(deviceAddress);
    }

    public ExampleDevice(ScanResult scanResult) {
        super(scanResult);
    }

    public ExampleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] record) {
        super(bluetoothDevice, rssi, record);
    }

    @Override
    public GattProfile getService() {
        return PROFILE;
    }

    @Override
    public String getProtocolType() {
        return PROTOCOL;
    }

    @Override
    protected void onDescriptorEnableFailed(BluetoothGattDescriptor descriptor) {
        Logger.e(LogModule.APP, getId(), "could not enable " + descriptor.getCharacteristic().getUuid());
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch latch) {
        ExamplePacket request = new ExamplePacket();
        request.setCommand(ExampleCommand.CONFIG);
        request.setPayload(ArrayUtils.concat(new byte[]{ExampleCommand.CONFIG.code}, ((ExampleConfig) config).settings));
        this.dataLayer.writeValue(request, latch);
    }
}
