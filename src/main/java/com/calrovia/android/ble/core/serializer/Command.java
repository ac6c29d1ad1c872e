package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.serializer.action.FrameAction;
import com.calrovia.android.ble.core.serializer.frame.DataFrame;

import java.util.List;

/**
 * Handed in by the app: decodes a packet into measure data, or names an action to run instead, and
 * the command that follows.
 */
public interface Command {

    FrameAction getAction();

    List<? extends AbstractMeasureData> decode(DataFrame frame, Device device);

    Command nextCommand(Device device);
}
