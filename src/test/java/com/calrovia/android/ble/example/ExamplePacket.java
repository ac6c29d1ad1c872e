/*
 * Keeps a whole packet's bytes as its payload and reads its command from the first byte.
 */
package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.frame.DataFrame;

import java.nio.ByteBuffer;

/**
 * A whole packet: its first byte names its command.
 */
public class ExamplePacket extends DataFrame<ExampleCommand> {

    @Override
    public void acceptPayloadFromDevice(byte[] rawData) {
        this.payload = rawData;
        this.command = ExampleCommand.fromCode(rawData[0]);
    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {
        // Writes the payload unchanged, since the command byte is already its first byte.
        buffer.put(payload);
    }
}
