// Stand-in for the card-reader vendor SDK's hex helper (uppercase), and the prefix of its log lines:
// the calling thread's name.
package com.bbpos.payfun;

import com.dranodex.secapps.util.ByteUtils;

class HexUtil {
    static String byteToHex(byte b) {
        return String.format("%02X", b);
    }

    static String bytesToHex(byte[] data) {
        return ByteUtils.bytesToHex(data);
    }

    static byte[] hexToBytes(String hex) {
        return ByteUtils.hexToBytes(hex);
    }

    static String getLogPrefix() {
        return Thread.currentThread().getName();
    }
}
