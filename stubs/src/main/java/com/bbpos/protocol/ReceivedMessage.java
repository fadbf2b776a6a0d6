// Stand-in for the card-reader vendor SDK's decoded reply: command byte, flags (0x80: more to
// come) and payload.
package com.bbpos.protocol;

class ReceivedMessage {
    private final byte command;
    private final byte flags;
    private final byte[] payload;

    ReceivedMessage(byte command, byte flags, byte[] payload) {
        this.command = command;
        this.flags = flags;
        this.payload = payload;
    }

    byte getCommand() {
        return command;
    }

    byte getFlags() {
        return flags;
    }

    byte[] getPayload() {
        return payload;
    }
}
