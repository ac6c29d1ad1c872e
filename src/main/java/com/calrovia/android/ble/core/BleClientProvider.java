package com.calrovia.android.ble.core;

public class BleClientProvider {

    private static final BleClient client = new BleClient();

    public static BleClient getClient() {
        return client;
    }
}
