package com.calrovia.android.ble.core.serializer;

/**
 * A device that serves as its own GATT callback, with its profile and protocol type.
 */
public interface GattCallbackDevice {

    GattProfile getService();

    String getProtocolType();
}
