package com.calrovia.android.ble.core.util;

import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The info of each connected device, by address, in memory.
 */
public class DeviceInfoCache {

    private static final Map<String, DeviceInfo> deviceInfos = new ConcurrentHashMap<>();

    public static void cacheDeviceInfo(String address, DeviceInfo deviceInfo) {
        deviceInfos.put(address, deviceInfo);
    }

    public static DeviceInfo getDeviceInfo(String address) {
        return deviceInfos.get(address);
    }
}
