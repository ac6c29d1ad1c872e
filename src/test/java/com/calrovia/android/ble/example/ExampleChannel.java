package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.frame.FrameChannel;
import com.calrovia.android.ble.core.serializer.frame.SplitFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Binds the example's frame, packet and device. A multi-frame packet from the device ends with four
 * closing bytes that its length counts and the channel drops (getDeleteCount).
 */
public class ExampleChannel extends FrameChannel<ExampleFrame, ExamplePacket, ExampleDevice> {

    public ExampleChannel(ExampleDevice device) {
        super(device);
    }

    @Override
    public void onReceiveFullPackage(ExamplePacket response, UUID uuid) {
        // The packet runs its command itself right after this.
    }

    @Override
    public int getTotalLength(int assemble, SplitFrame frame, UUID uuid) {
        return frame.getTotalLength();
    }

    @Override
    public void writeValue(ExamplePacket request, CountDownLatch latch) {
        byte[] data = request.getPayload();
        int size = getMtu() - ExampleFrame.HEADER;
        int total = (data.length + size - 1) / size;
        List<SplitFrame> frames = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            byte[] chunk = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
            frames.add(new ExampleFrame(i, total, data.length, chunk));
        }
        enqueue(new WriteCommand(device.getWriteCharacteristic(device.getService()), frames, request.getBasicCommand(), latch));
    }
}
