package com.dranodex.crypto;

public final class Ansi923Padding implements BlockPadding {

    public Ansi923Padding() {
        this.fillByte = (byte) 0;
    }

    private final byte fillByte;
    private String paddingName = "ANSI-X.923-Padding";

    @Override
    public final byte[] pad(byte[] data) {
        byte[] newData;
        int count = 16 - (data.length % 16);
        if (count != 16) {
            newData = new byte[data.length + count];
            System.arraycopy(data, 0, newData, 0, data.length);
            for (int i = 0; i < count; i++) {
                newData[data.length + i] = 0;
            }
            newData[newData.length - 1] = (byte) count;
        } else {
            newData = data;
        }
        return newData;
    }

    @Override
    public final byte[] unpad(byte[] data) {
        byte count = data[data.length - 1];
        if ((count >= 0 && count <= 15 ? 1 : 0) != 0) {
            byte[] newData = new byte[data.length - count];
            System.arraycopy(data, 0, newData, 0, newData.length);
            return newData;
        }
        return data;
    }
}
