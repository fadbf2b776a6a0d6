package com.dranodex.secapps.util;

import java.util.Arrays;
import java.util.Map;

/**
 * Tlv Parser
 * <br>
 * <br>처리 방식
 * <li>하나의 길이 바이트를 사용할 경우 0x81, 0x02 과 같이 처리
 * <br>
 * <br><li>하나의 길이 바이트를 사용할 경우 0x02 와 같이 처리
 *
 */
public class TlvParser {

    private static String prefix = "";

    /**
     * 입력 Data를 assign 형태로 Tlv Parsing
     *
     * @param lenTyp    the len typ
     * @param tlv       the tlv
     * @param tlvOffset the tlv offset
     * @param data      the data
     */
    public static void parseTlv(int lenTyp, byte[] tlv, int tlvOffset, Map<String, String> data) {
        int offset = tlvOffset;

        if ((offset + 1) < tlv.length) {
            String tagName;
            byte[] tagValue = null;
            int tagLen = 0;

            // tag
            if ((tlv[offset] & 0x1F) == 0x1F) {    // 하위 5비트가 0x1F 이면 2byte tag
                int tagNum = (((tlv[offset] << 8) & 0xFF00) | (tlv[offset + 1] & 0xFF));
                tagName = String.format("", tagNum);
                offset += 2;
            } else {
                tagName = String.format("", tlv[offset]);
                offset++;
            }

            if (lenTyp == 0) {
                tagLen = (tlv[offset++] & 0xFF);
            } else {
                // length
                /*
                 * 길이 바이트가 0x80과 같다면 '8'로 2bit이상을 사용, 하위 7비트 값만큼 길이 바이트를 사용하는 것임
                 * 예. 0x82, 0x01,0x00 -> 0x02가 값이 아닌 해당 TLV의 길이 바이트의 수
                 * 0x01, 0x00값이 길이값 => value 값의 길이가 256임
                 */
                if ((tlv[offset] & 0x80) == 0x80) {
                    int temp = (tlv[offset++] & 0x7F);

                    if (1 == temp) {
                        tagLen = (tlv[offset++] & 0xFF);
                    } else if (2 == temp) {
                        tagLen = ((tlv[offset++] << 8) & 0xFF00) | (tlv[offset++] & 0xFF);
                    }

                } else {
                    tagLen = (tlv[offset++] & 0xFF);
                }
            }
            // value
            if (tagLen > 0) {
                tagValue = Arrays.copyOfRange(tlv, offset, offset + tagLen);
                offset += tagLen;
            }
            String tagHexString = ByteUtils.bytesToHex(tagValue);
            data.put(tagName, tagHexString);


            if (tagValue != null) {
                Logger.log(tagName + " - (" + tagValue.length + ") : " + tagHexString);
            } else {
                Logger.log(tagName + " - (0)");
            }
            parseTlv(lenTyp, tlv, offset, data);
        }
    }

    /**
     * 동글 응답값에서 지정된 포맷에 따라 TLV형태로 Parsing
     *
     * @param lenTyp 동글 처리 방식(lenTyp 0x00 or 0x01)
     * @param tlv    Dongle response data
     * @param offset Response Data index
     * @param data   the data
     */
    public static void dumpDongleData(int lenTyp, byte[] tlv, int offset, Map<String, String> data) {
        Logger.log("================================================================");
        Logger.log(" DONGLE DATA : " + ByteUtils.bytesToHexFast(tlv, offset, tlv.length));
        parseTlv(lenTyp, tlv, offset, data);

        String tmp;
        byte[] v;
        tmp = data.get("");
        if (tmp != null) {
            v = ByteUtils.hexToBytes(tmp);
            Logger.logBytes("D3 Data", v);
            parseTlv(lenTyp, v, 0, data);
        }

        tmp = data.get("");
        if (tmp != null) {
            v = ByteUtils.hexToBytes(tmp);
            Logger.logBytes("D4 Data", v);
            parseTlv(lenTyp, v, 0, data);
        }
        Logger.log("================================================================");
    }

    static String[] paddingRows = {"                                ", "00000000000000000000000000000000"};
    static String[] emptyRows = {"", ""};

    static String defaultValue = "3030";
}
