/*
 * Contract for a device kind: its type string, service UUID, and manager-driven init and destroy.
 */
package com.calrovia.android.ble.core.aggregate;

import com.calrovia.android.ble.core.application.BleDeviceManager;

import java.util.UUID;

public interface DeviceEntry {

    String getDeviceType();

    UUID getService();

    void init(BleDeviceManager manager);

    void destroy();
}
