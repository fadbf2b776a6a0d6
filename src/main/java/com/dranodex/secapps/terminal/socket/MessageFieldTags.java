/*
 * Holds the tag strings that key both the field layouts in MessageLayouts and the maps of field
 * values that its parse and build methods read and fill. parseResponse compares layout tags with
 * the FS, STX, ETX and CRC values here to pick out the one-byte and four-byte control entries.
 */
package com.dranodex.secapps.terminal.socket;

public class MessageFieldTags {
    public static String headerTag = "MESSAGEHEADER";
    public static String messageTypeTag = "MESSAGETYPE";
    public static String managementNoTag = "전문관리번호";
    public static String messageClassTag = "전문구분";
    public static String supplementInfoTag = "부가정보";
    public static String stxTag = "STX";
    public static String fsTag = "FS";
    public static String etxTag = "ETX";
    public static String crcTag = "CRC";

    public static String terminalNoTag = "단말기번호";
    public static String fillerTag = "FILLER";

    public static String masterKeyIndexTag = "MASTERKEYINDEX";
    /**
     * Values stored under this tag appear as **** instead of their text in the logs written while
     * parsing or building.
     */
    public static String workingKeyTag = "WORKINGKEY";

    public static String businessNoTag = "사업자번호";
    public static String currentDateTag = "현재일자";
    public static String currentTimeTag = "현재시간";
    public static String transactionSeqTag = "거래고유번호";

    public static String responseCodeTag = "응답코드";
    public static String merchantNameTag = "가맹점명";
    public static String merchantRepNameTag = "가맹점대표자성명";
    public static String phoneNoTag = "전화번호";
    public static String address1Tag = "주소1";
    public static String address2Tag = "주소2";
    public static String responseMessage1Tag = "응답메세지1";
    public static String responseMessage2Tag = "응답메세지2";
}
