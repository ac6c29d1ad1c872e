/*
 * Drives one BLE peripheral through connecting, service discovery, characteristic reads,
 * notification setup and data delivery, and serves as its own GATT callback. connect() opens the
 * link either directly with a timeout or through a repeating auto-connect loop; the connection
 * callback then starts service discovery, GattAttributes walks the characteristic reads, and the
 * model read triggers authorization and CTEI checks before descriptor writes enable notifications.
 * Notified bytes go to the data layer built by reflection, and measurements reach the consumer
 * through notifyMeasureData, or are grouped by mergeData and emitted by notifyMergeFinish. Failure
 * paths end in reConnect, which re-queues the address with the shared BleBroadcastReceiver unless
 * userDisconnected marks a deliberate disconnect. Most timers are RxJava disposables held in
 * fields and disposed once a callback settles the step they guard.
 */
package com.calrovia.android.ble.core.aggregate;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.connection.ConnectionStatusReceiver;
import com.calrovia.android.ble.core.BleBroadcastReceiver;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.util.DeviceTypeUtils;
import com.calrovia.android.ble.core.util.DeviceInfoCache;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.CteiChecker;
import com.calrovia.android.ble.core.BleClientProvider;
import com.calrovia.android.ble.core.auth.AuthValidator;
import com.calrovia.android.ble.core.log.LogModule;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureDataHolder;
import com.calrovia.android.ble.core.serializer.MeasureMerger;
import com.calrovia.android.ble.core.serializer.GattCallbackDevice;
import com.calrovia.android.ble.core.serializer.GattProfile;
import com.calrovia.android.ble.core.serializer.frame.FrameChannel;
import com.calrovia.android.ble.core.valueobject.CharacteristicType;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.core.valueobject.GattAttributes;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * S is the frame channel type that initDataLayer creates from the subclass's generic argument; the
 * subclass must name it directly in its extends clause.
 */
public abstract class Device<S extends FrameChannel> extends BluetoothGattCallback implements GattCallbackDevice {
    
    /**
     * Many guards compare ordinals, so behaviour depends on the declaration order of
     * ConnectionState, with CONNECTING before CONNECT_GATT and both before the later states.
     */
    protected ConnectionState connectionState = ConnectionState.CONNECTION_UNINITIALIZED;
    
    private String deviceAddress;
    
    protected BluetoothDevice bluetoothDevice;
    
    protected BluetoothGatt gatt;
    
    protected boolean binding;
    
    protected boolean bindedSync;
    
    private BindReceiver bindReceiver;
    
    private ConnectionStatusReceiver statusReceiver;
    
    /**
     * Set by disconnect(). While it is true, connect() does nothing, and reConnect() closes the
     * GATT and clears the flag instead of reconnecting.
     */
    protected boolean userDisconnected;
    
    /**
     * Incremented on each direct connect attempt and reset to 0 when a connection callback reports
     * status 133.
     */
    protected int connectAttempts = 0;

    private DeviceSource deviceSource = DeviceSource.INITIALIZED;
    
    /**
     * Rebuilt on every successful service discovery. Until then it is null, so the
     * write-characteristic getters and the descriptor callbacks require discovery to have run
     * first.
     */
    protected GattAttributes gattAttributes;
    
    protected S dataLayer;
    
    private Consumer<AbstractMeasureData> consumer;
    
    /**
     * Holds the pending timeouts so that a callback or a disconnect can dispose them before they
     * fire and start an unwanted reconnect.
     */
    private Disposable connectTimeoutTimer;
    
    private Disposable serviceDiscoveryTimer;

    private Disposable autoConnectTimer;

    private Disposable reconnectTimer;

    private boolean recovery;
    
    private boolean serviceDiscovered = false;
    
    protected DeviceInfo deviceInfo;
    
    /**
     * Measurement pieces waiting to be merged, keyed first by merger class and then by the measure
     * id they share.
     */
    private Map<Class<? extends MeasureMerger>, Map<String, List<AbstractMeasureData>>> pendingMeasureData = new HashMap<>();


    /**
     * 连接设备
     */
    @SuppressLint("CheckResult")
    public void connect() {
        // With Bluetooth off there is no attempt and no state change, so the state stays where it
        // was.
        if (!BleClientProvider.getClient().isBluetoothEnabled()) {
            return;
        }
        // 无效连接状态
        if (connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
            // Only states whose ordinal is at or before CONNECTING may start a connect. This stops
            // a second connect while GATT is already up or further along.
            return;
        }
        Logger.i(LogModule.NOR, deviceAddress, "进入连接流程");
        if (userDisconnected) {
            // 用户主动断链上锁的情况，直接退出连接流程
            return;
        }
        // The state is set before either path runs, so the direct-connect timeout below can test
        // for CONNECTING.
        this.updateConnectStatus(ConnectionState.CONNECTING);

        if (this.isAllowAutoConnect()) {
            Logger.i(LogModule.NOR, deviceAddress, "使用自动连接流程");
            Logger.i(LogModule.NOR, deviceAddress, this.deviceAddress + " - use auto connect");
            // 允许自动连接的连接操作
            if (this.autoConnectTimer != null && !this.autoConnectTimer.isDisposed()) {
                this.autoConnectTimer.dispose();
            }
            // The first tick fires at once and then every 3000 ms. Each tick closes the previous
            // GATT and opens a new one with autoConnect true. The loop ends when
            // onConnectionStateChange disposes it; before that, ticks after the state passes
            // CONNECT_GATT do nothing.
            this.autoConnectTimer = Observable.interval(0, 3000, TimeUnit.MILLISECONDS).subscribe(tick -> {
                // 无效连接状态
                if (connectionState.ordinal() > ConnectionState.CONNECT_GATT.ordinal()) {
                    return;
                }
                if (!userDisconnected) {
                    Logger.i(LogModule.NOR, deviceAddress, this.deviceAddress + " - interval auto connect");
                    try {
                        if (this.gatt != null) {
                            this.gatt.close();
                        }
                        this.gatt = this.bluetoothDevice.connectGatt(ApplicationContext.context, true, this, BluetoothDevice.TRANSPORT_LE);
                        this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                        Logger.i(LogModule.NOR, deviceAddress, e.getMessage());
                        // The GATT is cleared after a failed open, so the next tick does not close
                        // a half-created handle.
                        this.gatt = null;
                    }
                }
            });
        } else {
            this.connectAttempts++;
            this.gatt = this.bluetoothDevice.connectGatt(ApplicationContext.context, false, this, BluetoothDevice.TRANSPORT_LE);

            if (this.connectTimeoutTimer != null && !this.connectTimeoutTimer.isDisposed()) {
                this.connectTimeoutTimer.dispose();
            }
            // getDelay() gives 8000 ms. If no connection callback has disposed this timer by then
            // and the state is still CONNECTING, reConnect is called.
            this.connectTimeoutTimer = Observable.timer(this.getDelay(), TimeUnit.MILLISECONDS).subscribe(tick -> {
                // 还在处于正在连接的状态
                if (this.connectionState == ConnectionState.CONNECTING) {
                   this.reConnect();
                }
            });
        }
    }

    /**
     * 断开连接
     */
    @SuppressLint("CheckResult")
    public void disconnect() {
        // The flag is set first so that the disconnect callback, when reConnect runs, closes the
        // GATT rather than reconnecting.
        this.userDisconnected = true;
        try {
            if (this.connectTimeoutTimer != null && !this.connectTimeoutTimer.isDisposed()) {
                this.connectTimeoutTimer.dispose();
            }
            if (this.serviceDiscoveryTimer != null && !this.serviceDiscoveryTimer.isDisposed()) {
                this.serviceDiscoveryTimer.dispose();
            }
            if (this.autoConnectTimer != null && !this.autoConnectTimer.isDisposed()) {
                this.autoConnectTimer.dispose();
            }
            if (this.reconnectTimer != null && !this.reconnectTimer.isDisposed()) {
                this.reconnectTimer.dispose();
            }
            if (this.gatt != null) {
                // Once the link is past CONNECTING, the method returns after gatt.disconnect().
                // The state change, data clearing and final close are left to
                // onConnectionStateChange and reConnect.
                if (this.connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
                    Logger.i(LogModule.NOR, deviceAddress, "disconnect gatt");
                    this.gatt.disconnect();
                    return;
                } else {
                    // No disconnect callback will arrive for a link that never connected, so the
                    // GATT is closed here and the flag is cleared at once.
                    this.gatt.close();
                    this.userDisconnected = false;
                }
            }
            if (this.getlLayer() != null) {
                this.getlLayer().clear(); 
            }
            // Held measurement data is cleared through a static holder, so this affects more than
            // this device.
            MeasureDataHolder.getHoldingMeasureData().clearAll();
        } catch (Exception e) {
            Logger.e(LogModule.NOR, deviceAddress, e.getMessage());
        }
        this.updateConnectStatus(ConnectionState.DISCONNECTED);
    }
    
    /**
     * Same teardown as disconnect() but userDisconnected is not set, so the callback's reConnect
     * reconnects normally. The data layer and held measurement data are also left in place.
     */
    public void tempDisconnect() {
        try {
            if (this.connectTimeoutTimer != null && !this.connectTimeoutTimer.isDisposed()) {
                this.connectTimeoutTimer.dispose();
            }
            if (this.serviceDiscoveryTimer != null && !this.serviceDiscoveryTimer.isDisposed()) {
                this.serviceDiscoveryTimer.dispose();
            }
            if (this.autoConnectTimer != null && !this.autoConnectTimer.isDisposed()) {
                this.autoConnectTimer.dispose();
            }
            if (this.gatt != null) {
                if (this.connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
                    Logger.i(LogModule.NOR, deviceAddress, "disconnect gatt");
                    this.gatt.disconnect();
                    return;
                } else {
                    this.gatt.close();
                }
            }
        } catch (Exception e) {
            Logger.e(LogModule.NOR, deviceAddress, e.getMessage());
        }
        this.updateConnectStatus(ConnectionState.DISCONNECTED);
    }

    /**
     * 通知测量数据
     */
    public void notifyMeasureData(AbstractMeasureData measureData) {
        // With no consumer set, the measurement is dropped. A consumer exception is logged and not
        // rethrown, with "NPE" as the text when the exception has no message.
        if (this.consumer != null) {
            try {
                this.consumer.accept(measureData);
            } catch (Exception e) {
                Logger.e(LogModule.NOR, deviceAddress, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 是否允许自动连接
     */
    public boolean isAllowAutoConnect() {
        // Returns false here, so connect() and reConnect() use the direct, timed path unless a
        // subclass overrides this.
        return false;
    }


    @Override
    @SuppressLint("CheckResult")
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any connection callback means the pending attempt is settled, so both connect timers are
        // cancelled before the state is examined.
        super.onConnectionStateChange(gatt, status, newState);
        // 取消连接超时检测
        if (this.connectTimeoutTimer != null && !this.connectTimeoutTimer.isDisposed()) {
            this.connectTimeoutTimer.dispose();
        }
        if (this.autoConnectTimer != null && !this.autoConnectTimer.isDisposed()) {
            this.autoConnectTimer.dispose();
        }
        Logger.i(LogModule.NOR, deviceAddress, "onConnectionStateChange: " + deviceAddress + " status: " + status + " newState: " + newState);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTING:  // 正在断开连接
                    updateConnectStatus(ConnectionState.DISCONNECTING);
                	this.dataLayer.clear();
                    MeasureDataHolder.getHoldingMeasureData().clearAll();
                    Logger.i(LogModule.NOR, deviceAddress, "peripheral is disconnecting");
                    break;
                case BluetoothProfile.STATE_CONNECTING:     // 正在连接
                	updateConnectStatus(ConnectionState.CONNECTING);
                    Logger.i(LogModule.NOR, deviceAddress, "peripheral is connecting");
                    break;
                case BluetoothProfile.STATE_CONNECTED:      // 连接成功
                    // CONNECT_GATT marks a link that is up but has no discovered services;
                    // discoverService moves it forward.
                    updateConnectStatus(ConnectionState.CONNECT_GATT);
                    this.discoverService();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:   // 已经断开连接
                	updateConnectStatus(ConnectionState.DISCONNECTED);
                    Logger.i(LogModule.NOR, deviceAddress, "peripheral is STATE_DISCONNECTED");
                    this.dataLayer.clear();
                    MeasureDataHolder.getHoldingMeasureData().clearAll();
                    // reConnect decides here: after a user disconnect it only closes the GATT,
                    // otherwise it re-queues the device.
                    this.reConnect();
                    break;
                default:                                    // 其余其他情况都做连接
                    updateConnectStatus(ConnectionState.DISCONNECTED);
                    this.reConnect();
                    Logger.e(LogModule.NOR, deviceAddress, "unknown state received");
                    break;
            }
        } else {
        	// 错误的连接
            Logger.i(LogModule.NOR, deviceAddress, "status error, start reconnect");
            updateConnectStatus(ConnectionState.DISCONNECTED);
            // This uses the field rather than the callback's gatt argument; both refer to the same
            // link when the callback comes from this device's connectGatt.
            this.gatt.disconnect();

            if (status == 133) {
                this.connectAttempts = 0;
            }
            if (this.reconnectTimer != null && !this.reconnectTimer.isDisposed()) {
                this.reconnectTimer.dispose();
            }
            // Reconnects 1000 ms after an error status, replacing any earlier pending reconnect so
            // that only one runs.
            this.reconnectTimer = Observable
                    .timer(1000, TimeUnit.MILLISECONDS)
                    .subscribe(tick -> {
                        dataLayer.clear();
                        this.reConnect();
                    });
        }
    }


    public void discoverService() {
        if (this.gatt == null) {
            // 无法获取到GATT的情况
            this.reConnect();
            return;
        }
        // The bond state is read from the live GATT device rather than from bluetoothDevice, so it
        // reflects pairing that may have happened during connection.
        int bondState = this.gatt.getDevice().getBondState();
        Logger.i(LogModule.NOR, deviceAddress, "start discover service  " + bondState);
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
            case BluetoothDevice.BOND_BONDED:
                // force replaces any pending discovery timer, because a fresh connection must
                // always get its own discovery.
                this.discoverService(bondState, true);
                break;
            case BluetoothDevice.BOND_BONDING:
                // Bonding process in progress, lets wait for bonding to complete
                Logger.i(LogModule.NOR, deviceAddress, "waiting for bonding to complete");
                // Nothing is scheduled while bonding; discovery has to be started by a later call
                // to one of the discoverService methods.
                break;
        }
    }


    /**
     * 重新连接
     */
    @SuppressLint("CheckResult")
    public void reConnect() {
    	// Any reconnect invalidates earlier discovery, so isServiceDiscovered reports false until
    	// onServicesDiscovered succeeds again. It also replaces any pending timed reconnect.
    	serviceDiscovered = false;
        if (this.reconnectTimer != null && !this.reconnectTimer.isDisposed()) {
            this.reconnectTimer.dispose();
        }
        if (userDisconnected) {
            // 用户断开的状态, 如果还有资源没有释放且断开连接的
            if (gatt != null) {
                Logger.i(LogModule.NOR, deviceAddress, "close gatt");
                gatt.close();
                gatt = null;
            }
            this.userDisconnected = false;
            return;
        } else if (gatt != null && BleClientProvider.getClient().isBluetoothEnabled()) {
            Logger.i(LogModule.NOR, deviceAddress, "close gatt");
            try {
                // In auto-connect mode the GATT is not closed here, because each tick of the
                // auto-connect loop closes the old handle before opening a new one.
                if (!this.isAllowAutoConnect()) {
                    gatt.close();
                }
            } catch (Exception e) {
                Logger.e(LogModule.NOR, deviceAddress, e.getMessage());
            }

        }

        // 再重新连接流程
        BleBroadcastReceiver receiver = BleDeviceManager.getDefaultManager().getBleBroadcastReceiver();
        // 移除连接失败的待连接队列（如果存在）
        receiver.remove(this.getId());
        // 尝试再次执行连接操作
        receiver.connect();

        if (this.isAllowAutoConnect()) {
            // 自动连接的情况，使用自定义的自动连接方式
            this.connect();
        } else {
            // In direct mode the address goes back into the receiver's queue, and the receiver's
            // connect() is called again to pick it up.
            receiver.add(this.deviceAddress);
            
            receiver.connect();
        }

    }

    /**
     * Listeners hear only real transitions, so calling this again with the current state does not
     * notify them twice.
     */
    public void updateConnectStatus(ConnectionState state) {
        if (this.connectionState != state) {
            this.connectionState = state;

            if (statusReceiver != null) {
                statusReceiver.updateConnectStatus(deviceAddress, state);
            }
        }

        // This check sits outside the change guard, so device info is cached each time CONNECTED
        // is passed, even when the state is unchanged.
        if (state == ConnectionState.CONNECTED) {
            Logger.i(LogModule.NOR, deviceAddress,  "Connected:" + this.deviceAddress);
            DeviceInfoCache.cacheDeviceInfo(deviceAddress, this.deviceInfo);
        }
    }


    /**
     * Without force, a discovery timer that is already pending is kept and this call does nothing.
     * With force, the old timer is disposed and a new one is started.
     */
    public void discoverService(final int bondState, boolean force) {
        if (this.serviceDiscoveryTimer != null && !this.serviceDiscoveryTimer.isDisposed()) {
            if(!force){
                return;
            }
            this.serviceDiscoveryTimer.dispose();
        }
        this.serviceDiscoveryTimer = Observable
                .timer(getServiceDiscoveryDelay(bondState == BluetoothDevice.BOND_BONDED), TimeUnit.MILLISECONDS)
                .subscribe(tick -> {
                    // The field is read when the timer fires, not when it is scheduled, so a
                    // reconnect in between makes discovery run on the newer GATT.
                    gatt.discoverServices();
                });
    }

    /**
     * Delay is 1000 ms only for a bonded device on API level N or lower. For example, bonded on
     * API 23 gives 1000, bonded on API 26 gives 0, and unbonded always gives 0.
     */
    private long getServiceDiscoveryDelay(boolean bonded) {
        long delay = 0;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N){
            delay = 1000;
        }
        return bonded ? delay : 0;
    }


    @Override
    @SuppressLint("CheckResult")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (this.serviceDiscoveryTimer != null && !this.serviceDiscoveryTimer.isDisposed()) {
            this.serviceDiscoveryTimer.dispose();
        }

        // On failure the link is dropped and reConnect runs 5000 ms later. That timer is kept in
        // reconnectTimer before the link drops, so the disconnect callback's reConnect cancels it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.e(LogModule.NOR, deviceAddress, "service discovery failed due to internal error " + status + ", disconnecting");
            if (this.reconnectTimer != null && !this.reconnectTimer.isDisposed()) {
                this.reconnectTimer.dispose();
            }
            this.reconnectTimer = Observable
                    .timer(5000, TimeUnit.MILLISECONDS)
                    .subscribe(tick -> {
                        this.reConnect();
                    });
            gatt.disconnect();
            return;
        }
        Logger.i(LogModule.NOR, deviceAddress, "on service discovered");
        this.serviceDiscovered = true;
        // Built from this callback's gatt and the subclass's GattProfile. The previous instance
        // and its read or enable progress are replaced.
        this.gattAttributes = new GattAttributes(gatt, this.getService());
        // 读取特征值
        if (!this.deviceInfo.isReaded()) {
            // A device whose info has not been read starts the characteristic read chain. A device
            // already read goes straight to enabling notifications.
            this.gattAttributes.read();
        } else {
            this.gattAttributes.enable();
        }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Every notification is passed to the data layer with its source UUID; framing and
        // decoding happen there.
        this.dataLayer.acceptData(this, characteristic.getValue(), characteristic.getUuid());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // After a failed descriptor write, the characteristic is dropped from the waiting set. If
        // disable() returns false, the attributes are refreshed from gatt and enabling is started
        // again.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.gattAttributes.notify(descriptor.getCharacteristic(), true);
            this.gattAttributes.removeWaitEnables(descriptor.getCharacteristic());
            if (!this.gattAttributes.disable()) {
                this.gattAttributes.refresh(gatt);
                this.gattAttributes.enable();
            }
            return;
        }
        try {
            if (!this.deviceInfo.isReaded()) {
                // The first successful descriptor write marks the info as read, so later service
                // discoveries skip the read chain and call enable() directly.
                this.deviceInfo.setReaded(true);
            }
            // 通知已送达
            UUID chaUid = descriptor.getCharacteristic().getUuid();
            this.gattAttributes.removeWaitEnables(descriptor.getCharacteristic());
            Logger.i(LogModule.NOR, deviceAddress, "notify================>" + "characteristic: " + chaUid.toString() + " status :" + status);
        } catch (Exception e) {
            Logger.i(LogModule.NOR, deviceAddress, "on descriptor write has exception >>" + e.getMessage());
        }

        // notification
        if (isCccdDescriptor(descriptor)) {
            byte[] status_value = descriptor.getValue();
            // A CCCD value is two little-endian bytes, so only a high byte of zero with a low byte
            // of 0, 1 or 2 is handled; other lengths or values do nothing further.
            if (status_value != null && status_value.length == 2) {
                // 00 = disable, 01 = nofitication, 02 = indication
                if (status_value[1] == 0x00) {
                    switch (status_value[0]) {
                        case 0x00:
                            Logger.e(LogModule.BLE, "Notifications and indications disabled");
                            if (!this.gattAttributes.disable()) {
                                this.gattAttributes.refresh(gatt);
                                this.gattAttributes.enable();
                            }
                            break;
                        case 0x01:
                            // A false result from enable() goes to the subclass hook below,
                            // together with the descriptor that was just written.
                            if (!this.gattAttributes.enable()) {
                                this.onDescriptorEnableFailed(descriptor);
                            }
                            Logger.e(LogModule.BLE, "Notifications enabled");
                            break;
                        case 0x02:
                            if (!this.gattAttributes.enable()) {
                                this.onDescriptorEnableFailed(descriptor);
                            }
                            Logger.e(LogModule.BLE, "Indications enabled");
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Descriptors other than the CCCD still move enabling forward, with the same failure
            // hook.
            if (!this.gattAttributes.enable()) {
                this.onDescriptorEnableFailed(descriptor);
            }
        }
    }

    private boolean isCccdDescriptor(@Nullable BluetoothGattDescriptor descriptor) {
        // The UUID is the Bluetooth standard Client Characteristic Configuration descriptor, which
        // switches notifications and indications on or off.
        return descriptor != null && GattAttributes.CCCD.equals(descriptor.getUuid());
    }


    /**
     * 使能Descriptor失败
     *
     * @param descriptor 特征的description
     */
    protected abstract void onDescriptorEnableFailed(BluetoothGattDescriptor descriptor);


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Logger.i(LogModule.BLE, deviceAddress, "onCharacteristicWrite ==>" + characteristic.getUuid().toString() + " payload: " + HexUtils.byte2hexString(characteristic.getValue()));
        // The data layer is signalled on every write callback, whatever the status, and the status
        // is not passed on.
        this.dataLayer.onLLFrameWriteDone();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Logger.i(LogModule.NOR, deviceAddress, "onMtuChanged: " + mtu + " status: " + status);
        // Only a successful negotiation changes the frame size, so after a failed request the data
        // layer keeps its current MTU.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.dataLayer.setMtu(mtu);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Logger.i(LogModule.BLE, deviceAddress, "onCharacteristicRead: " + characteristic.getUuid().toString());
        CharacteristicType characteristicType = CharacteristicType.fromUuid(characteristic.getUuid());
        if (characteristicType != null) {
            // Characteristics that CharacteristicType does not know are not stored in device info.
            // They still go through the CTEI check and the hook below.
            characteristicType.onRead(this.deviceInfo, characteristic.getValue());
        }
        // 如果校验不通过就退出处理
        if (characteristicType == CharacteristicType.MODEL_CHARACTERISTIC_UUID) {
            AuthorizationResult result = null;
            try {
                // Authorization runs only when the model characteristic is read, using the info
                // gathered so far. A thrown exception leaves result null, which is treated as a
                // failure.
                result = AuthValidator.validate(this.deviceInfo);
            } catch (Exception e) {
                // 校验发生异常时按校验失败处理
                Logger.e(LogModule.NOR, deviceAddress, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
            if (result == AuthorizationResult.SUCCESS) {
                // 成功情况，则继续往下处理其他事件
            } else {
                // 失败情况，则断开连接，并且停止服务
                this.disconnect();
                // The status is set after disconnect() so that the DISCONNECTED it may set at once
                // does not overwrite the authorization failure.
                updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
                // The bind listener is told only during a binding flow; an ordinary reconnect
                // fails without notifying it.
                if (binding && this.bindReceiver != null) {
                	this.bindReceiver.onReceiveBindState(BindState.AUTHORIZATION_FAILED);
                }
                return;
            }

        }
        // The CTEI check runs after every characteristic read, not only the model read, and only
        // when a "ctei" application parameter exists. Setting false before the call means an
        // exception counts as a failure.
        boolean cteiResult = true;
        try {
            Object ctei = ApplicationContext.getParams("ctei");
            if (ctei != null) {
                cteiResult = false;
                cteiResult = CteiChecker.getCtei(this.deviceInfo);
            }
        } catch (Exception e) {
            // 校验发生异常时按校验失败处理
            Logger.e(LogModule.NOR, deviceAddress, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        if (!cteiResult) {
            // CTEI 校验失败则断开连接
            this.disconnect();
            updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
            if (binding && this.bindReceiver != null) {
            	this.bindReceiver.onReceiveBindState(BindState.CTEI_FAILED);
            }
            return;
        }
        // The subclass hook runs only after both checks pass, and before the next read is
        // requested.
        this.afterCharacteristicRead(characteristicType, characteristic);

        // Each read callback asks GattAttributes for the next read, so reads happen one at a time,
        // never in parallel.
        this.gattAttributes.read();
    }

    /**
     * Empty by default; subclasses can pick out values here without overriding the read callback
     * and its checks.
     */
    public void afterCharacteristicRead(CharacteristicType type, BluetoothGattCharacteristic characteristic) {

    }

    public GattAttributes getBluetoothGattAttributes() {
        return gattAttributes;
    }

    @Override
    public abstract GattProfile getService();


    public BluetoothGattCharacteristic getWriteCharacteristic(GattProfile service) {
        // Needs gattAttributes, which exists only after a successful service discovery; before
        // that this call throws a NullPointerException.
        return this.getBluetoothGattAttributes().getWriteCharacteristicByUUid(service.getWriteCharacteristic());
    }

    public BluetoothGattCharacteristic getWriteNoResponseCharacteristic(GattProfile service) {
        return this.getBluetoothGattAttributes().getWriteCharacteristicByUUid(service.getWriteNoResponseCharacteristic());
    }

    /**
     * 设置数据通信调度延迟时间
     *
     * @return 延迟调度的事件间隔(单位毫秒)
     */
    public int getDelay() {
        // In this class the value is used only as the direct-connect timeout in connect(): 8000
        // ms.
        return 1000 * 8;
    }


    public abstract void updateConfig(AbstractConfig config, CountDownLatch latch);

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
    
    public String getId() {
        return deviceAddress;
    }

    public boolean isBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    public boolean isBindedSync() {
        return bindedSync;
    }
    
    public void setBindedSync(boolean b) {
        this.bindedSync = b;
    }
    
    public S getlLayer() {
        return dataLayer;
    }

    public BindReceiver getBindReceiver() {
        return bindReceiver;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
    
    public void setBindReceiver(BindReceiver bindReceiver) {
        this.bindReceiver = bindReceiver;
    }
    
    public void setConnectionStatusReceivers(ConnectionStatusReceiver connectReceiver) {
        this.statusReceiver = connectReceiver;
    }
    
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }
    
    public void setConsumer(Consumer<AbstractMeasureData> consumer) {
        this.consumer = consumer;
    }
    
    public DeviceSource getDeviceSource() {
        return this.deviceSource;
    }
    
    public void setDeviceSource(DeviceSource deviceSource) {
        this.deviceSource = deviceSource;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }
    
    public boolean isServiceDiscovered() {
        return this.serviceDiscovered;
    }
    
    public Consumer<AbstractMeasureData> getConsumer() {
        return consumer;
    }
    
    public boolean getRecovery() {
        return this.recovery;
    }
    
    public void setRecovery(boolean recovery) {
        this.recovery = recovery;
    }

    /**
     * @param deviceAddress 设备地址
     */
    public Device(String deviceAddress) {
        // This constructor sets no bluetoothDevice, device type or protocol type, so
        // setBluetoothDevice must be called before connect(), which dereferences it.
        this.deviceAddress = deviceAddress;
        this.deviceInfo = new DeviceInfo(this.deviceAddress);
        this.initDataLayer();
    }

    /**
     * @param scanResult 设备扫描
     */
    public Device(ScanResult scanResult) {
        this.deviceAddress = scanResult.getDevice().getAddress();
        this.bluetoothDevice = scanResult.getDevice();
        this.deviceInfo = new DeviceInfo(scanResult);
        
        // The device type is derived from the concrete subclass, so each subclass gets its own
        // type without passing it in.
        String deviceType = DeviceTypeUtils.getDeviceType(this.getClass());
        this.deviceInfo.setDeviceType(deviceType);
        this.deviceInfo.setProtocolType(this.getProtocolType());
        
        // The data layer is built inside the superclass constructor, before any subclass field
        // initializers have run.
        this.initDataLayer();
    }

    /**
     * @param bluetoothDevice 蓝牙设备
     * @param rssi 信号强度
     * @param record 广播数据
     */
    public Device(BluetoothDevice bluetoothDevice, int rssi, byte[] record) {
        this.deviceAddress = bluetoothDevice.getAddress();
        this.bluetoothDevice = bluetoothDevice;
        this.deviceInfo = new DeviceInfo(bluetoothDevice, rssi, record);
        
        String deviceType = DeviceTypeUtils.getDeviceType(this.getClass());
        this.deviceInfo.setDeviceType(deviceType);
        this.deviceInfo.setProtocolType(this.getProtocolType());
        
        this.initDataLayer();
    }

    /**
     * 初始化数据层对象
     */
    @SuppressWarnings("unchecked")
    private void initDataLayer() {
        // The generic superclass of the concrete class is read, so only a class declared as
        // extends Device<SomeChannel> is handled. Otherwise the method returns and dataLayer stays
        // null.
        Type genericSuperclass = this.getClass().getGenericSuperclass();
        // 获得带有泛型的父类
        // Type是 Java 编程语言中所有类型的公共高级接口。它们包括原始类型、参数化类型、数组类型、类型变量和基本类型。
        if(!(genericSuperclass instanceof ParameterizedType)){
            return;
        }
        // ParameterizedType表示的是参数化类型 如Map<String,Person>
        ParameterizedType parametrizedType = (ParameterizedType) genericSuperclass; // 强制转型为带有参数的父类
        // 获取父类的泛型参数
        Type types[] = parametrizedType.getActualTypeArguments();
        if (types.length == 0) {
            return;
        }
        // The first type argument must be a plain class; the cast sits outside the try block, so a
        // failure here propagates out of the constructor.
        Class<S> clazz = (Class<S>) types[0]; // 取出第一个泛形参数
        try {
            // The channel needs a public constructor whose single parameter type is exactly the
            // concrete device class. If it is missing, the error is printed and dataLayer stays
            // null.
            this.dataLayer = clazz.getConstructor(this.getClass()).newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pieces are appended, never replaced, and duplicates are kept. For example, pieces x and y
     * with id "a" and z with id "b" under merger M give M → {a: [x, y], b: [z]}.
     */
    public <T extends MeasureMerger> void mergeData(Class<T> clazz, List<AbstractMeasureData> pieces) {
        Map<String, List<AbstractMeasureData>> dataPieces = this.pendingMeasureData.get(clazz);
        if (dataPieces == null) {
            dataPieces = new HashMap<>();
            this.pendingMeasureData.put(clazz, dataPieces);
        }
        final Map<String, List<AbstractMeasureData>> finalDataPieces = dataPieces;
        Stream.of(pieces).forEach(datum -> {
            List<AbstractMeasureData> groupPieces = finalDataPieces.get(datum.getId());
            if (groupPieces == null) {
                groupPieces = new ArrayList<>();
                finalDataPieces.put(datum.getId(), groupPieces);
            }
            groupPieces.add(datum);
        });
    }
    
    /**
     * Each id group is merged separately: in the mergeData example, M yields two results, one for
     * [x, y] and one for [z]. The pending map is then cleared in full.
     */
    public void notifyMergeFinish() {
        final Map<Class<? extends MeasureMerger>, Map<String, List<AbstractMeasureData>>> dataPieces = Optional.ofNullable(this.pendingMeasureData).orElse(new HashMap<>());
        Stream.of(dataPieces.entrySet()).forEach(outerEntry -> {
            Stream.of(outerEntry.getValue().entrySet()).forEach(entry -> {
                try {
                    Class<? extends MeasureMerger> clazz = outerEntry.getKey();
                    // Each merger class needs an accessible no-argument constructor, and a new
                    // instance is created for every group.
                    MeasureMerger measureMerger = clazz.newInstance();
                    
                    AbstractMeasureData finalData = measureMerger.merge(entry.getValue());
                    // Each merged result gets a new random id, so the shared id used for grouping
                    // does not reach the consumer.
                    finalData.setId(UUID.randomUUID().toString());
                    this.notifyMeasureData(finalData);
                } catch (Exception e) {
                    // A failing group is printed and skipped, and the other groups are still
                    // delivered. Its pieces are still discarded by the clear below.
                    e.printStackTrace();
                }
            });
        });
        this.pendingMeasureData.clear();
    }
    
}
