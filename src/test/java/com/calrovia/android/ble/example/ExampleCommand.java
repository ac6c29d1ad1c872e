package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.action.FrameAction;
import com.calrovia.android.ble.core.serializer.frame.DataFrame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ExampleCommand implements Command {
    /** A measurement: its samples follow the code. */
    MEASURE(1, null),
    /** New settings for the device; once they are written, READY follows. */
    CONFIG(2, null),
    /** The device is set up and ready for use. */
    READY(3, (frame, device) -> device.updateConnectStatus(ConnectionState.CONNECTED));

    final byte code;

    private final FrameAction action;

    ExampleCommand(int code, FrameAction action) {
        this.code = (byte) code;
        this.action = action;
    }

    static ExampleCommand fromCode(byte code) {
        for (ExampleCommand command : values()) {
            if (command.code == code) {
                return command;
            }
        }
        return null;
    }

    @Override
    public FrameAction getAction() {
        return action;
    }

    @Override
    public List<? extends AbstractMeasureData> decode(DataFrame frame, Device device) {
        if (this != MEASURE) {
            return null;
        }
        byte[] payload = frame.getPayload();
        return Collections.singletonList(new ExampleMeasureData(Arrays.copyOfRange(payload, 1, payload.length)));
    }

    @Override
    public Command nextCommand(Device device) {
        return this == CONFIG ? READY : null;
    }
}
