package com.calrovia.android.ble.core.auth;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

public class AuthValidator {

    /**
     * SUCCESS when a device entry the app registered has the model number the device reported as
     * its device type.
     */
    public static AuthorizationResult validate(DeviceInfo deviceInfo) {
        boolean known = Stream.of(BleDeviceManager.getDefaultManager().getDeviceEntries())
                .anyMatch(entry -> entry.getDeviceType().equals(deviceInfo.getModel()));
        return known ? AuthorizationResult.SUCCESS : AuthorizationResult.FAILED;
    }
}
