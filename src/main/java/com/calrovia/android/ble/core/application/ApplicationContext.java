package com.calrovia.android.ble.core.application;

import android.content.Context;

import java.util.Map;

/**
 * The context and parameters the app gave BleDeviceManager.init.
 */
public class ApplicationContext {

    public static Context context;

    static Map<String, Object> params;

    public static Object getParams(String key) {
        return params == null ? null : params.get(key);
    }
}
