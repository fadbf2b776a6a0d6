/*
 * Reads store details from the private "MobileTerminalStoreInfo" preferences file, and each getter
 * returns a fixed default when its key is absent. The only write here is clearStore, which empties
 * the file so every getter falls back to its default.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class StorePrefs {
	
	public static void clearStore(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		Editor e = sp.edit();
		e.clear();
		e.commit();
	}
	
	public static String getStoreName(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		// Name, business number, master name, phone and address are trimmed, and a missing key
		// gives "".
		return sp.getString("StoreName", "").trim();
	}
	
	public static String getBusinessNo(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		return sp.getString("BusinessNo", "").trim();
	}
	
	public static String getMasterName(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		return sp.getString("MasterName", "").trim();
	}
	
	public static String getTelNo(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		return sp.getString("TelNo", "").trim();
	}
	
	public static String getAddress(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		return sp.getString("Address", "").trim();
	}
	
	public static String getTermNo(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		// Terminal and serial numbers are returned untrimmed, spaces included.
		return sp.getString("TermNo", "");
	}
	
	public static String getSerialNo(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		return sp.getString("SerialNo", "");
	}

	/**
	 * A stored value with a space anywhere in it, even a trailing one, is replaced whole by the
	 * same literal used when the key is absent; it is not trimmed.
	 */
	public static String getWorkingKey(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		String returnValue =  sp.getString("workingKey", "ABCDEF1234567890");
		if(true == returnValue.contains(" "))
			returnValue =  "ABCDEF1234567890";

		return returnValue;

	}

	/**
	 * Same rule as getWorkingKey, with "00" as the fallback.
	 */
	public static String getMasterKeyIndex(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences("MobileTerminalStoreInfo", 0);
		String returnValue =  sp.getString("masterKeyIndex", "00");
		if(true == returnValue.contains(" "))
			returnValue =  "00";
		return returnValue;

	}
	
}
