package com.dranodex.crypto;

public interface BlockPadding {

    byte[] pad(byte[] org_pack);

    byte[] unpad(byte[] org_pack);
}
