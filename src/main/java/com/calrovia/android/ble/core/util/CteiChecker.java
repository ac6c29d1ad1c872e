package com.calrovia.android.ble.core.util;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

public class CteiChecker {

    /**
     * True when the serial number the device reported equals the "ctei" application parameter.
     */
    public static boolean getCtei(DeviceInfo deviceInfo) {
        return String.valueOf(ApplicationContext.getParams("ctei")).equals(deviceInfo.getSerialNumber());
    }
}
