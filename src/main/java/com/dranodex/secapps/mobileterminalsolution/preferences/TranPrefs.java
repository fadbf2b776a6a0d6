/*
 * Saves a snapshot of the current transaction from CommNative into the private "TranSave"
 * preferences file and reads it back by parameter id. saveTranInfo sets INIT, stores string
 * parameters under "TRAN_STR_<id>" and stores the deal code, all in one commit. isInitialized
 * stays true until clearTranInfo empties the file.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

public class TranPrefs {
	
	// parameters that are not saved
	private static final int[] intParamIds = {
		23013,
		23015
	};
	
	public static void saveTranInfo(Context ctx) {
		boolean isInt = false;
		
		SharedPreferences sp = ctx.getSharedPreferences("TranSave", 0);
		// Every put goes through one editor, so the file changes only at commit, and for a
		// repeated key the later put wins: if id 1005 also comes from the loop, the loop value
		// replaces the getDataParam value.
		Editor e = sp.edit();
		e.putBoolean("INIT", true);

		String str_temp = CommNative.getDataParam(1005);
		if (str_temp != null)
			e.putString(String.format("TRAN_STR_%d", 1005), str_temp);

		// Keys from earlier saves are not removed, so an id missing from this snapshot keeps its
		// old value.
		for (int i = 0; i < CommNative.getTranParamCount(); i++) {
			int k = CommNative.getTranParamIndexForID(i);
			// Ids of 0 or less are skipped.
			if (k > 0) {
				isInt = false;
				
				for (int j : intParamIds) {
					if (j == k) {
						isInt = true;
						break;
					}
				}
				
				// Ids in intParamIds are never written. All other ids go under "TRAN_STR_<id>",
				// which getTranString reads.
				if (!isInt) {
					e.putString(String.format("TRAN_STR_%d", k), CommNative.getTranParamOrEmpty(k));
					Logger.log("setLastTranInfo() putString(" + k + "," + CommNative.getTranParamOrEmpty(k) + ")");
				}
			}
		}

		e.putInt("dealcodeValue", CommNative.getDealCode());

		e.commit();
	}
	
	public static boolean isInitialized(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("TranSave", 0);
		
		return sp.getBoolean("INIT", false);
	}

	public static int getDealCode(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("TranSave", 0);

		// Returns 0 when no snapshot has been saved.
		return sp.getInt("dealcodeValue", 0);
	}

	/**
	 * Reads the "TRAN_STR_" key of the id; an id that was not saved comes back as "".
	 */
	public static String getTranString(Context ctx, int id) {
		
		String key = String.format("TRAN_STR_%d", id);
		
		SharedPreferences sp = ctx.getSharedPreferences("TranSave", 0);
		
		return sp.getString(key, "");
	}
	
	public static void clearTranInfo(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("TranSave", 0);
		Editor e = sp.edit();
		e.clear();
		e.commit();
	}
	

}
