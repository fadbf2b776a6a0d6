// Stand-in for the card-reader vendor SDK's reader integrity check (command 0x4B). The vendor's
// expected reply is not in this tree, so no reply matches it.
package com.bbpos.protocol;

class DeviceVerifier {
    static final byte[] EXPECTED_RESPONSE = new byte[0];
    private static boolean verified = false;

    static void setVerified(boolean value) {
        verified = value;
    }
}
