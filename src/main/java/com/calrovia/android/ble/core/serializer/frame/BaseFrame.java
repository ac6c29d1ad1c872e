/*
 * Holds the payload and header values shared by fragment frames and assembled data frames. The
 * channel reads the payload, total frame count, sid and packet serial number from fragment zero.
 * It then copies the sid, the device id and that packet serial onto the assembled frame before
 * processing it.
 */
package com.calrovia.android.ble.core.serializer.frame;

import java.nio.ByteBuffer;

public abstract class BaseFrame {
    /**
     * Raw bytes of this frame; fragment payloads are joined in serial order to build the packet.
     */
    protected byte[] payload;
    /*数据帧长度*/
    protected int frameLength;
    /*包序号*/
    protected byte[] packetSerialNumber;
    /*帧序号*/
    protected int frameSerialNumber;
    /*总帧数*/
    protected int totalFrame = 0;
    /*总长度*/
    protected int totalLength;
    /*上层app下发的数据帧uuid*/
    protected short sid;
    /* 数据包归属地址*/
    protected String mac;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public int getFrameSerialNumber() {
        return frameSerialNumber;
    }

    public byte[] getPacketSerialNumber() {
        return packetSerialNumber;
    }

    public int getTotalFrame() {
        return totalFrame;
    }

    public int getTotalLength() {
        return totalLength;
    }

    /**
     * Subclasses write their own encoding of this frame into the given buffer.
     */
    public abstract void wrapBytes(ByteBuffer buffer);

    public void setPacketSerialNumber(byte[] packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public void setTotalFrame(int totalFrame) {
        this.totalFrame = totalFrame;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public short getSid() {
        return sid;
    }

    public void setSid(short sid) {
        this.sid = sid;
    }
}
