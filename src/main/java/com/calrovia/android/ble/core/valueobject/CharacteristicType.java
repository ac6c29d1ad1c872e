package com.calrovia.android.ble.core.valueobject;

import com.annimon.stream.function.BiConsumer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Device Information characteristics read after discovery, in reading order: the serial comes
 * first, because with "ctei" set the CTEI check runs after every read.
 */
public enum CharacteristicType {
    SERIAL_NUMBER_CHARACTERISTIC_UUID("00002a25-0000-1000-8000-00805f9b34fb", DeviceInfo::setSerialNumber),
    MODEL_CHARACTERISTIC_UUID("00002a24-0000-1000-8000-00805f9b34fb", DeviceInfo::setModel);

    final UUID uuid;

    private final BiConsumer<DeviceInfo, String> store;

    CharacteristicType(String uuid, BiConsumer<DeviceInfo, String> store) {
        this.uuid = UUID.fromString(uuid);
        this.store = store;
    }

    public static CharacteristicType fromUuid(UUID uuid) {
        for (CharacteristicType type : values()) {
            if (type.uuid.equals(uuid)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Stores the UTF-8 text read into the device info.
     */
    public void onRead(DeviceInfo deviceInfo, byte[] value) {
        store.accept(deviceInfo, new String(value, StandardCharsets.UTF_8));
    }
}
