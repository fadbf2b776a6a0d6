// Stand-in for a MIFARE Classic 1K card in the reader's field: an android.nfc.Tag whose tag service
// (INfcTag) answers the card's own commands, so MifareClassic runs unchanged: authenticate with key A
// (0x60) opens a sector, read (0x30) returns a block of an opened sector, anything else fails.
// Tests that tap it add @Config(shadows = MifareTag.TagTechnology.class).
package com.dranodex.crypto;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MifareTag implements InvocationHandler {

    /** Puts back the framework's own connect, close and isConnected, which Robolectric's shadow reduces to a flag. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class TagTechnology {
    }

    private final byte[] id;
    private final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> keysA = new HashMap<Integer, byte[]>();
    private int openSector = -1;

    public MifareTag(byte[] id) {
        this.id = id;
    }

    public void setBlock(int block, byte[] data) {
        blocks.put(block, data);
    }

    public void setKeyA(int sector, byte[] key) {
        keysA.put(sector, key);
    }

    /** The tag as the NFC service hands it over: NfcA (SAK 0x08, 1K) and MifareClassic. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, this);
        return new Tag(id, new int[] {1, 8}, new Bundle[] {nfcA, new Bundle()}, 1, 0L, service);
    }

    /** The intent the foreground dispatch delivers when the card is tapped. */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "transceive":
                return transceive((byte[]) args[1]);
            case "connect":
            case "reconnect":
            case "setTimeout":
                openSector = -1;
                return 0;
            case "isPresent":
            case "isTagUpToDate":
                return true;
            case "getMaxTransceiveLength":
                return 253;
            case "asBinder":
                return null;
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
        }
    }

    private TransceiveResult transceive(byte[] command) {
        int block = command.length > 1 ? command[1] & 0xFF : -1;
        int sector = block / 4;
        if ((command[0] & 0xFF) == 0x60 && command.length == 12) {
            byte[] key = keysA.get(sector);
            openSector = key != null && Arrays.equals(key, Arrays.copyOfRange(command, 6, 12)) ? sector : -1;
            if (openSector == sector) return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
        } else if ((command[0] & 0xFF) == 0x30 && sector == openSector) {
            byte[] data = blocks.get(block);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data == null ? new byte[16] : data);
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
