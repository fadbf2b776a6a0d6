/*
 * Describes six message formats as ordered field lists and uses them to split a received byte
 * array into named fields and to encode a map of named values into a byte buffer. findLayout picks
 * a list from the message type and class, and parseResponse and buildMessage then walk it in
 * order, so list order is wire order. Fields are separated by 0x1C bytes; when isResp is false the
 * output also gets a four-digit length prefix and a trailing CR, while the 0940 and 0950 lists
 * carry STX, ETX and CRC entries, and the CRC entry also fills the size field behind STX. A shared
 * instance is made lazily by getInstance.
 */
package com.dranodex.secapps.terminal.socket;

import com.dranodex.secapps.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MessageLayouts {  
    /**
     * Tag passed to every ByteUtil.log call in this class.
     */
    private static String logTag = "com.dranodex.secapps.terminal.a.b";
    
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static MessageLayouts s_instance = null;
    
    /**
     * Each layout is an ordered list of field specs; both parseResponse and buildMessage walk it
     * from first to last, so an entry's position in the list is its position in the message.
     */
    ArrayList<FieldSpec> layout0210;
    ArrayList<FieldSpec> layout0200;
    
    /**
     * Unlike the other lists, this one is created where it is declared; the constructor only fills
     * it.
     */
    ArrayList<FieldSpec> layout0240 = new ArrayList<FieldSpec>();
    ArrayList<FieldSpec> layout0250;
    ArrayList<FieldSpec> layout0940;
    ArrayList<FieldSpec> layout0950;
    
    // Returns the index of the first target byte in [begin, end), or end when absent
    public static int indexOfByte(byte[] data, int begin, int end, byte target) {
        // Callers subtract their start position from the result, so a missing delimiter gives a
        // field that runs to the end of the data.
        for (int i = begin; i < end; i++) {
            if (target == data[i]) {
                return i;
            }
        }
        
        return end;
    }
    
    /**
     * Builds the shared instance on first use; the constructor is public as well, so separate
     * instances with their own lists can also be made.
     */
    public static MessageLayouts getInstance() {
        if(null == s_instance) {
            s_instance = new MessageLayouts();
        }
        
        return s_instance;
    }
    
    /**
     * In each spec the second argument is a type and the third a value: for type F the value is
     * the literal content and its length is the width, for other types the value is a width in
     * characters, and a leading V turns that width into a maximum.
     */
    public MessageLayouts(){
        this.layout0240.add(new FieldSpec(MessageFieldTags.headerTag, "F", "POS"));
        this.layout0240.add(new FieldSpec(MessageFieldTags.messageTypeTag, "F", "0240"));
        this.layout0240.add(new FieldSpec(MessageFieldTags.managementNoTag, "N", "12"));
        // findLayout only returns this list for class 90, so the map entry that selects it also
        // fits this fixed field's two-character width.
        this.layout0240.add(new FieldSpec(MessageFieldTags.messageClassTag, "F", "90"));        
        // N000 fixes a four-character width when building; when parsing, the width comes from the
        // next 0x1C instead, because an FS entry follows.
        this.layout0240.add(new FieldSpec(MessageFieldTags.supplementInfoTag, "F", "N000"));
        // Separator entries carry null type and value here; both methods recognise them by tag
        // alone, writing or skipping one 0x1C byte.
        this.layout0240.add(new FieldSpec(MessageFieldTags.fsTag, null, null));

        this.layout0240.add(new FieldSpec(MessageFieldTags.terminalNoTag, "N", "10"));
        this.layout0240.add(new FieldSpec(MessageFieldTags.fsTag, null, null));        
        // FILLER is the last entry, so parseResponse reads it up to the first CR byte (0x0D) or
        // the end of data; when building, a missing value for this V field writes nothing.
        this.layout0240.add(new FieldSpec(MessageFieldTags.fillerTag, "N", "V512"));
        
        
        this.layout0250 = new ArrayList<FieldSpec>();
        this.layout0250.add(new FieldSpec(MessageFieldTags.headerTag, "F", "POS"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.messageTypeTag, "F", "0250"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.managementNoTag, "N", "12"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.messageClassTag, "F", "90"));        
        this.layout0250.add(new FieldSpec(MessageFieldTags.supplementInfoTag, "F", "N000"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.fsTag, null, null));

        this.layout0250.add(new FieldSpec(MessageFieldTags.terminalNoTag, "N", "10"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0250.add(new FieldSpec(MessageFieldTags.masterKeyIndexTag, "N", "2"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        // Working key values are masked as **** in the logs of both methods.
        this.layout0250.add(new FieldSpec(MessageFieldTags.workingKeyTag, "N", "16"));
        this.layout0250.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0250.add(new FieldSpec(MessageFieldTags.fillerTag, "N", "V512"));
        
        
        
        this.layout0200 = new ArrayList<FieldSpec>();
        this.layout0200.add(new FieldSpec(MessageFieldTags.headerTag, "F", "POS"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.messageTypeTag, "F", "0200"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.managementNoTag, "N", "12"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.messageClassTag, "F", "90"));        
        this.layout0200.add(new FieldSpec(MessageFieldTags.supplementInfoTag, "F", "N000"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.fsTag, null, null));

        this.layout0200.add(new FieldSpec(MessageFieldTags.terminalNoTag, "N", "10"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0200.add(new FieldSpec(MessageFieldTags.businessNoTag, "N", "10"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0200.add(new FieldSpec(MessageFieldTags.currentDateTag, "N", "8"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0200.add(new FieldSpec(MessageFieldTags.currentTimeTag, "N", "6"));
        this.layout0200.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        // This filler is a fixed 20 characters rather than V512 as in 0240 and 0250, so
        // buildMessage returns -100 unless the map holds exactly 20 characters under FILLER.
        this.layout0200.add(new FieldSpec(MessageFieldTags.fillerTag, "N", "20"));
        
        
        this.layout0210 = new ArrayList<FieldSpec>();
        this.layout0210.add(new FieldSpec(MessageFieldTags.headerTag, "F", "POS"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.messageTypeTag, "F", "0210"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.managementNoTag, "N", "12"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.messageClassTag, "F", "90"));        
        this.layout0210.add(new FieldSpec(MessageFieldTags.supplementInfoTag, "F", "N000"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));

        this.layout0210.add(new FieldSpec(MessageFieldTags.terminalNoTag, "N", "10"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.businessNoTag, "N", "10"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.transactionSeqTag, "N", "12"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.responseCodeTag, "N", "2"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        // V40 means buildMessage accepts up to 40 characters or no value at all; parseResponse
        // reads up to the next 0x1C.
        this.layout0210.add(new FieldSpec(MessageFieldTags.merchantNameTag, "N", "V40"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.merchantRepNameTag, "N", "V30"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.phoneNoTag, "N", "V16"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.address1Tag, "N", "V120"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.address2Tag, "N", "V50"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        // Exactly 30 characters are required when building and a missing value is an error (-100);
        // parsing still takes whatever lies before the next 0x1C.
        this.layout0210.add(new FieldSpec(MessageFieldTags.responseMessage1Tag, "N", "30"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.responseMessage2Tag, "N", "30"));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fsTag, null, null));
        this.layout0210.add(new FieldSpec(MessageFieldTags.fillerTag, "N", "20"));
        
        
        
        
        
        // These lists use literal tags rather than MessageFieldTags, and their separators carry
        // type F with value 1; since both methods test FS, STX, ETX and CRC by tag first, those
        // type and value strings are never read.
        this.layout0940 = new ArrayList<FieldSpec>();
        this.layout0940.add(new FieldSpec("STX", "S", "1"));
        // The placeholder 0000 is written first as a fixed four-byte field and later overwritten
        // at offsets 1 to 4 by the total size when CRC is reached; that offset fits only when STX
        // sits at offset 0, which happens with isResp true.
        this.layout0940.add(new FieldSpec("전문SIZE", "F", "0000"));
        this.layout0940.add(new FieldSpec("MESSAGETYPE", "N", "4"));        
        // With isResp true, buildMessage reads the message class under this tag, so the map must
        // hold 91 here for findLayout to return this list.
        this.layout0940.add(new FieldSpec("거래구분코드", "S", "2"));        
        this.layout0940.add(new FieldSpec("부가정보코드", "S", "2"));        
        this.layout0940.add(new FieldSpec("단말기TYPE", "S", "2"));

        this.layout0940.add(new FieldSpec("FS", "F", "1"));        
        this.layout0940.add(new FieldSpec("단말기일련번호", "S", "10"));
        
        this.layout0940.add(new FieldSpec("FS", "F", "1"));        
        // With no map value this fixed field writes 0001; a supplied value must also be exactly
        // four characters.
        this.layout0940.add(new FieldSpec("전문추적번호", "F", "0001"));
        
        this.layout0940.add(new FieldSpec("FS", "F", "1"));
        this.layout0940.add(new FieldSpec("단말기버전", "S", "V15"));
        
        this.layout0940.add(new FieldSpec("FS", "F", "1"));
        // Type F, so the width is the literal's length, three, not the number ten.
        this.layout0940.add(new FieldSpec("지역DDD번호", "F", "010"));

        this.layout0940.add(new FieldSpec("FS", "F", "1"));
        // Type N, so the build width is Integer.parseInt("010") = 10; when parsing, the ETX that
        // follows makes the field run to the next 0x03 byte instead.
        this.layout0940.add(new FieldSpec("사업자번호", "N", "010"));

        this.layout0940.add(new FieldSpec("ETX", "F", "1"));
        // parseResponse skips four bytes here; buildMessage writes the size field and the checksum
        // at this point.
        this.layout0940.add(new FieldSpec("CRC", "F", "4"));
        
        
        
        
        this.layout0950 = new ArrayList<FieldSpec>();
        this.layout0950.add(new FieldSpec("STX", "S", "1"));
        this.layout0950.add(new FieldSpec("전문SIZE", "F", "0000"));
        this.layout0950.add(new FieldSpec("MESSAGETYPE", "N", "4"));        
        this.layout0950.add(new FieldSpec("거래구분코드", "S", "2"));        
        this.layout0950.add(new FieldSpec("부가정보코드", "S", "2"));        
        this.layout0950.add(new FieldSpec("단말기TYPE", "S", "2"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));        
        this.layout0950.add(new FieldSpec("단말기일련번호", "S", "10"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));        
        // Here this field is N 4, so unlike in 0940 it has no default and must be supplied when
        // building.
        this.layout0950.add(new FieldSpec("전문추적번호", "N", "4"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("거래고유번호", "N", "12"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("거래일시", "N", "15"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("응답코드", "S", "2"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("단말기번호", "S", "10"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("사업자번호", "N", "10"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("가맹점명", "S", "V30"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("대표자명", "S", "V16"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("가맹점전화", "S", "V16"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("가맹점주소", "S", "V50"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("정산방식", "S", "3"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("MASTERKEYINDEX", "N", "2"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("WORKINGKEY", "S", "16"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("서비스접속정보", "S", "V303"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("대표가맹점정보", "S", "V122"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("화면메시지", "S", "V200"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("출력제어코드", "S", "1"));

        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        this.layout0950.add(new FieldSpec("전표타이틀", "S", "V32"));
        
        this.layout0950.add(new FieldSpec("FS", "F", "1"));
        // The last data field before ETX: parseResponse ends it at the first 0x03 byte, and
        // buildMessage accepts up to 500 characters or none.
        this.layout0950.add(new FieldSpec("출력메시지", "S", "V500"));

        this.layout0950.add(new FieldSpec("ETX", "S", "1"));
        this.layout0950.add(new FieldSpec("CRC", "F", "4"));
    }
    
    /**
     * Matches both strings exactly: 0200, 0210, 0240 and 0250 need class 90, and 0940 and 0950
     * need 91. Any other pair, including a known type with the other class, gives null, which
     * buildMessage turns into -6.
     */
    private ArrayList<FieldSpec> findLayout(String messageType,String messageClass) {
        if ( 0 == messageType.compareTo("0200")){
            if (0 == messageClass.compareTo("90")){
                return this.layout0200;
            }
        }else if (0 == messageType.compareTo("0210")){
            if (0 == messageClass.compareTo("90")){
                return this.layout0210;
            }
        }else if (0 == messageType.compareTo("0240")){
            if (0 == messageClass.compareTo("90")){
                return this.layout0240;
            }
        }else if (0 == messageType.compareTo("0250")){
            if (0 == messageClass.compareTo("90")){
                return this.layout0250;
            }
        }else if (0 == messageType.compareTo("0940")){
            if (0 == messageClass.compareTo("91")){
                return this.layout0940;
            }
        }else if (0 == messageType.compareTo("0950")){
            if (0 == messageClass.compareTo("91")){
                return this.layout0950;
            }
        }
        
        return null;
    }
    
    /**
     * Splits bytes into the fields of the chosen layout and stores each non-empty decoded field in
     * parsedMessage under its tag; separator, STX, ETX and CRC bytes are skipped and not stored.
     * bytes must begin with the layout's first field. Reading stops once the data runs out, so a
     * short message yields a partial map, and the method returns 1 whenever it does not throw.
     */
    public int parseResponse(String messageType, String messageClass, byte[] bytes, LinkedHashMap<String, String> parsedMessage) {
        ArrayList<FieldSpec> messageLayout = this.findLayout(messageType, messageClass);
        
        int curPos = 0;
        
        for (int i=0; i < messageLayout.size(); i++){
            // Once every byte is consumed, the remaining fields are left out of the map.
            if (curPos >= bytes.length){
                break;
            }
        
            FieldSpec currentSpec = messageLayout.get(i);
            
            ByteUtil.log(logTag,  "OUT FIELD - "+ currentSpec.tag);
            
            int fieldLen = 0;
            // Separator and frame bytes are skipped by position; their contents are not checked.
            if (( 0 == currentSpec.tag.compareTo(MessageFieldTags.fsTag) ) || ( 0 == currentSpec.tag.compareTo(MessageFieldTags.stxTag) ) ||  ( 0 == currentSpec.tag.compareTo(MessageFieldTags.etxTag) )){
                fieldLen = 1;
                curPos += fieldLen;
                continue;
            } else if ( 0 == currentSpec.tag.compareTo(MessageFieldTags.crcTag) ){
                fieldLen = 4;
                curPos += fieldLen;
                continue;
            } else {
                // A field's length depends on what follows it: up to the next 0x1C if FS follows,
                // up to the next 0x03 if ETX follows, else the spec's fixed width. In layout 0210,
                // MESSAGETYPE is followed by another field and takes the four bytes of 0210, while
                // the supplement info, followed by FS, takes every byte up to the next 0x1C.
                if( (i+1) != messageLayout.size() ) {
                    FieldSpec nextSpec = messageLayout.get(i+1);
                    
                    if ( 0 == nextSpec.tag.compareTo(MessageFieldTags.fsTag) ) {
                        int i_tmp = indexOfByte(bytes, curPos, bytes.length, (byte)0x1C);
                        fieldLen = i_tmp - curPos;
                    } else if( 0 == nextSpec.tag.compareTo(MessageFieldTags.etxTag) ) {
                        int i_tmp = indexOfByte(bytes, curPos, bytes.length, (byte)0x03);
                        fieldLen = i_tmp - curPos;
                    } else {
                        // The V prefix is not handled on this path, so a V field must be followed
                        // by FS or ETX or be the last entry, as in all six layouts.
                        if ( 'F' == currentSpec.type.toCharArray()[0] ) {
                            fieldLen = currentSpec.value.length();
                        } else {
                            fieldLen = Integer.parseInt(currentSpec.value);
                        }
                        // A fixed-width field cut short by the end of input is left out, like
                        // the fields after it.
                        if (fieldLen > bytes.length - curPos) {
                            break;
                        }
                    }
                }else{
                    // For the last entry a FILLER stops at the first CR (0x0D), matching the CR
                    // buildMessage appends to requests; any other last field takes all remaining
                    // bytes.
                    if ( 0 == currentSpec.tag.compareTo(MessageFieldTags.fillerTag) ) {
                        int i_tmp = indexOfByte(bytes, curPos, bytes.length, (byte)0x0D);
                        fieldLen = i_tmp - curPos;
                    } else {
                        fieldLen = bytes.length - curPos;
                    }
                }
                
                // A zero-length field, such as two adjacent separators, is logged but not stored,
                // so the map has no key for it.
                if(0 == fieldLen) {
                    ByteUtil.log(logTag,  "OUT DATA - [DATA LENGTH ZERO]"); 
                } else {
                    String fieldData;
                    try{
                        // Positions and widths here are in bytes, and each span is decoded as
                        // KSC5601.
                        fieldData = new String(bytes, curPos, fieldLen, "KSC5601");
                    }catch(UnsupportedEncodingException e){
                        // If the encoding is unavailable the field is logged as NULL and not
                        // stored, but its bytes are still skipped.
                        fieldData = null;
                    }
                    if(null != fieldData) {   
                        parsedMessage.put(currentSpec.tag, fieldData);
                        ByteUtil.log(logTag,  "OUT DATA - [" + (MessageFieldTags.workingKeyTag.equals(currentSpec.tag) ? "****" : fieldData) + "]");
                    } else {
                        ByteUtil.log(logTag,  "OUT DATA - [NULL]");
                    }
                    curPos = curPos + fieldLen;
                }
            }
        }
        
        return 1;
    }
    
    /**
     * Encodes fieldMap with the layout named by the map's type and class and returns the number of
     * bytes written, or -6 for an absent or unknown type, -100 for a missing or wrongly sized
     * field, or -502 if the encoding is unavailable. outBytes must be long enough for the whole
     * message, because positions are not checked against its length. isResp chooses the key for
     * the class and whether the length prefix and trailing CR are added.
     */
    public int buildMessage(LinkedHashMap<String, String> fieldMap, byte[] outBytes, boolean isResp) {
        String messageType;
        String messageClass;
        // Both branches read the type from the same key, MESSAGETYPE; only the class key differs
        // between the two modes.
        if(!isResp) {
            messageType = fieldMap.get(MessageFieldTags.messageTypeTag);
            messageClass = fieldMap.get(MessageFieldTags.messageClassTag);
        } else {
            messageType = fieldMap.get("MESSAGETYPE");
            messageClass = fieldMap.get("거래구분코드");
        }
        
        if ((messageType != null) && (messageClass != null)){
            String fieldData;
            byte[] fieldBytes;
            int currentPos;
        
            ArrayList<FieldSpec> messageLayout;
            messageLayout = this.findLayout(messageType, messageClass);

            if ( messageLayout == null ) {
                // unknown message type
                return -6;
            }
    
            // Clearing first means every byte after the returned length is zero.
            Arrays.fill(outBytes, (byte)0);
            // 전문 길이 자리를 ASCII '0'으로 초기화
            Arrays.fill(outBytes, 0, 4, (byte)('0'));
            
            // Requests keep the first four bytes for the length prefix; responses start at 0,
            // where the layout's STX goes.
            if (!isResp) {
                currentPos = 4;
            } else {
                currentPos = 0;
            }
            
            // retCode stays 1 unless a field fails; a break then leaves outBytes partly written
            // and the error code is returned.
            int retCode = 1;
            for (int i=0; i < messageLayout.size(); i++){
                FieldSpec currentSpec = messageLayout.get(i);
                fieldData = fieldMap.get(currentSpec.tag);
                
                ByteUtil.log(logTag, "INPUT DATA - "+ currentSpec.tag + " : [" + (fieldData == null?"NULL":(MessageFieldTags.workingKeyTag.equals(currentSpec.tag) ? "****" : fieldData)) +"]");
                
                char[] cTypes = null;
                char[] cValues = null;
                if (currentSpec.type != null)
                    cTypes = currentSpec.type.toCharArray();
                if (currentSpec.value != null)
                    cValues = currentSpec.value.toCharArray();
                
                if ( 0 == currentSpec.tag.compareTo("FS") ){
                    outBytes[currentPos++] = 0x1C;
                } else if ( 0 == currentSpec.tag.compareTo("STX") ){
                    outBytes[currentPos++] = 0x02;
                } else if ( 0 == currentSpec.tag.compareTo("ETX") ){
                    outBytes[currentPos++] = 0x03;
                } else if ( 0 == currentSpec.tag.compareTo("CRC") ){
                    // total size goes right after STX, then the CRC of everything before it
                    String outputData = String.format(Locale.KOREAN, "%04d", (currentPos + 4));
                    try {
                        fieldBytes = outputData.getBytes("euc-kr");
                    } catch (UnsupportedEncodingException e) {
                        return -502;
                    }                    
                    // The size lands at offsets 1 to 4, right after STX; currentPos + 4 counts the
                    // CRC digits still to come, so 60 bytes written so far gives 0064.
                    System.arraycopy(fieldBytes, 0, outBytes, 1, 4);

                    // calculateCrc receives the buffer and currentPos, the count of bytes written
                    // so far, after the size field is already in place.
                    outputData = String.format("%04d", ByteUtil.calculateCrc(outBytes, currentPos));

                    System.arraycopy(outputData.getBytes(), 0, outBytes, currentPos, 4);

                    currentPos += 4;
                } else {
                    if (fieldData != null) {
                    
                        int fieldSpecLen = 0;
                        // A leading V sets a maximum character count, so V40 accepts 0 to 40
                        // characters.
                        if ('V' == cValues[0]) {
                            fieldSpecLen = Integer.parseInt(currentSpec.value.substring(1));
                            if (fieldData.length() > fieldSpecLen) {
                                retCode = -100;
                                break;
                            }
                        } else {
                            // Otherwise the width must match exactly: the literal's length for
                            // type F (POS gives 3) or the parsed number for other types (12 gives
                            // 12).
                            if ('F' != cTypes[0]) {
                                fieldSpecLen = Integer.parseInt(currentSpec.value);
                            } else {
                                fieldSpecLen = currentSpec.value.length();        
                            }
                            
                            if (fieldData.length() != fieldSpecLen) {
                                retCode = -100;
                                break;
                            }
                        }
                        
                        try{
                            // The lengths above are counted in characters, but the bytes written
                            // are those of the euc-kr encoding, so a non-ASCII character moves
                            // currentPos by more than one.
                            fieldBytes = fieldData.getBytes("euc-kr");    
                        }catch(UnsupportedEncodingException e){
                            return -502;
                        }
                        
                        System.arraycopy(fieldBytes, 0, outBytes, currentPos, fieldBytes.length);
                        currentPos += fieldBytes.length;
                    }
                    else if ( 'F' == cTypes[0] ) {
                        // use fix value
                        try {
                            // With no map value a type F field writes its literal, such as POS or
                            // 0000.
                            ByteUtil.log(logTag, "USE FIX VALUE : ["+ currentSpec.value +"]");
                            fieldBytes = currentSpec.value.getBytes("euc-kr");
                        } catch (UnsupportedEncodingException e) {
                            return -502;
                        }
                        
                        // The copy length is the literal's character count, which equals its byte
                        // count for the ASCII literals in these layouts.
                        System.arraycopy(fieldBytes, 0, outBytes, currentPos, currentSpec.value.length());
                        currentPos += currentSpec.value.length();
                    }
                    else if ( 'V' != cValues[0] ) {
                        // a missing variable-length field is skipped; any other missing field is an error
                        retCode = -100;
                        break;
                    } 
                }
            }
            
            if(1 != retCode) {
                return retCode;
            }
            
            // 길이 필드를 제외한 전체 길이, 끝의 CR 포함
            if (!isResp) {
                // For a 0200 request the fields take 84 bytes and end at currentPos 88, so the
                // prefix is 88 - 4 + 1 = 85, written as 0085, and the CR brings the returned
                // length to 89.
                String outputData = String.format(Locale.KOREAN, "%04d", (currentPos - 4 + 1));
                try {
                    fieldBytes = outputData.getBytes("euc-kr");
                } catch (UnsupportedEncodingException e) {
                    return -502;
                }
                
                System.arraycopy(fieldBytes, 0, outBytes, 0, 4);
                
                // This CR is the byte parseResponse uses to end a trailing FILLER.
                outBytes[currentPos++] = (byte)0x0D;
            }
            // Responses return the length including the CRC digits; requests include the prefix
            // and the CR.
            return currentPos;
        } else {
            // unknown message type
            return -6;
        }
    }
}
