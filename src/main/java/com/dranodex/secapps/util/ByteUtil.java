package com.dranodex.secapps.util;

import java.util.zip.CRC32;

/**
 * Logging and the check digits of the server messages (MessageLayouts' CRC field, CommNative's frame).
 */
public class ByteUtil {

    /** A trace of the message fields, kept to debug mode. */
    public static void log(String tag, String msg) {
        if (Logger.isDebugMode()) Logger.debug(tag, msg);
    }

    /** CRC-32 of the first len bytes, reduced to four decimal digits (0 to 9999). */
    public static int calculateCrc(byte[] buf, int len) {
        CRC32 crc = new CRC32();
        crc.update(buf, 0, len);
        return (int) (crc.getValue() % 10000);
    }
}
