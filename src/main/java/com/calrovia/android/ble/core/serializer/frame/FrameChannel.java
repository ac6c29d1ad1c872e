/*
 * Reassembles incoming BLE fragments into data frames and sends outgoing commands one fragment at
 * a time. acceptData parses each buffer, stores fragments until the count announced by fragment 0
 * is reached, then joins, trims and parses them into a frame that processes itself. Writes wait in
 * a queue: writeNext sends the head command's next fragment, and onLLFrameWriteDone advances it
 * after each GATT write, then releases the latch and removes the command. Assembly and write state
 * are shared instance fields.
 */
package com.calrovia.android.ble.core.serializer.frame;

import android.bluetooth.BluetoothGattCharacteristic;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.Device;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.LogModule;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ArrayUtils;
import com.calrovia.android.ble.core.util.HexUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * T is the fragment class and R the assembled frame class; acceptData reads both from the
 * subclass's generic superclass, and both are built with newInstance.
 */
public abstract class FrameChannel<T extends SplitFrame, R extends DataFrame, P extends Device> {

    protected P device;
    /**
     * Received fragments keyed by serial number.
     */
    protected Map<Integer, T> frames = new HashMap<>();
    /**
     * Fragment count announced by fragment 0; -1 while no packet is being assembled.
     */
    protected int expectedFrames = -1;
    protected int assembledLength = 0;
    /**
     * Passed as the second argument to fragment parsing; 20 is the payload size that fits the
     * default BLE MTU.
     */
    protected int mtu = 20;
    protected Queue<WriteCommand> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Head of the write queue while it is being sent; it stays queued until all its fragments are
     * written, and the last fragment sent blocks the next until marked done.
     */
    protected WriteCommand currentCommand = null;
    protected T currentFrame;
    /**
     * Each accepted buffer takes the next value; the counter returns to -1 when a packet ends or
     * is dropped.
     */
    protected int lastFrameSerial = -1;

    public FrameChannel(P device) {
        this.device = device;
    }

    public boolean interceptorAccept(P device, byte[] buffer, UUID uuid) {
        return false;
    }

    /*收到低层设备数据包数据*/
    public void acceptData(P device, byte[] buffer, UUID uuid) {
        Logger.i(LogModule.BLE, device.getId(), "accept data from uuid : " + uuid.toString() + " data package: " + HexUtils.byte2hexString(buffer));
        if (interceptorAccept(device, buffer, uuid)) {
            return;
        }
        // Without concrete type arguments on the subclass, incoming data is ignored.
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return;
        }
        Type[] clazz = ((ParameterizedType) type).getActualTypeArguments();

        //如果未匹配到协议，直接返回
        if (clazz == null || clazz.length == 0) {
            return;
        }
        Class<T> clazzT = (Class<T>) clazz[0];

        T dataFrame = null;
        try {
            dataFrame = clazzT.newInstance();
            /*设置帧序号*/
            dataFrame.setFrameSerialNumber(++lastFrameSerial);
            dataFrame.fromBytes(buffer, getMtu());
        } catch (Exception e) {
            Logger.e(LogModule.NOR, device.getId(), "could not create instance" + e);
            dataFrame = null;
        }
        // A failed instantiation or parse leaves dataFrame null and the data is dropped; frames must
        // arrive in order to pass the serial check.
        if (dataFrame == null || dataFrame.getFrameSerialNumber() > frames.size() + 1) {
            Logger.i(LogModule.NOR, device.getId(), "illegal deSerializer, unreginized value");
            return;
        }
        //check whether is first frame
        if (dataFrame.getFrameSerialNumber() == 0) {
            // Frame 0 starts a new packet and discards any partial one; a total of 0 means nothing
            // to assemble, and the count starts again at 0.
            frames.clear();
            expectedFrames = dataFrame.getTotalFrame();
            if (expectedFrames == 0) {
                lastFrameSerial = -1;
                return;
            }
        }
        frames.put(dataFrame.getFrameSerialNumber(), dataFrame);
        // Full once the stored count reaches the announced count.
        if (!isAcceptedFull()) {
            //若非最后一帧，不进行帧组装
            return;
        }
        //数据组合并截断不需要的字节
        R response = null;
        short uuid_prefix = frames.get(0).sid;
        byte[] payload = frames.get(0).getPayload();
        //包序号
        byte[] packetSerialNumber = frames.get(0).getPacketSerialNumber();
        for (int i = 1; i < frames.size(); i++) {
            payload = ArrayUtils.concat(payload, frames.get(i).getPayload());
        }

        /*
        将frames集合中的payload内容组装成一个byte数组，并传入acceptPayload进行解析处理
        */
        assembledLength = getTotalLength(payload.length, frames.get(0), uuid);
        int actualPayloadLength = SplitFrame.getBesideZeroPayloadLength(assembledLength, expectedFrames, getDeleteCount());
        // A negative length, or one longer than what arrived, discards the packet and resets all
        // assembly state.
        if (actualPayloadLength < 0 || actualPayloadLength > payload.length) {
            Logger.i(LogModule.NOR, device.getId(), "illegal payload length: " + assembledLength + ", received: " + payload.length);
            frames.clear();
            lastFrameSerial = -1;
            expectedFrames = -1;
            assembledLength = -1;
            return;
        }
        //截断数据
        int originPayloadLength = payload.length;
        int tempAssembledLength = assembledLength;
        int temp_expectedFrames = expectedFrames;
        byte[] originPayload = payload;
        payload = SplitFrame.trimPayload(assembledLength, expectedFrames, payload, getDeleteCount());
        // Reset before parsing, so the recursive call below starts a fresh packet.
        frames.clear();
        lastFrameSerial = -1;
        expectedFrames = -1;
        assembledLength = -1;

        Class clazzR = (Class) clazz[1];

        // Failures in creation, parsing, the subclass hook or processing are logged and do not
        // stop the split step.
        try {
            response = (R) clazzR.newInstance();
            response.acceptPayloadFromDevice(payload);
            response.setSid(uuid_prefix);
            response.setMac(device.getId());
            response.setPacketSerialNumber(packetSerialNumber);
            onReceiveFullPackage(response, uuid);
            response.process(device);
        } catch (Exception e) {
            Logger.e(LogModule.NOR, device.getId(), "could not create instance:" + e.getMessage());
        }

        /* 剩余未处理数据长度 */
        int handleByte = originPayloadLength - SplitFrame.getBesideZeroPayloadLength(tempAssembledLength, temp_expectedFrames, getDeleteCount());
        /* 如果无需拆包 或者 拆包无效 */
        if (!needSplitFrame() || handleByte <= getDeleteCount()) {
            return;
        }
        //拆包处理
        //去除第一个包
        byte[] remain = new byte[handleByte - getDeleteCount()];
        System.arraycopy(originPayload, getDeleteCount() + SplitFrame.getBesideZeroPayloadLength(tempAssembledLength, temp_expectedFrames, getDeleteCount()), remain, 0, remain.length);
        acceptData(device, remain, uuid);
    }

    public abstract void onReceiveFullPackage(R response, UUID uuid);


    /**
     * Runs the action of the response command's next command with the response; nextCommand is
     * called once to test and once to use.
     */
    public void afterAccept(P device, R response) {
        if (response.getBasicCommand() != null) {
            if (response.getBasicCommand().nextCommand(device) != null) {
                Command next = response.getBasicCommand().nextCommand(device);
                if (next.getAction() != null) {
                    next.getAction().doAction(response, device);
                }
            }
        }
    }

    /**
     * Implemented by subclasses; a latch held in a WriteCommand is counted down when its last
     * fragment is written or the queue is cleared.
     */
    public abstract void writeValue(R request, CountDownLatch latch);

    /**
     * Queues the command and tries to start it; while another fragment is pending, writeNext sends
     * nothing.
     */
    protected void enqueue(WriteCommand command) {
        Logger.i(LogModule.NOR, device.getId(), "write command to queue:" + command.command);
        writeQueue.offer(command);
        writeNext();
    }

    /**
     * Length of the packet before trimming, from the joined payload length, fragment 0 and the
     * source characteristic.
     */
    public abstract int getTotalLength(int assemble, SplitFrame frame, UUID uuid);

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * Returns true when it issued a notification change or a fragment write. It returns false when
     * nothing is queued, a fragment is pending or the command has no fragments left. The head is
     * only peeked.
     */
    public boolean writeNext() {
        if (currentCommand == null) {
            if (writeQueue.isEmpty()) {
                Logger.i(LogModule.NOR, device.getId(), "当前无需要处理的写命令包");
                return false;
            }
            currentCommand = writeQueue.peek();
        }
        //当前命令已经写入，但是还没有写入完成
        if (currentFrame != null && !currentFrame.isWriteDone()) {
            Logger.i(LogModule.NOR, device.getId(), "当前有正在执行的命令：" + currentCommand.command);
            return false;
        }

        //进行打开通知操作
        if (currentCommand.getType() == 1 || currentCommand.getType() == 2) {
            boolean enable = currentCommand.getType() == 1;
            device.getBluetoothGattAttributes().notify(currentCommand.characteristic, enable);
            return true;
        }

        SplitFrame frame = currentCommand.nextFrame();
        if (frame != null) {
            Logger.i(LogModule.BLE, device.getId(), "write value to characteristic " + currentCommand.characteristic.getUuid().toString()
                    + "payload " + HexUtils.byte2hexString(frame.getPayload()));
            currentCommand.characteristic.setValue(frame.getPayload());
            currentFrame = (T) frame;
            //if connection state change to be 'disconnected' ,just clear locked command.
            if (device.getConnectionState() != ConnectionState.CONNECTED && device.getConnectionState() != ConnectionState.CONNECT_GATT) {
                clear();
            } else {
                device.getBluetoothGatt().writeCharacteristic(currentCommand.characteristic);
            }
            return true;
        }
        Logger.i(LogModule.NOR, device.getId(), "没有要写入的帧：" + currentCommand);
        return false;
    }

    /**
     * If writeNext issued something, the next callback continues the command; otherwise the head
     * command is finished.
     */
    public void onLLFrameWriteDone() {
        if (currentFrame != null) {
            //当前要写入的帧执行完毕
            currentFrame.setWriteDone(true);
        }
        //处理下一帧
        if (writeNext()) {
            //有命令要处理
            return;
        }

        //没有要处理的命令，当前操作完毕，取出命令，进入后续操作
        if (currentCommand == null) {
            //为空直接返回
            return;
        }
        // The latch counts down once, and only while it is still above zero.
        if (currentCommand.latch != null && currentCommand.latch.getCount() > 0) {
            try {
                Logger.i(LogModule.NOR, device.getId(), "countDownLatch");
                currentCommand.latch.countDown();
            } catch (Exception e) {
                Logger.e(LogModule.NOR, device.getId(), e.getMessage());
            }
        }
        // Read before the command is dropped; its action runs only after the queue drains, with no
        // frame.
        Command next = null;
        if (currentCommand.command != null) {
            next = currentCommand.command.nextCommand(device);
        }
        writeQueue.remove(currentCommand);
        currentCommand = null;
        writeNext();
        if (writeQueue.isEmpty()) {
            //后续action要在队列都处理完成之后才能执行
            if (next != null && next.getAction() != null) {
                next.getAction().doAction(null, device);
            }
        }
    }

    public void clear() {
        // Dropped commands count their latches down, so that no caller waits on them.
        Stream.of(writeQueue).filter(command -> command.latch != null).forEach(command -> command.latch.countDown());
        writeQueue.clear();
        currentCommand = null;
        currentFrame = null;
    }

    /**
     * Bytes removed from multi-fragment packets and skipped between split packets; subclasses may
     * override.
     */
    public int getDeleteCount() {
        return 4;
    }

    /**
     * Subclasses return true to parse bytes left after a full packet as another packet.
     */
    public boolean needSplitFrame() {
        return false;
    }

    public int getAcceptedLength() {
        return Stream.of(frames).map(entrySet -> entrySet.getValue().payload.length).collect(Collectors.summingInt(value -> value));
    }

    public boolean isAcceptedFull() {
        return frames.size() >= expectedFrames;
    }

    /**
     * One queued write: fragments for a characteristic, the command they carry, a cursor and an
     * optional latch.
     */
    public static class WriteCommand {
        private BluetoothGattCharacteristic characteristic;
        private List<SplitFrame> frames;
        private Command command;
        private int frameCursor;
        private CountDownLatch latch;
        /**
         * 当前命令类型
         */
        private int type = 0;

        public WriteCommand(BluetoothGattCharacteristic characteristic, List<SplitFrame> frames, Command command, CountDownLatch latch) {
            this.characteristic = characteristic;
            this.frames = frames;
            this.command = command;
            this.latch = latch;
        }

        /**
         * Hands out fragments in list order, advancing the cursor; null once all were returned.
         */
        SplitFrame nextFrame() {
            if (frameCursor < frames.size()) {
                return frames.get(frameCursor++);
            }
            return null;
        }

        public int getType() {
            return type;
        }
    }
}
