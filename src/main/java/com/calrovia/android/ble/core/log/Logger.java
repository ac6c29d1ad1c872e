package com.calrovia.android.ble.core.log;

import android.util.Log;

/**
 * Writes to android.util.Log with the module name as the tag and the device id before the message.
 */
public class Logger {

    public static void i(LogModule module, String id, String msg) {
        Log.i(module.name(), "[" + id + "] " + msg);
    }

    public static void e(LogModule module, String id, String msg) {
        Log.e(module.name(), "[" + id + "] " + msg);
    }

    public static void e(LogModule module, String msg) {
        Log.e(module.name(), String.valueOf(msg));
    }
}
