/*
 * Encrypts a short block with an RSA public key given as X.509-encoded bytes, using PKCS#1 v1.5
 * padding. The source is first copied into a 128-byte buffer. Any failure, including a source
 * longer than 128 bytes, returns null.
 */
package com.dranodex.crypto;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaCipher
{
    public static byte[] rsaEncrypt(byte[] source, byte[] keys)  {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keys);
            KeyFactory keyfactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyfactory.generatePublic(keyspec);
            // The value 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, publicKey);
            // Java zero-fills new arrays, so every byte past source.length is already 0.
            byte[] newSource = new byte[128];
            System.arraycopy(source, 0, newSource,0, source.length);
            for(int idx = source.length; idx < newSource.length - source.length; idx++){
                newSource[idx] = (byte) 0;
            }
            return cipher.doFinal(newSource);
        } catch (Exception e) {
        }
        return null;
    }
}
