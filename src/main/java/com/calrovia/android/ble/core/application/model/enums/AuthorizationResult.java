package com.calrovia.android.ble.core.application.model.enums;

public enum AuthorizationResult {
    SUCCESS,
    FAILED
}
