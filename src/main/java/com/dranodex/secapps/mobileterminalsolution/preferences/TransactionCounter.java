/*
 * Persists a single int transaction count under "trCnt" in the private file "trCountValue"; it
 * reads as 0 until first set.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranodex.secapps.util.Logger;

public class TransactionCounter {

	public static int getTrCount(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("trCountValue", Context.MODE_PRIVATE);
		return pref.getInt("trCnt", 0);
	}
	
	/**
	 * Write failures are logged and swallowed, so callers cannot tell whether the count was saved.
	 */
	public static void setTrCount(Context context, int count)
	{
		try {
			SharedPreferences pref = context.getSharedPreferences("trCountValue", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit(); 
			edit.putInt("trCnt", count);
			edit.commit();  
		} catch(Exception e) {
			Logger.logException(e);
		}
	}
	
}
