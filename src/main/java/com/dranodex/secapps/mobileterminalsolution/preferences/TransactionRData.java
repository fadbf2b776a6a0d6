/*
 * Saves the data of one pending transaction, with its original approval details, in the private
 * file "transactionRDataValue". saveRData writes the preferences first. It then reads them back to
 * fill several CommNative data parameters, so the native side sees exactly what was stored.
 * clearRData empties the file and resets those same parameters, so the validity flag reads false
 * again.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;

public class TransactionRData {
	
	/**
	 * Any exception, whether in the hex conversion, the commit or the native calls, is logged and
	 * swallowed; the native parameters may then be left partly set.
	 */
	public static void saveRData(Context context, byte[] rData, int len, String originAppDate, String originAppNo, String originBnsAppNo, String originSvrType) {
		try {
			SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			
			String rawDataHex = ByteUtils.bytesToHex(rData, 1, len+1);
			
			edit.putBoolean("RDataVaild", true);	// R-Data 존재를 나타냄
			edit.putString("RDataSave", rawDataHex); 
			// The stored date is the given string with "20" prepended, and getRDataAppDate returns
			// it with that prefix.
			edit.putString("RDataAppDate", "20"+originAppDate);
			edit.putString("RDataAppNo", originAppNo);
			edit.putString("RDataBnsAppNo", originBnsAppNo);
			edit.putString("RDataSvrType", originSvrType);
			edit.commit();
			
			// Parameter 3005 gets the marker value "98765" here and "00000" in clearRData. The
			// other parameters are read back from the just-committed preferences.
			CommNative.putDataParam(3005, "98765");			
			CommNative.putDataParam(3004, TransactionRData.getRDataSave(context));
			CommNative.putDataParam(3002, TransactionRData.getRDataAppDate(context));
			CommNative.putDataParam(3000, TransactionRData.getRDataAppNo(context));
			CommNative.putDataParam(3001,	TransactionRData.getRDataBnsAppNo(context));
			
		}
		catch(Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * True only between saveRData and clearRData, because clear removes the "RDataVaild" key.
	 */
	public static boolean isRDataValid(Context context) {
		SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
		return pref.getBoolean("RDataVaild", false);
	}
	
	public static String getRDataSave(Context context) { 
		try {
			SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
			return pref.getString("RDataSave", "");
		}
		catch(Exception e) {
			Logger.logException(e);
		}
		// Null is returned only after an exception; a missing key gives "".
		return null;
	}
	
	public static String getRDataAppDate(Context context) {
		SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
		return pref.getString("RDataAppDate", "");
	}
	
	public static String getRDataAppNo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
		return pref.getString("RDataAppNo", "");
	}

	public static String getRDataBnsAppNo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
		return pref.getString("RDataBnsAppNo", "");
	}
	
	/**
	 * Defaults to "VAN" when nothing has been saved.
	 */
	public static String getRDataSvrType(Context context) {
		SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
		return pref.getString("RDataSvrType", "VAN");
	}	
	
	public static void clearRData(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("transactionRDataValue", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.clear();
			edit.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Runs even if clearing the preferences failed, because it sits outside the try block.
		CommNative.putDataParam(3005, "00000");	// R-Data 클리어
		CommNative.putDataParam(3004,	Logger.emptyString());
		CommNative.putDataParam(3002,	Logger.emptyString());
		CommNative.putDataParam(3000,	Logger.emptyString());
		CommNative.putDataParam(3001, Logger.emptyString());
	}
}
