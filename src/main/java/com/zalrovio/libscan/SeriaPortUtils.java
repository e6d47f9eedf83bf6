package com.zalrovio.libscan;

/**
 * Byte and hex helpers for the serial port data.
 */
public class SeriaPortUtils {

    /**
     * "A55402fb" gives {A5, 54, 02, FB}; either case is read. Returns null for null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits for each of the first length bytes, so {0x5A, 0x5A} gives "5A5A".
     */
    public static String bytesToHexString(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }

    /**
     * The first size bytes of buffer.
     */
    public static byte[] getUseBytes(byte[] buffer, int size) {
        byte[] useBytes = new byte[size];
        System.arraycopy(buffer, 0, useBytes, 0, size);
        return useBytes;
    }

    /**
     * all, followed by the first size bytes of buffer.
     */
    public static byte[] addBytes(byte[] all, byte[] buffer, int size) {
        byte[] bytes = new byte[all.length + size];
        System.arraycopy(all, 0, bytes, 0, all.length);
        System.arraycopy(buffer, 0, bytes, all.length, size);
        return bytes;
    }
}
