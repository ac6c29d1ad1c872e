package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.AbstractConfig;

public class ExampleConfig extends AbstractConfig {

    final byte[] settings;

    public ExampleConfig(byte[] settings) {
        this.settings = settings;
    }
}
