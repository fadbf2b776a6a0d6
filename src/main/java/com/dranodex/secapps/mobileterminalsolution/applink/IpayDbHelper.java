/*
 * Creates and migrates the SQLite file "ipay.db", which holds three tables: Sign, Verify and
 * StoreInfo. onCreate builds all three in one transaction. onUpgrade starts from the stored
 * version and adds each Sign column and table that a later version introduced, so an upgraded file
 * ends with the same schema as a fresh one. Both paths share the two private create methods, whose
 * "if not exists" makes a repeated call do nothing.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IpayDbHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. A new column
	 * must go both into the create statement below and into a version-guarded ALTER step in
	 * onUpgrade.
	 */
	private static final int DATABASE_VERSION = 6;

    public IpayDbHelper(Context context)
    {
        super(context, "ipay.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
		db.beginTransaction();
		try
		{
	        // This column list must stay identical to RecordDb.createSignTable, which rebuilds
	        // Sign after it is dropped.
	        String createSql = "create table if not exists Sign (_id integer primary key, type text, indexNum text, cardNum text, " +
	        "serviceMoney text, surtax text, money text, installment text, search text, approvalNum text, approvalDate text, " +
 	        "dealNativeNum text, issueCompanyName text, buyCompanyName text, cancelTime text, remove integer, receiptTitle text, screenMessage text" +
 	        ",orgAmount text,receiptMessage text,catid text,compNo text,tranCode text,signPath text,pemType text,dealerRecipt text" +
 	        ",cardMemberNo text,issuerCode text,acquierCode text,addinfo text,saleAmount text, pgFiller text );";	
		
	        db.execSQL(createSql);
	        
	        // Failures creating Verify or StoreInfo are caught here, so the transaction is still
	        // marked successful and Sign is kept. Only a SQLException from the Sign statement
	        // skips setTransactionSuccessful.
	        try {
		        createVerifyTable(db);
		        // 가맹점 정보 테이블 (여러가맹점 지원)
				createStoreInfoTable(db);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	        db.setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Commits only when setTransactionSuccessful was reached; otherwise every statement in
			// this method is rolled back.
			db.endTransaction();
		}
    }

    private void createVerifyTable(SQLiteDatabase db)
    {
        String createSql = "create table if not exists Verify (serial text, name text," +
        		"date text, result text );";
        db.execSQL(createSql);
    }

	// 가맹점 정보 테이블 (여러가맹점 지원)
    private void createStoreInfoTable(SQLiteDatabase db)
    {
        String createSql = "create table if not exists StoreInfo (_id integer primary key"
        		+ ", serverType text"
        		+ ", businessNo text"
        		+ ", catid text"
        		+ ", shopName text"
        		+ ", shopAddress text"
        		+ ", shopTelNo text"
        		+ ", shopOwnerName text"
        		+ ", recDateTime text"
        		+ ", pgMainInfo text"
        		+ ", masterkey text"
        		+ ", workkey text"
				+ ", tranCount text"
        		+ ", mainStore text );";
        db.execSQL(createSql);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	db.beginTransaction();
		try
		{
	        // The cases have no break, so they fall through. oldVersion 1 adds the nine Sign
	        // columns and then creates Verify, oldVersion 2 only creates Verify, and 3 or higher
	        // goes straight to default.
	        switch(oldVersion)
	        {
	        case 1:
	        {
	        	String alterSql = "ALTER TABLE Sign ADD COLUMN orgAmount text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN receiptMessage text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN catid text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN compNo text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN tranCode text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN signPath text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN pemType text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN dealerRecipt text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN cardMemberNo text";
		        db.execSQL(alterSql);
	        }
	        case 2:
	        {
	        	createVerifyTable(db);
	        }
	        default:
	        	break;
	        }
	        // Each bound is the last version that lacks the columns added inside it. For
	        // oldVersion 4 this block is skipped, while the next two blocks both run.
	        if(3 >= oldVersion)
	        {
	        	String alterSql = "ALTER TABLE Sign ADD COLUMN issuerCode text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN acquierCode text";
		        db.execSQL(alterSql);
	        }
	        if(4 >= oldVersion)
	        {
	        	String alterSql = "ALTER TABLE Sign ADD COLUMN addinfo text";
		        db.execSQL(alterSql);
	        	alterSql = "ALTER TABLE Sign ADD COLUMN saleAmount text";
		        db.execSQL(alterSql);
	        }
	        if(5 >= oldVersion)
	        {
				String alterSql = "ALTER TABLE Sign ADD COLUMN pgFiller text";
				db.execSQL(alterSql);
				createStoreInfoTable(db);
	        }
	        db.setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			// Any exception skips setTransactionSuccessful, so endTransaction rolls back every
			// ALTER made in this call instead of leaving Sign partly upgraded.
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
    }

}
