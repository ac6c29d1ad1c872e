package com.calrovia.android.ble.core.valueobject;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrovia.android.ble.core.serializer.GattProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The characteristics of one discovered GATT that Device walks: first the Device Information reads,
 * one at a time, then the notifications of the profile's service, one CCCD write at a time.
 */
public class GattAttributes {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final GattProfile profile;

    private BluetoothGatt gatt;

    private final List<BluetoothGattCharacteristic> reads = new ArrayList<>();

    private final List<BluetoothGattCharacteristic> waitEnables = new ArrayList<>();

    private final List<BluetoothGattCharacteristic> enabled = new ArrayList<>();

    public GattAttributes(BluetoothGatt gatt, GattProfile profile) {
        this.profile = profile;
        this.refresh(gatt);
    }

    public void refresh(BluetoothGatt gatt) {
        this.gatt = gatt;
        reads.clear();
        for (CharacteristicType type : CharacteristicType.values()) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(type.uuid);
                if (characteristic != null) {
                    reads.add(characteristic);
                }
            }
        }
        waitEnables.clear();
        BluetoothGattService service = gatt.getService(profile.getService());
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int notifying = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
                if ((characteristic.getProperties() & notifying) != 0 && characteristic.getDescriptor(CCCD) != null) {
                    waitEnables.add(characteristic);
                }
            }
        }
        enabled.clear();
    }

    /**
     * Reads the next Device Information characteristic; with none left, starts enabling.
     */
    public void read() {
        if (reads.isEmpty()) {
            this.enable();
            return;
        }
        gatt.readCharacteristic(reads.remove(0));
    }

    /**
     * True when none waits; otherwise whether the next CCCD write could start.
     */
    public boolean enable() {
        if (waitEnables.isEmpty()) {
            return true;
        }
        return this.notify(waitEnables.get(0), true);
    }

    /**
     * False when none is enabled; otherwise whether the next disabling CCCD write could start.
     */
    public boolean disable() {
        if (enabled.isEmpty()) {
            return false;
        }
        return this.notify(enabled.get(0), false);
    }

    public boolean notify(BluetoothGattCharacteristic characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            enabled.remove(characteristic);
        } else {
            boolean indicateOnly = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            descriptor.setValue(indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!enabled.contains(characteristic)) {
                enabled.add(characteristic);
            }
        }
        return gatt.writeDescriptor(descriptor);
    }

    public void removeWaitEnables(BluetoothGattCharacteristic characteristic) {
        waitEnables.remove(characteristic);
    }

    public BluetoothGattCharacteristic getWriteCharacteristicByUUid(UUID uuid) {
        BluetoothGattService service = gatt.getService(profile.getService());
        return service == null ? null : service.getCharacteristic(uuid);
    }
}
