/*
 * Checks Logger.isCancelAllowed against the store table that StoreInfoDao writes: the answer is
 * false while no store is saved, true for the business number of a saved store, and false for any
 * other number.
 */
package com.dranodex.secapps.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerStoreTest {

	@Test
	public void cancelIsAllowedOnlyForAStoreStillOnTheTerminal() {
		Context context = RuntimeEnvironment.getApplication();
		// The Robolectric database starts empty, so no number is allowed yet.
		assertFalse(Logger.isCancelAllowed(context, "1234567890"));

		StoreInfo store = new StoreInfo();
		// The second field is the number queried below; the other values are used as they stand.
		store.setFields(new String[] {"VAN", "1234567890", "1000000001", "Shop", "", "", "", "", "", "00", "1234567890ABCDEF", "0", "Y"});
		StoreInfoDao dao = new StoreInfoDao(context);
		// Closing the DAO before the check makes isCancelAllowed read from the saved table with
		// its own access.
		dao.saveStoreInfo(false, store);
		dao.close();

		assertTrue(Logger.isCancelAllowed(context, "1234567890"));
		assertFalse(Logger.isCancelAllowed(context, "9999999999"));
	}
}
