/*
 * Tests the Sign and Verify tables of the record database: a reset of Sign, the ten-row limit of
 * Verify and the trim of old Sign rows. Schema and row counts are read through a second
 * IpayDbHelper connection, and the results are compared with what RecordDb's own queries return.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordDbTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> signColumns(SQLiteDatabase db) {
        List<String> columns = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(Sign)", null);
        while (c.moveToNext()) columns.add(c.getString(1) + " " + c.getString(2));
        c.close();
        return columns;
    }

    /** Resetting the Sign table empties it and rebuilds the same columns IpayDbHelper created. */
    @Test
    public void resetSignTableKeepsTheSchema() {
        RecordDb db = new RecordDb(context);
        // An empty row is inserted first, so the zero count after the reset shows that the reset
        // emptied the table.
        db.insertRecord("Sign", new ContentValues());
        db.close();
        SQLiteDatabase sql = new IpayDbHelper(context).getWritableDatabase();
        List<String> created = signColumns(sql);

        SignRecords.resetSignTable(context);

        assertEquals(created, signColumns(sql));
        Cursor c = sql.rawQuery("select * from Sign", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** Verify keeps the 10 newest results, each named by the text after the last '#'. */
    @Test
    public void verifyKeepsTenNewest() {
        RecordDb db = new RecordDb(context);
        for (int i = 1; i <= 11; i++) {
            // Dates run 20260101 to 20260111; even i saves a pass, so entry 11 is "N" and entry 2
            // is "Y". The name must come out without the surrounding spaces.
            db.insertVerify("SN" + i, " ####SMT-M230#M230-" + i + " ", String.format("202601%02d", i), i % 2 == 0);
        }
        List<TranRecord> list = db.findVerifies();
        db.close();

        assertEquals(10, list.size());
        assertEquals("20260111", list.get(0).date);
        assertEquals("M230-11", list.get(0).deviceName);
        assertEquals("N", list.get(0).result);
        assertEquals("20260102", list.get(9).date);
        assertEquals("Y", list.get(9).result);
    }

    /** Past 5000 Sign rows, the rows with the oldest approval dates go. */
    @Test
    public void trimKeepsFiveThousandNewest() {
        RecordDb db = new RecordDb(context);
        SQLiteDatabase sql = new IpayDbHelper(context).getWritableDatabase();
        // One transaction for the 5,002 inserts, so they are committed together.
        sql.beginTransaction();
        for (int i = 0; i < 5002; i++) {
            ContentValues v = new ContentValues();
            // Eight zero-padded digits keep text order equal to numeric order, so 202600000000 and
            // 202600000001 are the two oldest and the ones removed.
            v.put("approvalDate", String.format("2026%08d", i));
            sql.insert("Sign", null, v);
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();

        db.trimSignRecords();
        Cursor c = db.querySign("Sign", "1=1 order by approvalDate");
        assertEquals(5000, c.getCount());
        assertEquals("202600000002", c.getString(c.getColumnIndex("approvalDate")));
        c.close();
        db.close();
    }
}
