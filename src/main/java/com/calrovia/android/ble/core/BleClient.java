package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;

/**
 * The phone's Bluetooth as the library sees it.
 */
public class BleClient {

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
