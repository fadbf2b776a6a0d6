/*
 * Builds device commands from a command byte, a parameter flag and an optional payload, and hands
 * them to CommandFactory in two formats: encode gives the standard frame and encodeCompact the
 * Bluetooth frame. The static encrypted, key and secure fields are shared by all instances. The
 * payload constructor reads encrypted and key, and both constructors update secure, so the order
 * in which commands are built matters.
 */
package com.bbpos.payfun;

class ApduCommand extends BaseCommand {
    protected static final byte[] HEADER = new byte[]{53, 19, -125, -81};
    protected static boolean encrypted = false;
    protected static byte[] key = null;
    protected static boolean secure = false;
    private byte[] data;

    /**
     * When encrypted is on, any command except 80 gets 0x40 ORed into its flag, and a non-null
     * payload is replaced by Cipher2.encrypt of the payload plus a one-byte checksum, using the
     * static key. Command 80 instead gets flag -128 and keeps a plain payload.
     */
    protected ApduCommand(byte command, byte[] payload) {
        super(command, (byte) 0);
        if (command == 80)
            setFlag((byte) -128);
        this.data = payload;
        if ((encrypted) && (command != 80)) {
            setFlag((byte) (getParam() | 0x40));
            if (payload != null) {
                byte checksum = Checksum.calculate(payload);
                // Example: a 3-byte payload becomes 4 bytes, with the checksum at index 3, before
                // encryption.
                byte[] withChecksum = new byte[payload.length + 1];
                System.arraycopy(payload, 0, withChecksum, 0, payload.length);
                withChecksum[payload.length] = checksum;
                this.data = Cipher2.encrypt(withChecksum, key);
            }
        }
        // Command -112 sets secure, -111 leaves it as it is, and any other command clears it.
        if (command == -112) secure = true;
        else if (command != -111) secure = false;
    }

    /**
     * Keeps the payload exactly as given, with no checksum or encryption, so copy can rebuild a
     * command from data that is already encoded.
     */
    protected ApduCommand(byte command, byte param, byte[] payload) {
        super(command, param);
        this.data = payload;
        if (command == -112) secure = true;
        else if (command != -111) secure = false;
    }

    protected byte[] getData() {
        return this.data;
    }

    @Override
    protected byte[] encode() {
        return CommandFactory.createCommand(getCommand(), getParam(), this.data);
    }

    @Override
    protected byte[] encodeCompact() {
        return CommandFactory.createBluetoothCommand(getCommand(), getParam(), this.data);
    }

    @Override
    protected Object clone() {
        return copy();
    }

    @Override
    protected BaseCommand copy() {
        return new ApduCommand(getCommand(), getParam(), this.data);
    }

    /**
     * Compares only the command byte and the data bytes, not the parameter. If just one side has
     * null data, the caught exception makes the result false.
     */
    @Override
    public boolean equals(Object other) {
        if ((other instanceof ApduCommand)) {
            ApduCommand otherCommand = (ApduCommand) other;
            if (otherCommand.getCommand() == getCommand()) {
                if ((otherCommand.data == null) && (this.data == null))
                    return true;
                try {
                    if (otherCommand.data.length == this.data.length) {
                        int i = 0;
                        while (i < this.data.length)
                            if (otherCommand.data[i] != this.data[i]){
                                return false;
                            }else{
                                i++;
                            }
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}
