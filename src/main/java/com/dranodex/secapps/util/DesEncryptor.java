/*
 * Turns a password string into a hex block, runs it through single DES in ECB mode with no
 * padding, and returns the first 8 decrypted bytes as hex. It returns null if either the hex
 * conversion or the cipher step fails.
 */
package com.dranodex.secapps.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 암복호화 클래스.
 * 
 */
public class DesEncryptor {

    /** 로깅용 태그. */
    private static final String logTag = "";

    static final byte[] key = {};

    static final byte[] iv = {};

    private static String pad = "FFFFFFFFFFFFFFFF";// 암호화를 위한 패딩문자열

    public static String decryptWithDes(String pwd) {

        byte[] desKey = {};

        String enValue = String.format("", pwd.length(), pwd);

        // Appending 16 'F' hex digits adds 8 bytes, so the converted input always has at least the
        // 8 bytes read at offset 0 below.
        enValue += pad;

        byte[] bValue = null;

        try {

            bValue = ByteUtils.hexToBytes(enValue);

        } catch (Exception ignore) {

            return null;

        }

        byte[] bEncry = null;

        try {

            final Cipher c = Cipher.getInstance("DES/ECB/NoPadding");

            SecretKeySpec skey = new SecretKeySpec(desKey, "DES");

            c.init(Cipher.DECRYPT_MODE, skey);

            // Only bytes 0-7 are processed; anything after the first 8 bytes is ignored.
            bEncry = c.doFinal(bValue, 0, 8);

        } catch (Exception e) {

            Logger.logException(logTag, e);

            return null;

        }

        if (bEncry == null) {

            return null;

        }

        return ByteUtils.bytesToHexFast(bEncry);

    }
}
