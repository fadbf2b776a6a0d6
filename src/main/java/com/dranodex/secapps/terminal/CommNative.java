package com.dranodex.secapps.terminal;

import android.util.Base64;

import com.dranodex.secapps.util.ByteUtil;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The VAN message engine: the two id-keyed stores, the request built from them and the answer
 * parsed back into them. (The first commit declared these as natives of libCommNative, which the
 * tree does not hold.)
 *
 * Frame, both ways: STX, 4 digits giving the whole frame's length in EUC-KR bytes, the body, ETX,
 * then 4 check digits (ByteUtil.calculateCrc of every byte before them).
 * Body: the deal code as 3 digits, then for each param FS "id=value", ids ascending. A request
 * carries every tran param and every data param but the keys 1001/1002, which stay here for
 * RandomKeyEncryptPIN, and the reversal data 3000-3005, which only the network cancel (153)
 * carries. An answer carries the ids the server sets (23033 always).
 */
public class CommNative
{
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    private static final Map<Integer, String> tranParams = new TreeMap<Integer, String>();
    private static final Map<Integer, String> dataParams = new TreeMap<Integer, String>();
    private static int dealCode = 0;
    private static int lastError = 0;
    private static int rTranLength = 0;

    /** The ids a request of each deal code cannot go without (the error code names the first one missing). */
    private static int[] requiredIds(int deal) {
        switch (deal) {
            case 1: case 16: case 66: case 96: return new int[]{1000, 23013, 23003};
            case 2: case 17: case 100: return new int[]{1000, 23013, 23003, 23017, 23016};
            case 67: return new int[]{1000, 23003, 23017, 23016}; // Alipay and WeChat cancels carry no code
            case 144: return new int[]{23046, 2000};
            case 148: return new int[]{1000, 23030};
            case 153: return new int[]{3000, 3004};
            case 176: case 177: return new int[]{1000, 23047};
            default: return null;
        }
    }

    /** Switches the deal code and keeps the params (an approval's fields become its cancel's). */
    public static int setTranParam(int reqIndex) { dealCode = reqIndex; return 0; }
    public static int initTranParam(int reqKind) { tranParams.clear(); rTranLength = 0; dealCode = reqKind; return 0; }
    public static int putTranParam(int index, String var) { tranParams.put(index, var); return 0; }
    public static int putIntTranParam(int index, int var) { return putTranParam(index, String.valueOf(var)); }
    public static String getTranParam(int index) { return tranParams.get(index); }
    public static int getIntTranParam(int index) {
        try { return Integer.parseInt(tranParams.get(index).trim()); } catch (Exception e) { return 0; }
    }
    /** Length of the last approval request after its STX, kept for the network cancel; 0 for other deals. */
    public static int getRTranLength() { return rTranLength; }
    public static int clearTranParam() { tranParams.clear(); return 0; }
    public static int getTranParamCount() { return tranParams.size(); }
    /** The id of the n-th tran param set (ids ascending), or 0 past the end. */
    public static int getTranParamIndexForID(int varID) {
        int n = 0;
        for (int id : tranParams.keySet()) if (n++ == varID) return id;
        return 0;
    }

    public static int putDataParam(int index, String var) { dataParams.put(index, var); return 0; }
    public static String getDataParam(int index) { return dataParams.get(index); }
    public static int clearDataParam() { dataParams.clear(); return 0; }

    /** The request frame for the current deal code, or null (getMakePacketLastError: -1 deal unknown, else the missing id). */
    public static String MakeSendPacket() {
        int[] required = requiredIds(dealCode);
        if (required == null) { lastError = -1; return null; }
        TreeMap<Integer, String> fields = new TreeMap<Integer, String>(dataParams);
        fields.remove(1001);
        fields.remove(1002);
        if (dealCode != 153) fields.subMap(3000, true, 3005, true).clear(); // the reversal data goes only with the network cancel
        fields.putAll(tranParams);
        if (dealCode == 153 && !"98765".equals(fields.get(3005))) { lastError = 3005; return null; }
        for (int id : required) {
            String v = fields.get(id);
            if (v == null || v.length() == 0) { lastError = id; return null; }
        }
        StringBuilder body = new StringBuilder(String.format("%03d", dealCode));
        for (Map.Entry<Integer, String> f : fields.entrySet())
            body.append('\u001c').append(f.getKey()).append('=').append(f.getValue());
        String packet = frame(body.toString());
        lastError = 0;
        rTranLength = PacketCodes.isSpecialCode(dealCode) ? packet.getBytes(EUC_KR).length - 1 : 0;
        return packet;
    }

    /** Wraps a body in STX, length, ETX and check digits (the server stand-in answers in the same frame). */
    public static String frame(String body) {
        byte[] b = ("\u0002" + "0000" + body + "\u0003" + "0000").getBytes(EUC_KR);
        System.arraycopy(String.format("%04d", b.length).getBytes(EUC_KR), 0, b, 1, 4);
        System.arraycopy(String.format("%04d", ByteUtil.calculateCrc(b, b.length - 4)).getBytes(EUC_KR), 0, b, b.length - 4, 4);
        return new String(b, EUC_KR);
    }

    /** True when buffer holds a whole frame of iRead bytes: STX, its length, ETX and matching check digits. */
    public static boolean CheckValidPacket(byte[] buffer, int iRead) {
        if (buffer == null || iRead < 10 || iRead > buffer.length || buffer[0] != 2 || buffer[iRead - 5] != 3) return false;
        String len = new String(buffer, 1, 4, EUC_KR);
        String check = new String(buffer, iRead - 4, 4, EUC_KR);
        return len.equals(String.format("%04d", iRead))
                && check.equals(String.format("%04d", ByteUtil.calculateCrc(buffer, iRead - 4)));
    }

    /** The body of a checked frame, or null. */
    public static String frameBody(byte[] buffer) {
        try {
            int len = Integer.parseInt(new String(buffer, 1, 4, EUC_KR));
            return CheckValidPacket(buffer, len) ? new String(buffer, 5, len - 10, EUC_KR) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Puts the answer's fields into the tran params. Returns their count, -1 for a bad frame, -2
     * for an answer to another deal code, -3 for one without a result code (23033).
     */
    public static int ParseReceviedPacket(byte[] buffer) {
        String body = frameBody(buffer);
        if (body == null) return -1;
        String[] fields = body.split("\u001c");
        if (!fields[0].equals(String.format("%03d", dealCode))) return -2;
        if (!body.contains("\u001c23033=")) return -3;
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq > 0) tranParams.put(Integer.valueOf(fields[i].substring(0, eq)), fields[i].substring(eq + 1));
        }
        return fields.length - 1;
    }

    public static int getDealCode() { return dealCode; }
    public static int getMakePacketLastError() { return lastError; }

    // EMV tags of a consumer-presented QR and the tran params they go to (the same ids Credit fills from the card).
    private static final String[] QR_TAGS = {"5F34", "9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "82",
            "9F34", "9F33", "9F35", "9F1E", "9F53", "84", "4F", "9F08", "9F41"};
    private static final int[] QR_IDS = {20000, 20002, 20003, 20004, 20005, 20006, 20007, 20008, 20009, 20010,
            20011, 20012, 20013, 20014, 20015, 20016, 20016, 20017, 20018};

    /**
     * Reads an EMVCo consumer-presented QR (base64 of BER-TLV opening with 85 05 "CPV01") into the
     * tran params: 57 as the track (23013), the tags above as hex. Returns 0, -1 when it carries no
     * track 2 data, -2 when it is not such a QR.
     */
    public static int EmvQrParser(String data) {
        byte[] tlv;
        try {
            tlv = Base64.decode(data.trim(), Base64.DEFAULT);
        } catch (Exception e) {
            return -2;
        }
        if (tlv.length < 7 || tlv[0] != (byte) 0x85 || tlv[1] != 5 || !new String(tlv, 2, 5, EUC_KR).equals("CPV01")) return -2;
        Map<String, String> tags = new TreeMap<String, String>();
        if (!readTlv(tlv, 7, tlv.length, tags)) return -2;
        for (int i = 0; i < QR_TAGS.length; i++)
            if (tags.containsKey(QR_TAGS[i])) putTranParam(QR_IDS[i], tags.get(QR_TAGS[i]));
        String track = tags.get("57");
        if (track == null) return -1;
        putTranParam(23013, track.replaceAll("F+$", "").replace('D', '='));
        return 0;
    }

    // BER-TLV into hex strings by tag; constructed tags (bit 0x20 of the first byte) are walked into.
    private static boolean readTlv(byte[] b, int pos, int end, Map<String, String> tags) {
        while (pos < end) {
            int tagStart = pos;
            if ((b[pos++] & 0x1F) == 0x1F) while (pos < end && (b[pos++] & 0x80) != 0) { }
            if (pos >= end) return false;
            int tagEnd = pos;
            int len = b[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                while (n-- > 0 && pos < end) len = (len << 8) | (b[pos++] & 0xFF);
            }
            if (pos + len > end) return false;
            if ((b[tagStart] & 0x20) != 0) {
                if (!readTlv(b, pos, pos + len, tags)) return false;
            } else {
                tags.put(ByteUtils.bytesToHex(b, tagStart, tagEnd - tagStart), ByteUtils.bytesToHex(b, pos, len));
            }
            pos += len;
        }
        return true;
    }

    /**
     * The PIN block (16 hex) DES-encrypted under the working key XOR the device's random key (16
     * hex each), as 16 hex; null when a key or the block is not 16 hex digits. The key index names
     * the master key the server decrypts the working key with, so it does not enter here.
     */
    public static String RandomKeyEncryptPIN(String keyIndex, String workingKey, String randomKey, String pinBlock) {
        try {
            byte[] key = ByteUtils.hexToBytes(workingKey);
            byte[] random = ByteUtils.hexToBytes(randomKey);
            byte[] block = ByteUtils.hexToBytes(pinBlock);
            if (key.length != 8 || random.length != 8 || block.length != 8) return null;
            for (int i = 0; i < 8; i++) key[i] ^= random[i];
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return ByteUtils.bytesToHex(des.doFinal(block));
        } catch (Exception e) {
            return null;
        }
    }
    
    /** NPE 방지용 헬퍼 (native getter NULL 반환 대비) */
    public static String getTranParamOrEmpty(int index) {
        String v = getTranParam(index);
        // A null from the native getter is replaced by Logger.emptyString(), so callers of this
        // helper get that text instead of null.
        return (v != null) ? v : Logger.emptyString();
    }
    public static String getDataParamOrEmpty(int index) {
        String v = getDataParam(index);
        return (v != null) ? v : Logger.emptyString();
    }
}
