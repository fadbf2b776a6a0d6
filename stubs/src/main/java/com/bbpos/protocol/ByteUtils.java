// Stand-in for the card-reader vendor SDK's hex helper: lowercase hex, as DeviceResponseHandler
// compares with "ff".
package com.bbpos.protocol;

class ByteUtils {
    static String byteToHex(byte b) {
        return String.format("%02x", b);
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }
}
