package com.talvono.dranodex.handler;

import com.dranodex.secapps.util.ByteUtils;

/**
 * Byte, hex and text conversions of the dongle packets: uppercase hex, and the little-endian
 * numbers of the pulse tables and packet lengths.
 */
public class ByteTextCodec {

    public static String toHexString(byte b) {
        return String.format("%02X", b);
    }

    public static String toHexString(byte[] data) {
        return ByteUtils.bytesToHex(data);
    }

    public static String toHexString(byte[] data, int offset, int length) {
        return ByteUtils.bytesToHex(data, offset, length);
    }

    /**
     * Four bytes, low byte first: 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] toBytesR(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Unsigned 16 bits from data[offset] (low) and data[offset + 1] (high).
     */
    public static int toShortR(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    public static String toString(byte[] data) {
        return new String(data);
    }

    public static String toString(byte[] data, int offset, int length) {
        return ByteUtils.bytesToString(data, offset, length);
    }
}
