/*
 * Base for the fragments a packet is split into; each parses itself from one BLE buffer and
 * records whether its write completed. Static helpers compute and cut the usable length of a
 * joined payload.
 */
package com.calrovia.android.ble.core.serializer.frame;

/**
 * 帧结构及处理，因为考虑到分片，所以最底层的单元不是一个单元的消息，而是一个分片，
 *
 */
public abstract class SplitFrame<T extends SplitFrame> extends BaseFrame {

    /**
     * 截短数据，消除数据末端的补位（‘0’）
     *
     * @param assembledDataLength 组装后数据包的长度
     * @param frameCount          包协议中的总帧数
     * @param payload             payload数据包
     * @param deleteLength        在多帧时使用除去的字节
     */
    public static byte[] trimPayload(int assembledDataLength, int frameCount, byte[] payload, int deleteLength) {
        int actualDataLength = getBesideZeroPayloadLength(assembledDataLength, frameCount, deleteLength);

        byte[] trimmed_payload = new byte[actualDataLength];
        System.arraycopy(payload, 0, trimmed_payload, 0, trimmed_payload.length);
        return trimmed_payload;
    }

    /**
     * Length 30 over 3 frames with deleteLength 4 gives 26; over 1 frame it stays 30.
     */
    public static int getBesideZeroPayloadLength(int assembledDataLength, int frameCount, int deleteLength) {
        return assembledDataLength - (frameCount > 1 ? deleteLength : 0);
    }

    public abstract T fromBytes(byte[] buffer, int offset);

    /**
     * Set by the channel once this fragment's GATT write finishes; writeNext waits on it.
     */
    private boolean writeDone;

    public boolean isWriteDone() {
        return writeDone;
    }

    public void setWriteDone(boolean writeDone) {
        this.writeDone = writeDone;
    }
}
