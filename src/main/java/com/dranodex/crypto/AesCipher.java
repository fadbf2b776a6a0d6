package com.dranodex.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** One 16-byte block of AES under the key set (RsaCodec.encryptBlock). */
final class AesCipher
{
    private Cipher cipher;

    void setKey(byte[] key) throws Exception
    {
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    }

    void process(byte[] in, int offset, byte[] out) throws Exception
    {
        cipher.doFinal(in, offset, 16, out, 0);
    }
}
