// Stand-in for the card-reader vendor SDK's session cipher for command payloads. Its algorithm is
// not in this tree, and nothing here turns ApduCommand's encryption on, so it is refused.
package com.bbpos.payfun;

class Cipher2 {
    static byte[] encrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("reader session cipher");
    }
}
