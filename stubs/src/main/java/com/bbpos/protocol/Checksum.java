// Stand-in for the card-reader vendor SDK's reply checks: lrc is the XOR of all bytes (0-255), crc
// a CRC-8 (polynomial 0x07, initial 0).
package com.bbpos.protocol;

class Checksum {
    static int lrc(byte[] data) {
        return com.bbpos.payfun.Checksum.calculate(data) & 0xFF;
    }

    static byte crc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1;
            }
        }
        return (byte) crc;
    }
}
