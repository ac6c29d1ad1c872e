package com.calrovia.android.ble.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.frame.FrameChannel;
import com.calrovia.android.ble.core.serializer.frame.SplitFrame;
import com.calrovia.android.ble.core.util.ArrayUtils;
import com.calrovia.android.ble.core.util.DeviceInfoCache;
import com.calrovia.android.ble.core.util.HexUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The example device as an app drives it; the test plays the peripheral through the GATT that
 * connectGatt returned, and drives RxJava's timers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleDeviceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERIAL = "SN-0001";
    private static final UUID INDICATE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final TestScheduler scheduler = new TestScheduler();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExampleEntry entry = new ExampleEntry();
    private final Map<String, Object> params = new HashMap<>();
    private final List<ConnectionState> states = new ArrayList<>();
    private final List<AbstractMeasureData> measured = new ArrayList<>();
    /* What the peripheral was written: the characteristic's short UUID and the bytes. */
    private final List<String> written = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice bluetoothDevice;
    private ExampleDevice device;

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        params.put("ctei", SERIAL);
        BleDeviceManager.getDefaultManager().init(app, params, Collections.singletonList(entry));
        bluetoothDevice = adapter.getRemoteDevice(ADDRESS);
        device = new ExampleDevice(bluetoothDevice, -60, new byte[]{2, 1, 6});
        device.setConnectionStatusReceivers((address, state) -> states.add(state));
        device.setConsumer(measured::add);
        BleDeviceManager.getDefaultManager().addDevice(device);
    }

    @After
    public void tearDown() {
        BleDeviceManager.getDefaultManager().getBleBroadcastReceiver().remove(ADDRESS);
        RxJavaPlugins.reset();
    }

    /**
     * The example's frame read as a peripheral that sends no serial: the channel's count stands.
     */
    public static class CountedFrame extends ExampleFrame {
        @Override
        public ExampleFrame fromBytes(byte[] buffer, int offset) {
            int serial = frameSerialNumber;
            super.fromBytes(buffer, offset);
            frameSerialNumber = serial;
            return this;
        }
    }

    private List<BluetoothGatt> gatts() {
        return shadowOf(bluetoothDevice).getBluetoothGatts();
    }

    private BluetoothGatt lastGatt() {
        return gatts().get(gatts().size() - 1);
    }

    /**
     * Connects the device to a peripheral that reports this model and serial and offers the
     * example's service with a notifying, an indicating and a write characteristic.
     */
    private BluetoothGatt connected(String model, String serial) {
        device.connect();
        BluetoothGatt gatt = lastGatt();
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable("00002a25-0000-1000-8000-00805f9b34fb", serial));
        info.addCharacteristic(readable("00002a24-0000-1000-8000-00805f9b34fb", model));
        BluetoothGattService service = new BluetoothGattService(ExampleProfile.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notifying(ExampleProfile.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(notifying(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE));
        service.addCharacteristic(new BluetoothGattCharacteristic(ExampleProfile.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                device.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                device.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                device.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                log(d.getCharacteristic(), d.getValue());
                device.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Answered by the test itself.
                log(c, c.getValue());
            }
        });
        shadowOf(gatt).notifyConnection(ADDRESS);
        scheduler.triggerActions();
        return gatt;
    }

    private void log(BluetoothGattCharacteristic characteristic, byte[] value) {
        written.add(characteristic.getUuid().toString().substring(4, 8) + ":" + HexUtils.byte2hexString(value));
    }

    private static BluetoothGattCharacteristic readable(String uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * A packet in frames of 20 bytes as the peripheral notifies it; a multi-frame packet ends with
     * four closing bytes that its length counts.
     */
    private static List<byte[]> frames(byte[] packet) {
        int size = 20 - ExampleFrame.HEADER;
        byte[] data = packet.length > size ? ArrayUtils.concat(packet, new byte[4]) : packet;
        int total = (data.length + size - 1) / size;
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            byte[] frame = new byte[20];
            frame[0] = (byte) i;
            frame[1] = (byte) total;
            frame[2] = (byte) data.length;
            System.arraycopy(data, i * size, frame, ExampleFrame.HEADER, Math.min(size, data.length - i * size));
            frames.add(frame);
        }
        return frames;
    }

    private void notifyFrames(List<byte[]> frames) {
        BluetoothGattCharacteristic characteristic = notifying(ExampleProfile.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (byte[] frame : frames) {
            characteristic.setValue(frame);
            device.onCharacteristicChanged(null, characteristic);
        }
    }

    private static byte[] samples(int count) {
        byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (byte) (i + 1);
        }
        return samples;
    }

    private static ExampleMeasureData piece(String id, int sample) {
        ExampleMeasureData piece = new ExampleMeasureData(new byte[]{(byte) sample});
        piece.setId(id);
        return piece;
    }

    @Test
    public void buildsDeviceFromScanDeviceOrAddress() {
        byte[] record = {2, 1, 6};
        ExampleDevice scanned = new ExampleDevice(new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(record), -70, 0L));
        for (ExampleDevice built : Arrays.asList(scanned, device)) {
            assertEquals(ADDRESS, built.getDeviceInfo().getAddress());
            assertArrayEquals(record, built.getDeviceInfo().getScanRecord());
            assertEquals("ExampleDevice", built.getDeviceInfo().getDeviceType());
            assertEquals(ExampleDevice.PROTOCOL, built.getDeviceInfo().getProtocolType());
            assertNotNull(built.getlLayer());
        }
        assertEquals(-70, scanned.getDeviceInfo().getRssi());
        ExampleDevice byAddress = new ExampleDevice(ADDRESS);
        assertEquals(ADDRESS, byAddress.getDeviceInfo().getAddress());
        assertNotNull(byAddress.getlLayer());
    }

    @Test
    public void connectsDirectlyAndRetriesAfterEightSeconds() {
        shadowOf(adapter).setEnabled(false);
        device.connect();
        assertTrue(gatts().isEmpty());

        shadowOf(adapter).setEnabled(true);
        device.connect();
        assertEquals(1, gatts().size());
        assertEquals(Collections.singletonList(ConnectionState.CONNECTING), states);
        scheduler.advanceTimeBy(7, TimeUnit.SECONDS);
        assertEquals(1, gatts().size());
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(2, gatts().size());
        assertTrue(shadowOf(gatts().get(0)).isClosed());
    }

    @Test
    public void autoConnectOpensGattEveryThreeSecondsUntilCallback() {
        ExampleDevice auto = new ExampleDevice(bluetoothDevice, -60, null) {
            @Override
            public boolean isAllowAutoConnect() {
                return true;
            }
        };
        auto.connect();
        scheduler.triggerActions();
        assertEquals(1, gatts().size());
        scheduler.advanceTimeBy(3, TimeUnit.SECONDS);
        assertEquals(2, gatts().size());
        assertTrue(shadowOf(gatts().get(0)).isClosed());

        auto.onConnectionStateChange(gatts().get(1), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        scheduler.advanceTimeBy(9, TimeUnit.SECONDS);
        assertEquals(2, gatts().size());
        assertEquals(ConnectionState.CONNECT_GATT, auto.getConnectionState());
    }

    @Test
    public void discoveryReadsInfoThenEnablesNotificationsOneAtATime() {
        connected(ExampleEntry.MODEL, SERIAL);
        assertEquals(SERIAL, device.getDeviceInfo().getSerialNumber());
        assertEquals(ExampleEntry.MODEL, device.getDeviceInfo().getModel());
        assertEquals(Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECT_GATT), states);
        assertEquals(Arrays.asList("fff1:0100", "fff2:0200"), written);
        assertTrue(device.getDeviceInfo().isReaded());
    }

    @Test
    public void unknownModelOrOtherSerialFailsAuthorization() {
        List<BindState> bindStates = new ArrayList<>();
        device.setBindReceiver(bindStates::add);
        device.setBinding(true);
        connected("EX-999", SERIAL);
        assertEquals(ConnectionState.CONNECTION_AUTHORIZATION_FAILED, device.getConnectionState());

        params.put("ctei", "SN-0002");
        connected(ExampleEntry.MODEL, SERIAL);
        assertEquals(ConnectionState.CONNECTION_AUTHORIZATION_FAILED, device.getConnectionState());
        assertEquals(Arrays.asList(BindState.AUTHORIZATION_FAILED, BindState.CTEI_FAILED), bindStates);
        assertTrue(written.isEmpty());
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS);
        assertEquals(2, gatts().size());
        assertTrue(shadowOf(gatts().get(1)).isClosed());
    }

    @Test
    public void failedDescriptorWriteDisablesRefreshesAndEnablesAgain() {
        BluetoothGatt gatt = connected(ExampleEntry.MODEL, SERIAL);
        written.clear();
        BluetoothGattDescriptor cccd = gatt.getService(ExampleProfile.SERVICE).getCharacteristic(ExampleProfile.NOTIFY).getDescriptor(CCCD);
        device.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList("fff1:0100", "fff1:0000", "fff2:0000", "fff1:0100", "fff2:0200"), written);
    }

    @Test
    public void notifiedFramesBecomeOneMeasurement() {
        notifyFrames(frames(ArrayUtils.concat(new byte[]{1}, samples(30))));
        assertEquals(1, measured.size());
        assertArrayEquals(samples(30), ((ExampleMeasureData) measured.get(0)).samples);

        // A channel that numbers frames itself starts again at 0 after a first frame of no frames.
        FrameChannel<CountedFrame, ExamplePacket, ExampleDevice> counted = new FrameChannel<CountedFrame, ExamplePacket, ExampleDevice>(device) {
            @Override
            public void onReceiveFullPackage(ExamplePacket response, UUID uuid) {
            }

            @Override
            public void writeValue(ExamplePacket request, CountDownLatch latch) {
            }

            @Override
            public int getTotalLength(int assemble, SplitFrame frame, UUID uuid) {
                return frame.getTotalLength();
            }
        };
        counted.acceptData(device, new byte[]{0, 0, 0}, ExampleProfile.NOTIFY);
        counted.acceptData(device, frames(new byte[]{1, 7}).get(0), ExampleProfile.NOTIFY);
        assertEquals(2, measured.size());
    }

    @Test
    public void requestIsWrittenFrameByFrameThenNextCommandRuns() {
        BluetoothGatt gatt = connected(ExampleEntry.MODEL, SERIAL);
        written.clear();
        CountDownLatch latch = new CountDownLatch(1);
        device.updateConfig(new ExampleConfig(samples(20)), latch);
        assertEquals(Collections.singletonList("fff3:000215020102030405060708090A0B0C0D0E0F10"), written);

        BluetoothGattCharacteristic write = gatt.getService(ExampleProfile.SERVICE).getCharacteristic(ExampleProfile.WRITE);
        device.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        assertEquals("fff3:01021511121314", written.get(1));
        assertEquals(1, latch.getCount());
        device.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        assertEquals(0, latch.getCount());
        assertEquals(2, written.size());
        assertEquals(ConnectionState.CONNECTED, device.getConnectionState());
    }

    @Test
    public void mergeGivesOneResultPerIdGroupWithNewIds() {
        device.mergeData(ExampleMerger.class, Arrays.asList(piece("a", 1), piece("b", 3), piece("a", 2)));
        device.notifyMergeFinish();
        assertEquals(2, measured.size());
        List<String> samples = new ArrayList<>();
        for (AbstractMeasureData merged : measured) {
            samples.add(HexUtils.byte2hexString(((ExampleMeasureData) merged).samples));
            assertFalse(Arrays.asList("a", "b").contains(merged.getId()));
        }
        assertTrue(samples.containsAll(Arrays.asList("0102", "03")));
        assertNotEquals(measured.get(0).getId(), measured.get(1).getId());
    }

    @Test
    public void disconnectStaysDownWhileTempDisconnectReconnects() {
        BluetoothGatt first = connected(ExampleEntry.MODEL, SERIAL);
        device.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
        assertTrue(shadowOf(first).isClosed());
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS);
        assertEquals(1, gatts().size());

        BluetoothGatt second = connected(ExampleEntry.MODEL, SERIAL);
        device.tempDisconnect();
        assertTrue(shadowOf(second).isClosed());
        assertEquals(3, gatts().size());
        assertEquals(ConnectionState.CONNECTING, device.getConnectionState());
    }

    @Test
    public void lostLinkReconnectsOnceBluetoothIsOn() {
        BluetoothGatt gatt = connected(ExampleEntry.MODEL, SERIAL);
        shadowOf(adapter).setEnabled(false);
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
        assertEquals(1, gatts().size());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, gatts().size());
        assertEquals(ConnectionState.CONNECTING, device.getConnectionState());
    }

    @Test
    public void errorStatusOrFailedDiscoveryReconnectsOnce() {
        device.connect();
        device.onConnectionStateChange(lastGatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
        scheduler.advanceTimeBy(999, TimeUnit.MILLISECONDS);
        assertEquals(1, gatts().size());
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(2, gatts().size());

        // The dropped link's callback reconnects, and the five-second timer opens no other link.
        shadowOf(lastGatt()).notifyConnection(ADDRESS);
        device.onServicesDiscovered(lastGatt(), BluetoothGatt.GATT_FAILURE);
        assertEquals(3, gatts().size());
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(3, gatts().size());
        assertFalse(shadowOf(lastGatt()).isClosed());
    }

    @Test
    public void channelMtuFollowsOnlySuccessfulChanges() {
        device.connect();
        device.onMtuChanged(lastGatt(), 64, BluetoothGatt.GATT_SUCCESS);
        assertEquals(64, device.getlLayer().getMtu());
        device.onMtuChanged(lastGatt(), 128, BluetoothGatt.GATT_FAILURE);
        assertEquals(64, device.getlLayer().getMtu());
    }

    @Test
    public void connectedDeviceInfoIsCached() {
        device.updateConnectStatus(ConnectionState.CONNECTED);
        assertSame(device.getDeviceInfo(), DeviceInfoCache.getDeviceInfo(ADDRESS));
    }

    @Test
    public void managerInitAndDestroyReachEachEntry() {
        BleDeviceManager manager = BleDeviceManager.getDefaultManager();
        assertSame(app, ApplicationContext.context);
        assertEquals(SERIAL, ApplicationContext.getParams("ctei"));
        assertSame(manager, entry.manager);
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
        manager.destroy();
        assertNull(entry.manager);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }

    @Test
    public void channelDropsFramesOutOfOrderOrLongerThanReceived() {
        List<byte[]> frames = frames(ArrayUtils.concat(new byte[]{1}, samples(30)));
        byte[] tooFarAhead = frames.get(2).clone();
        tooFarAhead[0] = 3;
        notifyFrames(Arrays.asList(frames.get(0), tooFarAhead, frames.get(1), frames.get(2)));
        assertEquals(1, measured.size());

        // One frame claiming 30 bytes where 17 came: dropped, and the next packet still assembles.
        byte[] tooLong = frames(new byte[]{1, 9}).get(0);
        tooLong[2] = 30;
        notifyFrames(Arrays.asList(tooLong, frames(new byte[]{1, 7, 8}).get(0)));
        assertEquals(2, measured.size());
        // A one-frame packet keeps all its bytes: the closing bytes go only from multi-frame ones.
        assertArrayEquals(new byte[]{7, 8}, ((ExampleMeasureData) measured.get(1)).samples);
    }

    @Test
    public void onlyCccdValuesWithZeroHighByteMoveNotifications() {
        BluetoothGatt gatt = connected(ExampleEntry.MODEL, SERIAL);
        written.clear();
        BluetoothGattDescriptor cccd = gatt.getService(ExampleProfile.SERVICE).getCharacteristic(ExampleProfile.NOTIFY).getDescriptor(CCCD);
        cccd.setValue(new byte[]{0, 1});
        device.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
        assertTrue(written.isEmpty());

        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        device.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("fff1:0000", "fff2:0000", "fff1:0100", "fff2:0200"), written);
    }

    @Test
    public void connectStartsOnlyUpToConnectingAndDisconnectThereClosesAtOnce() {
        device.connect();
        device.disconnect();
        assertTrue(shadowOf(gatts().get(0)).isClosed());
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());

        device.connect();
        assertEquals(2, gatts().size());
        shadowOf(lastGatt()).notifyConnection(ADDRESS);
        assertEquals(ConnectionState.CONNECT_GATT, device.getConnectionState());
        device.connect();
        assertEquals(2, gatts().size());
    }
}
