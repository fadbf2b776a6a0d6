/*
 * Static helpers that convert between bytes, hex text, ints and KSC5601-encoded strings. They
 * share no state, and uppercase hex is used throughout.
 */
package com.dranodex.secapps.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Formatter;

public class ByteUtils {

    public static String toHexString(byte b) {  
        // Puts an "x" before two uppercase hex digits. A negative byte prints as its unsigned
        // value, so -1 gives "xFF".
        return String.format("x%02X", b);
    }
    
    /**
     * Encodes value to KSC5601, then walks only the first maxLength bytes. A byte with its high
     * bit set is held until a second one arrives, and the pair is decoded as one character; any
     * other byte is appended as a single char. For "A가", which is three bytes, maxLength 3 gives
     * "A가" and maxLength 2 gives "A", because a lead byte left alone at the cut is dropped. A null
     * value returns "".
     */
    public static String decodeKscString(String value, int maxLength) throws UnsupportedEncodingException {
    	if(value != null) {
    		byte[] ksc5601Bytes = value.getBytes("KSC5601");
        	
        	String result = "";       	
        	byte[] hBytes = new byte[]{0, 0};
        	int pos = 0;
        	for (int i = 0; i < maxLength; i++) {
        		if(i < ksc5601Bytes.length) {
        			if((ksc5601Bytes[i] & 0x80) > 0) {
        				hBytes[pos] = ksc5601Bytes[i];
                		pos++;
                		
                		if(pos > 1) {
                			result += new String(hBytes, "KSC5601");
                			
                			pos = 0;
                			
                			hBytes[0] = 0;
                			hBytes[1] = 0;
                		}                		
            		} else {
                		result += String.valueOf((char)ksc5601Bytes[i]); 
            		}
        		}        		
    		} 
        	
        	return result;
    	} else {
    		return "";
    	}
    }

    /**
     * Joins the bytes as two-digit uppercase hex with no separators, so {0x0A, -1} gives "0AFF". A
     * null array returns "".
     */
    public static String bytesToHex(byte[] bytes) {
        String output = new String();
        if (bytes != null) {
        	Formatter formatter = new Formatter();
        	for (int i = 0; i < bytes.length; i++) {
        		formatter.format("%02X", bytes[i]);
            }
        	
        	output = formatter.toString();
        };
        return output;
    }
    
    public static String bytesToHex(byte[] bytes, int offset, int length) {
        String output = new String();
        if (bytes != null) {
        	// Indices past the end of the array are skipped, so the output can be shorter than 2 *
        	// length characters.
        	for (int i = offset; i < offset + length; i++) {
            	if(bytes.length > i) output += String.format("%02X", bytes[i]);
            }
        };
        return output;
    }
    
    /**
     * Produces four big-endian bytes through an eight-digit hex string, so 258 becomes "00000102"
     * and then {0, 0, 1, 2}. Any exception is swallowed and null is returned.
     */
    public static byte[] intToBytes(int value) {    	
    	String hex = String.format("%08X", value);       	 
    	byte[] result = null;
    	try {
    		result = hexToBytes(hex);
    	} catch(Exception ex) {}

    	return result;
    }
 
    /**
     * Expects an even number of hex digits and reads them two at a time. A non-hex pair throws
     * NumberFormatException, and a null input returns null.
     */
    public static byte[] hexToBytes(String hexString) {
    	if(hexString != null) {
        	byte[] bytes = new byte[hexString.length()/2];  
        	int index = 0;
            for (int i = 0; i < hexString.length(); i+=2){  
                String subStr = hexString.substring(i, i+2);  
                bytes[index] = (byte) Integer.parseInt(subStr, 16);  
                index++;        
            }      
            
        	return bytes;   
        } else {
    		return null;
    	}
    }  
    
    
    /** 
     * 문자열을 HEXA String으로 변환한다.
     * @param str 변환하고자 하는 문자열
     * @return 변환된 문자열
     */
    public static String stringToHex(String str)    
    {    
        // getBytes() uses the platform default charset, so the result depends on the device's
        // encoding.
        byte[] bytes = str.getBytes();    
        StringBuffer sb = new StringBuffer();    
        for(int i = 0; i < bytes.length; i++)    
        {    
            sb.append(String.format("%02X", bytes[i]));    
        }    
        return sb.toString();    
    }     
    
    /**
     * @param bytes 처리하고자 하는 데이터
     * @return 변환된 String
     */
    public static String bytesToHexFast(byte[] bytes) {
    	return bytesToHexFast(bytes, 0, bytes.length);
    }
    
    
    public static String bytesToHexFast(byte[] bytes, int offset, int length) {
    	char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    	
    	// The result is built from only the first pos chars, so any unfilled tail of the buffer is
    	// ignored.
    	char[] hexChars = new char[(length * 2) + 1];
    	
    	int pos = 0;
    	for(int i = offset; i < offset + length; i++) {
    		// The loop stops at the end of the array, so a range running past it yields fewer
    		// digits.
    		if(i >= bytes.length || pos >= hexChars.length) {
    			break;
    		}
    		
    		
    		// >> binds tighter than &, so the byte is shifted first and then masked. For -1, sign
    		// extension gives -1 >> 4 = -1, and & 0xF gives 15, which is 'F'.
    		int v = bytes[i] >> 4 & 0xF;
    		hexChars[pos++] = hexArray[v];
    		
    		v = bytes[i] & 0xF;
    		hexChars[pos++] = hexArray[v];
    	}

    	return new String(hexChars, 0, pos);
    }

    /**
     * Right-aligns length bytes into a zeroed 4-byte buffer and reads it big-endian, so {0x01,
     * 0x02} gives 258 and {0xFF} gives 255 with no sign extension. length must be between 0 and 4.
     */
    public static int bytesToInt(byte[] data, int offset, int length) {
    	byte[] bytes = new byte[4];
    	System.arraycopy(data, offset, bytes, 4 - length, length); 
    			
        return ByteBuffer.wrap(bytes, 0, 4).getInt();
    }
    
    public static String bytesToString(byte[] data, int offset, int length) {
    	if(data != null) {
    		byte[] bytes = new byte[length];
    		int cnt = 0;
    		// Bytes past the end of data are not copied, so those slots stay zero and decode as
    		// NUL characters. The decode uses the platform default charset, and a null array
    		// returns null.
    		for (int i = offset; i < offset + length; i++) {
            	if(i < data.length) {
            		bytes[cnt++] = data[i];
            	}
            }
    	
    		return new String(bytes);
    	} else {
    		return null;
    	}
    }
}
