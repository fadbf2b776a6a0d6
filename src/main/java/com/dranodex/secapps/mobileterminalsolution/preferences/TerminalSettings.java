/*
 * Reads and writes terminal options in the private preference file "MobileTerminalShared", one key
 * per option. Every call opens the file by name, and every setter commits synchronously. Each
 * default is applied only when its key is missing, and several of them are true. clearSettings
 * therefore puts every option back to its default. The two rates are stored as strings and parsed
 * to int on each read. getBounsItemInfo alone reads a different file.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class TerminalSettings {
	
	/**
	 * Defaults to true, so surtax is on until it is switched off.
	 */
	public static boolean isSurtax(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("surtax", true);
	}
	
	public static void setSurtax(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("surtax", value);
		edit.commit();		
	}
	
    /**
     * Parsed on every read: unset gives "10" and so 10, while a stored "" or "abc" makes parseInt
     * throw NumberFormatException.
     */
    public static int getSurtaxRate(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return Integer.parseInt(pref.getString("surtaxRate", "10"));
	}
	
	/**
	 * Takes text rather than an int, so the value must parse as an integer for getSurtaxRate to
	 * work.
	 */
	public static void setSurtaxRate(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putString("surtaxRate", value);
		edit.commit();		
	}		

	
	/**
	 * Defaults to false; separate from the on/off flag read by isSurtax.
	 */
	public static boolean isSurtaxDirect(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("surtaxDirect", false);
	}		
	
	public static void setSurtaxDirect(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("surtaxDirect", value);
		edit.commit();		
	}	
	
	
	/**
	 * Defaults to false, unlike isSurtax, which defaults to true.
	 */
	public static boolean isService(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("service", false);
	}		
	
	public static void setService(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("service", value);
		edit.commit();		
	}		
	

	/**
	 * Defaults to false; it is stored under its own key, apart from "inclusion" below.
	 */
	public static boolean isServiceInclusion(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("serviceInclusion", false);
	}
	

	public static void setServiceInclusion(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("serviceInclusion", value);
		edit.commit();		
	}		
	
	
	public static boolean isServiceDirect(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("serviceDirect", false);
	}	
	

	public static void setServiceDirect(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("serviceDirect", value);
		edit.commit();		
	}		



	/**
	 * Same string-to-int rule as getSurtaxRate: unset gives 10, and a non-numeric stored value
	 * throws.
	 */
	public static int getServiceRate(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return Integer.parseInt(pref.getString("serviceRate", "10"));
	}

	/**
	 * Accepts any string; only the getter parses it.
	 */
	public static void setServiceRate(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putString("serviceRate", value);
		edit.commit();		
	}
		
	

	/**
	 * Defaults to false; its reader type is stored separately under "usingMSRType".
	 */
	public static boolean isUsingMSR(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("usingMSR", false);
	}
	
	public static void setUsingMSR(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("usingMSR", value);
		edit.commit();		
	}
		

	public static boolean isPrinterUse(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("printerUse", false);
	}

	public static void setPrinterUse(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("printerUse", value);
		edit.commit();		
	}

	/**
	 * The key is "pinPadUse", not a name that matches the method; missing means enabled.
	 */
	public static boolean isPinPadEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("pinPadUse", true);
	}

	public static void setPinPadEnabled(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("pinPadUse", value);
		edit.commit();		
	}	
	

	
	
	/**
	 * The key is "merchantReceiptAutoSave"; missing means true.
	 */
	public static boolean isAutoSaveReceipt(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("merchantReceiptAutoSave", true);
	}

	public static void setAutoSaveReceipt(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("merchantReceiptAutoSave", value);
		edit.commit();		
	}
		
	public static boolean isCashReceiptSave(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("cashReceiptSave", false);
	}

	public static void setCashReceiptSave(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("cashReceiptSave", value);
		edit.commit();		
	}			
	

	
	/**
	 * Defaults to true, so the date and time are printed unless turned off.
	 */
	public static boolean isReceiptDateTimePrint(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("receiptDateTimePrint", true);
	}

	public static void setReceiptDateTimePrint(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("receiptDateTimePrint", value);
		edit.commit();		
	}		

	/**
	 * Defaults to true.
	 */
	public static boolean isPayonUse(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("payonUse", true);
	}

	public static void setPayonUse(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("payonUse", value);
		edit.commit();		
	}

	/**
	 * This class has no setter for "mobilePayUse", so the value here is false unless the key is
	 * present in the file.
	 */
	public static boolean isMobilePayUse(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("mobilePayUse", false);
	}

	/**
	 * No setter in this class; defaults to false.
	 */
	public static boolean isExpiryInput(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("expiryInput", false);
	}
	

	public static boolean isDonglePairAuth(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("donglePairAuth", false);
	}

	public static void setDonglePairAuth(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("donglePairAuth", value);
		edit.commit();		
	}	
	
	/**
	 * Stored as an int despite the name; the default is 100 when unset.
	 */
	public static int getServicePrtName(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getInt("servicePrtName", 100);
	}
	
	public static void setServicePrtName(Context context, int value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putInt("servicePrtName", value);
		edit.commit();		
	}	
	


	public static boolean isKeyinCredit(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("keyinCredit", false);
	}
	
	public static void setKeyinCredit(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("keyinCredit", value);
		edit.commit();		
	}		


	/**
	 * Stored as an int; the default is 13 when unset.
	 */
	public static int getUsingMSRType(Context context) {
	    SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
	    return pref.getInt("usingMSRType", 13);
	}

    /**
     * The value is saved as given; nothing here checks its range.
     */
    public static void setUsingMSRType(Context context, int value)
    {
        SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("usingMSRType", value);
        edit.commit();        
    }	
    
    
    /**
     * Removes every key in "MobileTerminalShared", so each getter falls back to its coded default,
     * such as true for surtax and 10 for the rates.
     */
    public static void clearSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
	}  

	/**
	 * Defaults to true.
	 */
	public static boolean isCashReceiveUse(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("cashReceiveUse", true);
	}

	public static void setCashReceiveUse(Context context, boolean value)
	{
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("cashReceiveUse", value);
		edit.commit();		
	}	
	
	/**
	 * Defaults to false; "installment_under" below is a separate key.
	 */
	public static boolean isInstallment(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("installment", false);
	}
	
	public static void setInstallment(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("installment", value);
		edit.commit();		
	}
	
	/**
	 * Defaults to true.
	 */
	public static boolean isInclusion(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("inclusion", true);
	}
	
	public static void setInclusion(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("inclusion", value);
		edit.commit();		
	}
	
	/**
	 * The key uses an underscore, "installment_under", which a caller writing it by hand must
	 * match.
	 */
	public static boolean isInstallmentUnder(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("installment_under", false);
	}
	
	public static void setInstallmentUnder(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("installment_under", value);
		edit.commit();		
	}
	
	public static void setNoCVMOption(Context context, boolean value)
	{
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit(); 
		edit.putBoolean("noCVMOption", value);
		edit.commit();				
	}
	
	/**
	 * Defaults to true.
	 */
	public static boolean isNoCVMOption(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		return pref.getBoolean("noCVMOption", true);
	}
	
	/**
	 * Read as a long; the default is 50000 when unset. The class has no setter for it.
	 */
	public static long getNoCVMAmount(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MobileTerminalShared", Context.MODE_PRIVATE);
		long nocvm_amount = 50000;
		return pref.getLong("noCVMAmount", nocvm_amount);
	}	
	
	/**
	 * Reads any key from the separate file "BounsItemInfo", which clearSettings does not touch. A
	 * missing key returns "".
	 */
	public static String getBounsItemInfo(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences("BounsItemInfo", Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}
	
}
