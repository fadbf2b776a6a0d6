/*
 * Keeps per-store details for up to ten sub-categories in the private preference file
 * "multicatinfo". Each field is saved under a fixed prefix followed by the sub-category number.
 * The getters for ID, business number, store name, master name, phone and address read that key
 * only for numbers 1 to 10. For any other number they return the single-store value from
 * StorePrefs, so 0 selects the main store. The moved flag lives in its own file, "MultiTranMoved",
 * so clearMultiCat does not reset it.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class MultiCatStore {
	
	/**
	 * Written only by setSubCatIndex; each getter below uses its own index parameter instead.
	 */
	private static int subCatIndex = 0;
	
	/**
	 * Stored in "multicatinfo" beside the per-index fields, so clearMultiCat also turns this back
	 * to the default false; commit writes synchronously.
	 */
	public static void setMultiTransOption(Context context, boolean value)
	{
		SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("MultiTransOption", value);
		edit.commit();		
	}
	
	public static boolean isMultiTransOption(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
		return pref.getBoolean("MultiTransOption", false);
	}
	
	/**
	 * Defaults to false until setMultiTranMoved runs; clearing "multicatinfo" leaves it untouched.
	 */
	public static boolean isMultiTranMoved(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MultiTranMoved", Context.MODE_PRIVATE);
		return pref.getBoolean("moved", false);
	}	
	
	/**
	 * This class can only set the flag to true; it has no way to reset it.
	 */
	public static void setMultiTranMoved(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MultiTranMoved", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("moved", true);
		edit.commit();		
	}		
	
	
	public static void setSubCatIndex(int index)
	{
		subCatIndex = index;
	}
	
	/**
	 * Example: index 3 reads key "SubCatID3" and gives "" when that key is missing, while index 0,
	 * -1 or 11 returns StorePrefs.getTermNo instead.
	 */
	public static String getSubCatId(Context context, int subCatIndex)
	{
		String subCatId = new String();
		String SubCatKey;
		
		if (subCatIndex > 0 && subCatIndex <= 10) {
			// The key is the prefix plus the decimal index with no padding, so 10 gives
			// "SubCatID10".
			SubCatKey = String.format("%s%d", "SubCatID", subCatIndex);
			SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
			subCatId = pref.getString(SubCatKey, "");
		}
		else {
			subCatId = StorePrefs.getTermNo(context);
		}

		
		return subCatId;	
	}
	
	/**
	 * Same range rule as getSubCatId: index 2 reads "SubCompNum2", and an index outside 1 to 10
	 * falls back to StorePrefs.getBusinessNo.
	 */
	public static String getSubCompNum(Context context, int subCatIndex)
	{
		String subCompNum = new String();
		String SubCompNumKey;
		
		if (subCatIndex > 0 && subCatIndex <= 10) {
			SubCompNumKey = String.format("%s%d", "SubCompNum", subCatIndex);
			SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
			subCompNum = pref.getString(SubCompNumKey, "");
		}
		else {
			subCompNum = StorePrefs.getBusinessNo(context);
		}

		
		return subCompNum;	
	}	
	
	public static String getStoreName(Context context, int subCatIndex)
	{
		String StoreName = new String();
		String KeyValue;
		
		if (subCatIndex > 0 && subCatIndex <= 10) {
			KeyValue = String.format("%s%d", "StoreName", subCatIndex);
			SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
			StoreName = pref.getString(KeyValue, "");
		}
		else {
			StoreName = StorePrefs.getStoreName(context);
		}

		
		return StoreName;	
	}	
	
	public static String getMasterName(Context context, int subCatIndex)
	{
		String MasterName = new String();
		String KeyValue;
		
		if (subCatIndex > 0 && subCatIndex <= 10) {
			KeyValue = String.format("%s%d", "MasterName", subCatIndex);
			SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
			MasterName = pref.getString(KeyValue, "");
		}
		else {
			MasterName = StorePrefs.getMasterName(context);
		}

		
		return MasterName;	
	}		
	
	public static String getTelNo(Context context, int subCatIndex)
	{
		String TelNoName = new String();
		String KeyValue;
		
		if (subCatIndex > 0 && subCatIndex <= 10) {
			KeyValue = String.format("%s%d", "TelNo", subCatIndex);
			SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
			TelNoName = pref.getString(KeyValue, "");
		}
		else {
			TelNoName = StorePrefs.getTelNo(context);
		}

		
		return TelNoName;	
	}		
	
	public static String getAddress(Context context, int subCatIndex)
	{
		String Address = new String();
		String KeyValue;
		
		if (subCatIndex > 0 && subCatIndex <= 10) {
			KeyValue = String.format("%s%d", "Address", subCatIndex);
			SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
			Address = pref.getString(KeyValue, "");
		}
		else {
			Address = StorePrefs.getAddress(context);
		}

		
		return Address;	
	}		
	
	/**
	 * Unlike the other getters there is no range check or fallback: index 0 reads "SubAddress0",
	 * and any missing key returns "".
	 */
	public static String getSubAddress(Context context, int subCatIndex)
	{
		String SubAddress;
		String KeyValue;
		   
		KeyValue = String.format("%s%d", "SubAddress", subCatIndex);
		
		SharedPreferences pref = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
		SubAddress = pref.getString(KeyValue, "");
		
		return SubAddress;	
	}			
	
    /**
     * Removes every key in "multicatinfo", including MultiTransOption, but not the flag in
     * "MultiTranMoved".
     */
    public static void clearMultiCat(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("multicatinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
	}  	
    
}
