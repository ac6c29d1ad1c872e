package com.calrovia.android.ble.core.serializer;

/**
 * 下发给设备的配置
 */
public abstract class AbstractConfig {
}
