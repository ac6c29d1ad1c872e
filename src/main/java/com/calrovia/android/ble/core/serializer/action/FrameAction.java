/*
 * Callback that the frame layer runs with a frame and the device it belongs to.
 */
package com.calrovia.android.ble.core.serializer.action;

import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.serializer.frame.DataFrame;

/**
 * 处理原始帧指令的工具
 */
public interface FrameAction<T extends Device> {
    void doAction(DataFrame rawFrame, T device);
}
