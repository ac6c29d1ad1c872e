package com.calrovia.android.ble.core.util;

public class HexUtils {

    /**
     * Two upper-case hex digits a byte; null gives "".
     */
    public static String byte2hexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
