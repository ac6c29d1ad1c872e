package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;

import java.util.UUID;

/**
 * The example's device kind: devices that report its model pass authorization.
 */
public class ExampleEntry implements DeviceEntry {

    public static final String MODEL = "EX-100";

    /* The manager that started this kind, until it is destroyed. */
    BleDeviceManager manager;

    @Override
    public String getDeviceType() {
        return MODEL;
    }

    @Override
    public UUID getService() {
        return ExampleProfile.SERVICE;
    }

    @Override
    public void init(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void destroy() {
        this.manager = null;
    }
}
