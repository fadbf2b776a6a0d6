/*
 * Supplies connection settings by key: the value saved in the private "transactionConnInfo"
 * preferences file, or a built-in default when none is saved. The default depends on the key and
 * on whether the OPERATION string resource equals "TEST". saveConnInfo overrides a single key, and
 * clearConnInfo drops every saved value so that the defaults apply again.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dranodex.secapps.mobileterminalsolution.R;

@SuppressLint("DefaultLocale")
public class ConnInfoPrefs {
	
	/**
	 * key must not be null, since key.equals is called on it. Keys ending in 1 and 2 share one
	 * default, and an unknown key defaults to "". For example, "ConnBonusPort2" in TEST mode with
	 * nothing saved returns "8849".
	 */
	public static String getConnInfo(Context ctx, String key) {
		String value = "";
		
		// The normal IP and port keys are checked first; their defaults are set in the two outer
		// else branches at the end.
		if (!key.equals("ConnNormalIP1") && !key.equals("ConnNormalIP2")) {
			if (!key.equals("ConnNormalPort1") && !key.equals("ConnNormalPort2")) {
				if (key.equals("ConnBonusIP1") || key.equals("ConnBonusIP2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "203000113010";
					else
						value = "203000113020";
				} else if (key.equals("ConnBonusPort1") || key.equals("ConnBonusPort2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "8849";
					else
						value = "5510";
				} else if (key.equals("ConnCashRcIP1") || key.equals("ConnCashRcIP2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "203000113010";
					else
						value = "203000113020";
				} else if (key.equals("ConnCashRcPort1") || key.equals("ConnCashRcPort2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "8849";
					else
						value = "5510";
				} else if (key.equals("ConnSecRcIP1") || key.equals("ConnSecRcIP2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "203000113010";
					else
						value = "203000113020";
				} else if (key.equals("ConnSecRcPort1") || key.equals("ConnSecRcPort2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "5600";
					else
						value = "5600";
				} else if (key.equals("ConnPGIP1") || key.equals("ConnPGIP2")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "203000113010";
					else
						value = "203000113020";
				} else if (key.equals("ConnPGPort1") || key.equals("ConnPGPort2")) {

					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "32525";
					else
						value = "32525";
				} else if (key.equals("ConnPayonIP1")) {
					if (ctx.getString(R.string.OPERATION).equals("TEST"))
						value = "211192050211";
					else
						value = "211192050244";
				} else if (key.equals("ConnLogServerIP1")) {
					   // The log server keys keep the same default whatever OPERATION says.
					   value = "192168000100";
				} else if (key.equals("ConnLogServerPort1")) {
					value = "4010";
				}
			} else if (!ctx.getString(R.string.OPERATION).equals("TEST")) {
				value = "5510";
			} else {
				value = "8849";
			}
		} else if (!ctx.getString(R.string.OPERATION).equals("TEST")) {
			value = "203000113020";
		} else {
			value = "203000113010";
		}
		
		// Mode 0 is Context.MODE_PRIVATE. The default applies only when the key is absent; a saved
		// empty string is returned as it is.
		SharedPreferences sp = ctx.getSharedPreferences("transactionConnInfo", 0);
		
		return sp.getString(key, value);
	}
	
	public static void saveConnInfo(Context ctx, String key, String value) {
		SharedPreferences sp = ctx.getSharedPreferences("transactionConnInfo", 0);
		Editor e = sp.edit();
		e.putString(key, value);
		// commit writes synchronously, and its boolean result is ignored.
		e.commit();
	}
	
	public static void clearConnInfo(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("transactionConnInfo", 0);
		Editor e = sp.edit();
		e.clear();
		e.commit();
	}
	
}
