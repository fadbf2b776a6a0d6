package com.dranodex.crypto;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RsaCodec {
    protected static String defaultSeed = "0000001";
    protected static List cache = new ArrayList();

    private static byte a2b(int i) {
        return new byte[]{88, 98, 64, 68, 97, 102, 94, 38, 60, 89}[i];
    }

    protected static byte[] generateToken() {
        String timeText = Long.toString(System.currentTimeMillis());
        String randomText = Integer.toString(new Random().nextInt(1000));
        String padding = "";
        if (randomText.length() != 3) {
            for (int length = randomText.length(); length < 3; length++) {
                padding = String.valueOf(padding) + "0";
            }
            randomText = String.valueOf(padding) + randomText;
        }
        return buildToken(String.valueOf(timeText) + randomText);
    }

    private static byte[] buildToken(String str) {
        byte[] bytes = str.getBytes();
        bytes[12] = a2b(Integer.parseInt(str.substring(12, 13)));
        bytes[14] = a2b(Integer.parseInt(str.substring(14, 15)));
        byte[] swapped = swapBytes(swapBytes(bytes, 2, 13), 4, 11);
        int digit = Integer.parseInt(str.substring(6, 7)) + 3;
        if (digit > 9) {
            swapped[6] = Integer.toString(digit).substring(1).getBytes()[0];
        } else {
            swapped[6] = Integer.toString(digit).getBytes()[0];
        }
        return swapped;
    }

    protected static byte[] encryptBlock(byte[] org_pack) {
        byte[] key = buildToken("0000000000000000");
        byte[] block = new byte[16];
        try {
            AesCipher aesCipher = new AesCipher();
            aesCipher.setKey(key);
            aesCipher.process(org_pack, 0, block);
        } catch (Exception e) {
        }
        return block;
    }

    private static byte[] swapBytes(byte[] data, int i, int i2) {
        byte b = data[i];
        data[i] = data[i2];
        data[i2] = b;
        return data;
    }

    protected static byte[] encryptPayload(byte[] data, byte[] key) {
        byte[] result = null;
        byte[] derivedKey = buildToken("0000000000000000");
        byte[] keyCopy = key.clone();
        keyCopy[0] = derivedKey[1];
        try {
            result = new Decryptor().encrypt(data, keyCopy);
        } catch (Exception e) {
        }
        return result;
    }

    protected static byte[] decryptPayload(byte[] data, byte[] key) {
        byte[] result = null;
        byte[] derivedKey = buildToken("0000000000000000");
        byte[] keyCopy = key.clone();
        keyCopy[0] = derivedKey[1];
        try {
            result = new Decryptor().decrypt(data, keyCopy);
        } catch (Exception e) {
        }
        return result;
    }
}
