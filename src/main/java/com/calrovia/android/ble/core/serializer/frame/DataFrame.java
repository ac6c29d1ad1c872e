/*
 * Turns an assembled packet into measurements or command actions for a device. Subclasses parse
 * the payload in acceptPayloadFromDevice. The channel then calls process, which works only from
 * the command set on this frame.
 */
package com.calrovia.android.ble.core.serializer.frame;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.log.LogModule;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.action.FrameAction;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 核心帧指令
 */
public abstract class DataFrame<T extends Command> extends BaseFrame {
    protected T command;
    /*是否为设备发送来的ACK帧*/
    @Setter
    @Getter
    protected boolean ackFrame;

    public abstract void acceptPayloadFromDevice(byte[] rawData);

    /**
     * Does nothing without a command. A command without an action decodes this frame, and each
     * item of a non-empty result is passed to the device; otherwise the command's action runs. In
     * both cases the action of the following command, if there is one, also runs with this frame.
     */
    public void process(Device device) {
        if (command == null) {
            return;
        }
        if (command.getAction() == null) {
            List<? extends AbstractMeasureData> data = command.decode(this, device);
            if (data != null && data.size() > 0) {
                Logger.i(LogModule.APP, device.getId(), "measure data:" + data.toString());
                Stream.of(data).forEach(o -> device.notifyMeasureData(o));
            }
        } else {
            command.getAction().doAction(this, device);
        }
        //下一个指令
        Command nextCommand = command.nextCommand(device);
        if (nextCommand != null) {
            FrameAction action = nextCommand.getAction();
            if (action != null) {
                action.doAction(this, device);
            }
        }
    }

    public Command getBasicCommand() {
        return command;
    }

    public void setCommand(T command) {
        this.command = command;
    }
}
