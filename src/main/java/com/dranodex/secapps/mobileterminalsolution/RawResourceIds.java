/*
 * Exposes three raw resource IDs from R as constants in a nested class.
 */
package com.dranodex.secapps.mobileterminalsolution;

/**
 * Raw resource ids.
 */
public final class RawResourceIds {
	
	public static final class RawResources {
		public static final int zxing_beep = R.raw.zxing_beep;
		public static final int mh0p160920 = R.raw.mh0p160920;
		public static final int sj01170228 = R.raw.sj01170228;
	}
	
}
