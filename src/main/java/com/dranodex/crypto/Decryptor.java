/*
 * Runs SEED over whole buffers in CBC mode: encrypt pads the plaintext before ciphering, and
 * decrypt unpads what deciphering yields.
 */
package com.dranodex.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** SEED-128 in CBC mode with a zero IV and the package's ANSI X.923 padding (RsaCodec payloads). */
final class Decryptor
{
    private final BlockPadding padding = new Ansi923Padding();

    byte[] encrypt(byte[] data, byte[] key)
    {
        return process(CipherMode.ENCRYPT, padding.pad(data), key);
    }

    byte[] decrypt(byte[] data, byte[] key)
    {
        return padding.unpad(process(CipherMode.DECRYPT, data, key));
    }

    /**
     * A new cipher per call restarts the chain from the zero IV, so calls share no state; data
     * must span whole 16-byte blocks, since processBlock reads a full block at every offset.
     */
    private static byte[] process(CipherMode mode, byte[] data, byte[] key)
    {
        BlockCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
        cipher.init(mode == CipherMode.ENCRYPT, new ParametersWithIV(new KeyParameter(key), new byte[16]));
        byte[] out = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += 16)
            cipher.processBlock(data, offset, out, offset);
        return out;
    }
}
