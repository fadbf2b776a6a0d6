/*
 * Keeps string values and two boolean flags, key-expired and verified, in the private
 * "dongleAuthInfo" preferences file. Each call opens the file, and each setter commits at once.
 * clearAuth removes the strings and both flags, after which isKeyExpired and isVerified return
 * false.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class DongleAuthPrefs {
	
	/**
	 * A key that was never saved returns "".
	 */
	public static String getAuthValue(Context ctx, String key) {
		String value = "";
		
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		
		return sp.getString(key, value);
	}
	
	public static void saveAuthValue(Context ctx, String key, String value) {
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		Editor e = sp.edit();
		e.putString(key, value);
		e.commit();
	}
	
	public static void clearAuth(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		Editor e = sp.edit();
		e.clear();
		e.commit();
	}
	
	public static void setKeyExpired(Context ctx, boolean expired) {
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		Editor e = sp.edit();
		// The flag keys share the file with the saveAuthValue keys, so they must not be used as
		// string keys.
		e.putBoolean("donglekeyExpired", expired);
		e.commit();
	}
	
	public static boolean isKeyExpired(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		return sp.getBoolean("donglekeyExpired", false);
	}
	
	public static void setVerified(Context ctx, boolean verified) {
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		Editor e = sp.edit();
		e.putBoolean("dongleVerify", verified);
		e.commit();
	}
	
	public static boolean isVerified(Context ctx) {
		
		SharedPreferences sp = ctx.getSharedPreferences("dongleAuthInfo", 0);
		return sp.getBoolean("dongleVerify", false);
	}
	
}
