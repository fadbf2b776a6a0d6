/*
 * Holds one writable connection to ipay.db and runs the reads and writes on the Sign and Verify
 * tables through it. The constructor opens the connection through IpayDbHelper, which first
 * creates or upgrades the schema. Every other method uses that shared field, and close releases
 * it, so an instance serves one sequence of calls and is then discarded. insertVerify keeps Verify
 * to the newest rows on each insert; Sign is cut back only when trimSignRecords is called.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dranodex.secapps.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class RecordDb
{
    private IpayDbHelper dbHelper = null;

    private SQLiteDatabase database = null;
    
    /**
     * These are row caps: trimSignRecords compares the Sign count with the first, and insertVerify
     * compares the Verify count with the second.
     */
    public final int maxSignRecords = 5000;
    public final int maxVerifyRecords = 10;

    public RecordDb(Context parent) {
        dbHelper = new IpayDbHelper(parent);
        if (null != dbHelper)
            database = dbHelper.getWritableDatabase();
    }

    public Cursor querySign(String strTable, String strWhereCond) {
        Logger.log("selectDB() strWhereCond = " + strWhereCond);
        Cursor cursor = null;

        if(database != null && database.isOpen()){
        	// Both arguments are pasted into the SQL as they are, so the caller must already have
        	// quoted and escaped any values. The returned cursor sits on its first row and is null
        	// if the connection is closed; the caller must close it.
        	String strQueryString = "select * from " + strTable + " where " + strWhereCond;
            cursor = database.rawQuery(strQueryString, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    public void close()
    {
        // Both fields become null, so this object cannot query again after close; open a new
        // RecordDb instead.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void insertRecord(String tableName, ContentValues values)
    {
        database.insert(tableName, "", values);
    }

    public void updateRecord(String tableName, ContentValues values, String strWhereCond)
    {
        // No selection arguments are passed, so every value must be written into strWhereCond
        // itself.
        database.update(tableName, values, strWhereCond, null);
    }

    public void insertVerify(String strSerial, String strName, String strDate, boolean result)
    {
        ContentValues values = new ContentValues();

        String resultFlag;
        if (true == result)
            resultFlag = "Y";
        else
            resultFlag = "N";

        strName = strName.trim();
        // Keeps only the text after the last '#'. With no '#', lastIndexOf returns -1 and
        // substring(0) keeps the whole trimmed name; for example, "A#B#C" becomes "C".
        strName = strName.substring(strName.lastIndexOf('#') + 1);

        values.put("serial", strSerial);
        values.put("name", strName);
        values.put("date", strDate);
        values.put("result", resultFlag);

        insertRecord("Verify", values);

        // 최대갯수를 넘으면 가장 오래된 기록 삭제
        Cursor cursor = database.rawQuery("select date from Verify order by date", null);
        if (cursor != null)
        {
            // With 11 rows after the insert, the first row of the date-ordered cursor gives the
            // oldest date, and every row with that date is deleted. Rows sharing that date
            // therefore leave together, and the count can fall below 10.
            if (maxVerifyRecords < cursor.getCount())
            {
                cursor.moveToFirst();
                String del = "delete from Verify" + " where " + "date = ?;";
                database.execSQL(del, new Object[] { cursor.getString(0) });
            }
        }
        if (cursor != null)
            cursor.close();
    }

    public void trimSignRecords() {
        if (database == null || !database.isOpen()) {
            return;
        }

        // 최대갯수를 넘지 않도록 자동 삭제
        Cursor cursor = querySignsDesc();
        // The cursor is used only for its row count and is closed at once.
        int recordNum = cursor.getCount();
        cursor.close();
        // For example, 5003 rows gives LIMIT 3, which picks the three smallest approvalDate texts;
        // the DELETE then removes every row whose approvalDate equals one of them.
        if (recordNum > maxSignRecords) {
            String removeSql = "DELETE FROM Sign WHERE approvalDate "
                    + "IN (SELECT approvalDate FROM Sign ORDER BY approvalDate ASC LIMIT "
                    + String.valueOf(recordNum-maxSignRecords) + ");";
            database.execSQL(removeSql);
        }

    }

    public void dropSignTable() {
        database.beginTransaction();
        try {
            // There is no "if exists", so a missing table raises a SQLException, which is caught
            // and rolled back. resetSignTable calls createSignTable right after this.
            String dropSql = "drop table Sign";
            database.execSQL(dropSql);
            database.setTransactionSuccessful();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            database.endTransaction();
        }
    }

    public void createSignTable() {
        database.beginTransaction();
        try
        {
            // Must match the Sign definition in IpayDbHelper.onCreate so that a recreated table
            // has the same columns as a fresh install.
            String createSql = "create table if not exists Sign (_id integer primary key, type text, indexNum text, cardNum text, " +
                    "serviceMoney text, surtax text, money text, installment text, search text, approvalNum text, approvalDate text, " +
                    "dealNativeNum text, issueCompanyName text, buyCompanyName text, cancelTime text, remove integer, receiptTitle text, screenMessage text" +
                    ",orgAmount text,receiptMessage text,catid text,compNo text,tranCode text,signPath text,pemType text, dealerRecipt text" +
                    ",cardMemberNo text,issuerCode text,acquierCode text,addinfo text,saleAmount text,pgFiller text );";

            database.execSQL(createSql);
            database.setTransactionSuccessful();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            database.endTransaction();
        }
    }

    public Cursor querySignsDesc() {
        Cursor cursor = null;

        if(database != null && database.isOpen()){
            // indexNum is a text column, so rows are ordered by string comparison: "9" comes
            // before "10".
            String strQueryString = "select * from Sign order by indexNum desc";
            cursor = database.rawQuery(strQueryString, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    public List<TranRecord> findVerifies()
    {
        Cursor cursor = database.rawQuery("select serial, name, date, result from Verify order by date desc", null);
        if (cursor == null)
            return null;
        // An empty table returns null rather than an empty list, so callers must test for null.
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        List<TranRecord> list = new LinkedList<TranRecord>();
        cursor.moveToFirst();
        // do-while is valid here because the cursor is on its first row and the count is known to
        // be nonzero. Rows come newest date first.
        do
        {
            TranRecord item = new TranRecord(cursor.getString(0), cursor.getString(1),
            		cursor.getString(2), cursor.getString(3));
            list.add(item);
        }
        while (true == cursor.moveToNext());
        cursor.close();

        return list;
    }

}
