package com.dranodex.secapps.terminal;

/**
 * 패킷 코드별 길이값 정의
 */
public class PacketCodes {

	/**
	 * 코드에 해당하는 길이값 반환 (해당 없으면 0)
	 */
	public static int lengthForCode(int code){
		// For example, code 0xB1 (177) gives 100, 0x02 gives 4, and 0x42 gives 0.
		int len = 0;
		switch(code){
		case 16:	//0x10
		case 17:	//0x11
		case 96:	//0x60
		case 100:	//0x64
			len = 1;
			break;
		case 1:		//0x01
		case 2:		//0x02
			len = 4;
			break;
		case 176:	//0xB0
		case 177:	//0xB1
		case 178:	//0xB2
			len = 100;
			break;
		default:
			len = 0;
			break;
		}
		return len;
	}
	
	
	/**
	 * 해당 코드 포함유무 check
	 */
	public static boolean isSpecialCode(int code){
		return( code==0x01 || code==0x10 
				|| code==0x42 || code==0x60 || code==0xCA) ? true : false;
	}
}
