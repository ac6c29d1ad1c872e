package com.calrovia.android.ble.core.application;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;

import com.calrovia.android.ble.core.BleBroadcastReceiver;
import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the app's device kinds and devices, and the receiver that reconnects them.
 */
public class BleDeviceManager {

    private static final BleDeviceManager defaultManager = new BleDeviceManager();

    private final BleBroadcastReceiver bleBroadcastReceiver = new BleBroadcastReceiver();

    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    private List<DeviceEntry> deviceEntries = new ArrayList<>();

    public static BleDeviceManager getDefaultManager() {
        return defaultManager;
    }

    public BleBroadcastReceiver getBleBroadcastReceiver() {
        return bleBroadcastReceiver;
    }

    public void init(Context context, Map<String, Object> params, List<DeviceEntry> entries) {
        ApplicationContext.context = context;
        ApplicationContext.params = params;
        context.registerReceiver(bleBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.deviceEntries = entries;
        for (DeviceEntry entry : entries) {
            entry.init(this);
        }
    }

    public void destroy() {
        for (DeviceEntry entry : deviceEntries) {
            entry.destroy();
        }
        ApplicationContext.context.unregisterReceiver(bleBroadcastReceiver);
    }

    public void addDevice(Device device) {
        devices.put(device.getId(), device);
    }

    public Device getDevice(String address) {
        return devices.get(address);
    }

    public List<DeviceEntry> getDeviceEntries() {
        return deviceEntries;
    }
}
