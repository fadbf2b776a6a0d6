// Stand-in for the card-reader vendor SDK's frame checksum: the XOR of all bytes.
package com.bbpos.payfun;

public class Checksum {
    public static byte calculate(byte[] data) {
        byte sum = 0;
        for (byte b : data) {
            sum ^= b;
        }
        return sum;
    }
}
