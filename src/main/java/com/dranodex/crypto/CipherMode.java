package com.dranodex.crypto;

public final class CipherMode {
    public static final CipherMode ENCRYPT = new CipherMode(1);
    public static final CipherMode DECRYPT = new CipherMode(0);
    public int value;

    private CipherMode(int value) {
        this.value = value;
    }
}
