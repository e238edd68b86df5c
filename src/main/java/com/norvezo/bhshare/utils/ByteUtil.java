/*
 * Static helpers for big-endian integers, byte slices and uppercase hex text.
 */
package com.norvezo.bhshare.utils;

public class ByteUtil {

    /**
     * Two bytes, big-endian: 300 gives {0x01, 0x2C}.
     */
    public static byte[] intToBytesOnLen2(int value) {
        // Only the low 16 bits survive: 70000 gives {0x11, 0x70}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Big-endian bytes read as an unsigned number: {0x01, 0x2C} gives 300.
     */
    public static int byteArrayToUnsignedInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // More than four bytes overflow the int and keep only the last four; an empty array
            // gives 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] result = new byte[count];
        System.arraycopy(src, begin, result, 0, count);
        return result;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase digits per byte: {0x0A, 0xFF} gives "0AFF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
