package com.calrovia.android.ble.core.util;

public class DeviceTypeUtils {

    /**
     * 设备类型即设备类的简单类名
     */
    public static String getDeviceType(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
