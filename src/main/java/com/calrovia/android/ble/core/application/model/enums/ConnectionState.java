package com.calrovia.android.ble.core.application.model.enums;

/**
 * Device compares ordinals, so the order matters: a dropped or refused link comes before
 * CONNECTING, where connect() may start and disconnect() closes at once.
 */
public enum ConnectionState {
    CONNECTION_UNINITIALIZED,
    CONNECTION_AUTHORIZATION_FAILED,
    DISCONNECTED,
    CONNECTING,
    /*GATT已连接，服务尚未发现*/
    CONNECT_GATT,
    CONNECTED,
    DISCONNECTING
}
