package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.application.BleDeviceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the addresses waiting to connect and connects them while Bluetooth is on; Bluetooth turning
 * on connects those that waited.
 */
public class BleBroadcastReceiver extends BroadcastReceiver {

    private final Set<String> waitingAddresses = new LinkedHashSet<>();

    public synchronized void add(String address) {
        waitingAddresses.add(address);
    }

    public synchronized void remove(String address) {
        waitingAddresses.remove(address);
    }

    /**
     * With Bluetooth on, takes every waiting address and connects the device the default manager
     * holds for it; with Bluetooth off they keep waiting.
     */
    public void connect() {
        if (!BleClientProvider.getClient().isBluetoothEnabled()) {
            return;
        }
        List<String> addresses;
        synchronized (this) {
            addresses = new ArrayList<>(waitingAddresses);
            waitingAddresses.clear();
        }
        for (String address : addresses) {
            Device device = BleDeviceManager.getDefaultManager().getDevice(address);
            if (device != null) {
                device.connect();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            this.connect();
        }
    }
}
