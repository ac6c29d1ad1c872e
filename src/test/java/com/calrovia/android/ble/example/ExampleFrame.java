package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.frame.SplitFrame;

import java.nio.ByteBuffer;

/**
 * One frame as the example device sends and takes it: serial, total frames and total length, one
 * byte each, then the data.
 */
public class ExampleFrame extends SplitFrame<ExampleFrame> {

    public static final int HEADER = 3;

    public ExampleFrame() {
    }

    /**
     * An outgoing frame: its payload is the whole frame as written.
     */
    ExampleFrame(int serial, int totalFrame, int totalLength, byte[] data) {
        this.frameSerialNumber = serial;
        this.totalFrame = totalFrame;
        this.totalLength = totalLength;
        this.payload = data;
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + data.length);
        wrapBytes(buffer);
        this.payload = buffer.array();
    }

    @Override
    public ExampleFrame fromBytes(byte[] buffer, int offset) {
        ByteBuffer bytes = ByteBuffer.wrap(buffer);
        this.frameSerialNumber = bytes.get();
        this.totalFrame = bytes.get();
        this.totalLength = bytes.get() & 0xFF;
        this.payload = new byte[bytes.remaining()];
        bytes.get(this.payload);
        return this;
    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {
        buffer.put((byte) frameSerialNumber).put((byte) totalFrame).put((byte) totalLength).put(payload);
    }
}
