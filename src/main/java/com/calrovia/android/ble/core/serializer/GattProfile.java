package com.calrovia.android.ble.core.serializer;

import java.util.UUID;

/**
 * Handed in by the app: the service whose notifications are enabled and whose characteristics are
 * written.
 */
public interface GattProfile {

    UUID getService();

    UUID getWriteCharacteristic();

    UUID getWriteNoResponseCharacteristic();
}
