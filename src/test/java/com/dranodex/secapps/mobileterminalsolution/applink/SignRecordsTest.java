/*
 * Tests how SignRecords saves a card deal to the Sign table from the transaction parameters set in
 * CommNative. cardDeal sets the same parameters under a given deal code before each save, and the
 * rows are then read back through RecordDb to check their count and fields.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.dranodex.secapps.terminal.CommNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignRecordsTest {

    /**
     * Each call starts the parameters again from the given deal code, so a cancel reuses the
     * approval's amount, number and date.
     */
    private static void cardDeal(int dealCode) {
        CommNative.initTranParam(dealCode);
        CommNative.putTranParam(23055, "000123");
        CommNative.putTranParam(23003, "10000");
        CommNative.putTranParam(23034, "30001234");
        CommNative.putTranParam(23011, "260105120000");
        CommNative.putTranParam(23054, "9410123456781234");
        // Each company value starts with a four-digit code: the row keeps "BC card" as the issuer
        // name from 23038 and "0200" as the acquirer code from 23039.
        CommNative.putTranParam(23038, "0100BC card");
        CommNative.putTranParam(23039, "0200KB card");
    }

    /** A card approval saved twice is one row; its cancel is a second row marked removed. */
    @Test
    public void approvalIsUpsertedAndCancelAddsARemovedRow() {
        Context context = RuntimeEnvironment.getApplication();
        StoreInfo store = new StoreInfo();
        store.businessNo = "1234567890";
        store.catid = "1000000001";

        cardDeal(16);
        SignRecords.saveSignRecord(context, store);
        SignRecords.saveSignRecord(context, store);
        cardDeal(17);
        // Deal code 17 after the two saves under 16; only this save adds a second row.
        SignRecords.saveSignRecord(context, store);

        RecordDb db = new RecordDb(context);
        // Ordered by remove, so the approval (0) is read before the cancel row (1).
        Cursor c = db.querySign("Sign", "catid='1000000001' order by remove");
        assertEquals(2, c.getCount());
        assertEquals(0, c.getInt(c.getColumnIndex("remove")));
        assertEquals("1", c.getString(c.getColumnIndex("type")));
        assertEquals("BC card", c.getString(c.getColumnIndex("issueCompanyName")));
        assertEquals("0200", c.getString(c.getColumnIndex("acquierCode")));
        // The twelve-digit time 260105120000 is stored with the century as 20260105120000, while
        // cancelTime keeps the twelve digits.
        assertEquals("20260105120000", c.getString(c.getColumnIndex("approvalDate")));
        c.moveToNext();
        assertEquals(1, c.getInt(c.getColumnIndex("remove")));
        assertEquals("260105120000", c.getString(c.getColumnIndex("cancelTime")));
        c.close();
        db.close();
    }

    /** An approval whose card company names are shorter than their four-digit codes is still saved. */
    @Test
    public void approvalWithShortCompanyIsSaved() {
        StoreInfo store = new StoreInfo();
        store.catid = "1000000002";
        cardDeal(16);
        // Two characters, fewer than the four-digit code that the name usually follows.
        CommNative.putTranParam(23038, "BC");
        SignRecords.saveSignRecord(RuntimeEnvironment.getApplication(), store);

        RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
        Cursor c = db.querySign("Sign", "catid='1000000002'");
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }
}
