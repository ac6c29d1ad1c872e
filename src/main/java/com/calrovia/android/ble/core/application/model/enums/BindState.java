package com.calrovia.android.ble.core.application.model.enums;

/**
 * 绑定流程中的失败原因
 */
public enum BindState {
    AUTHORIZATION_FAILED,
    CTEI_FAILED
}
