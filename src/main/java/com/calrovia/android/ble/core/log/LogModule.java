package com.calrovia.android.ble.core.log;

/**
 * 日志模块，模块名即日志的tag
 */
public enum LogModule {
    NOR,
    BLE,
    APP
}
