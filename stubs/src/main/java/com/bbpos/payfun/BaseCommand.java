// Stand-in for the card-reader vendor SDK's reader command: a command byte and a param (flag) byte;
// subclasses give the payload and the audio and Bluetooth encodings.
package com.bbpos.payfun;

abstract class BaseCommand {
    private final byte command;
    private byte param;

    protected BaseCommand(byte command, byte param) {
        this.command = command;
        this.param = param;
    }

    protected byte getCommand() {
        return command;
    }

    protected byte getParam() {
        return param;
    }

    protected void setFlag(byte flag) {
        param = flag;
    }

    protected abstract byte[] encode();

    protected abstract byte[] encodeCompact();

    protected abstract BaseCommand copy();
}
