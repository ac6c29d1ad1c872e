/*
 * Names the GATT service and the characteristics the example device exposes, as full 128-bit
 * UUIDs.
 */
package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.GattProfile;

import java.util.UUID;

public class ExampleProfile implements GattProfile {

    /**
     * Each UUID has the Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb, carrying a
     * 16-bit short ID.
     */
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_NO_RESPONSE = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    @Override
    public UUID getService() {
        return SERVICE;
    }

    @Override
    public UUID getWriteCharacteristic() {
        return WRITE;
    }

    /**
     * Writes without acknowledgement go to this characteristic, separate from the acknowledged
     * WRITE one.
     */
    @Override
    public UUID getWriteNoResponseCharacteristic() {
        return WRITE_NO_RESPONSE;
    }
}
