package com.dranodex.secapps.mobileterminalsolution.applink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class StoreInfoDao {

    private IpayDbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    public StoreInfoDao(Context parent) {
        dbHelper = new IpayDbHelper(parent);
        if (null != dbHelper)
            database = dbHelper.getWritableDatabase();
    }

	/**
	 * Opens a DAO, bumps the counter and closes it again. The return value is the new count,
	 * whether or not a row matched.
	 */
	public static int incrementTranCountOf(Context context, String businessNo, String catid, String tranCount) {
		int result;
		StoreInfoDao dao = new StoreInfoDao(context);
		result = dao.incrementTranCount(businessNo, catid, tranCount);
		dao.close();
		return result;
	}

	private int incrementTranCount(String businessNo, String catid, String tranCount) {

		ContentValues values = new ContentValues();

		String strWhereCond = "catid= ? AND businessNo= ?";

		int nTranCount = 0;
		// Null or empty counts as 0, so the result is 1. A non-numeric string throws
		// NumberFormatException.
		if(tranCount != null && tranCount.length() != 0){
			nTranCount = Integer.parseInt(tranCount);
		}

		nTranCount += 1;
		// The counter wraps within 1..9999. For example, "9999" becomes 10000 and then 1, so 0 is
		// never returned.
		if(nTranCount > 9999){
			nTranCount = 1;
		}
		tranCount = String.valueOf(nTranCount);
		values.put("tranCount", tranCount);

		// The argument order (catid, businessNo) must match the placeholder order in strWhereCond.
		database.update("StoreInfo", values, strWhereCond,
				new String[] { String.valueOf(catid), String.valueOf(businessNo) });

		return nTranCount;
	}

	/**
	 * Null or empty fields are left out. An update then keeps the stored column value, so a field
	 * cannot be cleared to empty through this. recDateTime is never written here.
	 */
	private ContentValues toContentValues(StoreInfo store){

		ContentValues values = new ContentValues();
		if(store.serverType != null && store.serverType.length() > 0)
			values.put("serverType", store.serverType);
		if(store.businessNo != null && store.businessNo.length() > 0)
			values.put("businessNo", store.businessNo);
		if(store.catid != null && store.catid.length() > 0)
			values.put("catid", store.catid);
		if(store.shopName != null && store.shopName.length() > 0)
			values.put("shopName", store.shopName);
		if(store.shopAddress != null && store.shopAddress.length() > 0)
			values.put("shopAddress", store.shopAddress);
		if(store.shopTelNo != null && store.shopTelNo.length() > 0)
			values.put("shopTelNo", store.shopTelNo);
		if(store.shopOwnerName != null && store.shopOwnerName.length() > 0)
			values.put("shopOwnerName", store.shopOwnerName);
		if(store.pgMainInfo != null && store.pgMainInfo.length() > 0)
			values.put("pgMainInfo", store.pgMainInfo);
		if(store.pgMainInfo != null && store.pgMainInfo.length() > 0)
			values.put("pgMainInfo", store.pgMainInfo);
		if(store.masterkey != null && store.masterkey.length() > 0)
			values.put("masterkey", store.masterkey);
		if(store.workkey != null && store.workkey.length() > 0)
			values.put("workkey", store.workkey);
		if(store.tranCount != null && store.tranCount.length() > 0)
			values.put("tranCount", store.tranCount);
		if(store.mainStore != null && store.mainStore.length() > 0)
			values.put("mainStore", store.mainStore);

		return values;
	}

	private void insertStoreInfo(StoreInfo store)
	{
		ContentValues values = toContentValues(store);
        database.insert("StoreInfo", "", values);
	}

	/**
	 *	 \~korean
	 *	 해당 서버아이피에 맞는 가맹점 리스트 반환<br>
	 *	 serverType = null 인 경우 전체 리스트 반환
	 */
	public ArrayList<StoreInfo> findStoreInfos(String serverType) {
		// Values are read in this order and passed to setFields in that order, so the order must
		// match what setFields expects.
		String[] projection = new String[] {
				"serverType"
				, "businessNo"
				, "catid"
				, "shopName"
				, "shopAddress"
				, "shopTelNo"
				, "shopOwnerName"
				, "recDateTime"
				, "pgMainInfo"
				, "masterkey"
				, "workkey"
				, "tranCount"
				, "mainStore"
				};

		Cursor cursor =  null;

		if(serverType != null){
			String selection = "serverType=?";
			String[] selectionArgs = new String[] {
					serverType
			};
			String groupBy = null;
			String having = null;
			String sortOrder = "shopName ASC"; // desc: 내림차순, asc: 오름차순

			cursor = database.query(
					"StoreInfo",  // The table to query
					null,             // The columns to return
					selection,        // The columns for the WHERE clause
					selectionArgs,    // The values for the WHERE clause
					groupBy,         // don't group the rows
					having,          // don't filter by row groups
					sortOrder,         // The sort order
					null
					);
		}
		else{
			String sortOrder = "serverType DESC, shopName ASC"; // desc: 내림차순, asc: 오름차순
			cursor = database.query(
					"StoreInfo",  // The table to query
					null,             // The columns to return
					null,        // The columns for the WHERE clause
					null,    // The values for the WHERE clause
					null,         // don't group the rows
					null,          // don't filter by row groups
					sortOrder,         // The sort order
					null
					);
		}

		// Returns null, not an empty list, when nothing matches.
		if (cursor == null)
			return null;

		if (cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		ArrayList<StoreInfo> result = new ArrayList<StoreInfo>();
		while(cursor.moveToNext()){
			StoreInfo storeTmp = new StoreInfo();
			String[] values = new String[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				// A NULL column is turned into "" so setFields never receives null.
				values[i] = cursor.getString(cursor.getColumnIndex(projection[i]));
				if (values[i] == null)
					values[i] = "";
			}
			storeTmp.setFields(values);
			result.add(storeTmp);
		}
		cursor.close();

		return result;
	}

    public void close()
    {
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

	/**
	 *	 \~korean
	 *	 사업자번호, catid, serverType에 해당하는 가맹점을 수정한다
	 */
	public void updateStoreInfo(StoreInfo store){

		ContentValues values = toContentValues(store);

		// All three keys must match. A null key becomes the text "null" and matches only that
		// literal.
		String strWhereCond = "businessNo= ? AND catid= ? AND serverType= ?";
        database.update("StoreInfo", values, strWhereCond, new String[] {
        		String.valueOf(store.businessNo), String.valueOf(store.catid), String.valueOf(store.serverType) });
	}

	public void deleteStoreInfo(String businessNo, String catid){
		String strWhereCond = "businessNo= ? AND catid= ?";
        database.delete("StoreInfo", strWhereCond, new String[] { String.valueOf(businessNo), String.valueOf(catid) });
	}

	/**
	 *	 \~korean
	 *	 해당하는 catid의 TranCount를 변경한다.
	 */
	public void setTranCount(String businessNo, String catid, String tranCount){
		ContentValues values = new ContentValues();

		String strWhereCond = "catid= ? AND businessNo= ?";

		values.put("tranCount", tranCount);

		database.update("StoreInfo", values, strWhereCond,
				new String[] { String.valueOf(catid), String.valueOf(businessNo) });
	}

	/**
	 *	 \~korean
	 *	 사업자번호와 CatId에 해당하는 가맹점이 없으면 추가하고, 있으면 수정한다
	 */
	public void saveStoreInfo(boolean isInitialKey, StoreInfo storeInfo){
		// When isInitialKey is true, the row is always inserted, without the main-store and
		// tranCount defaults.
		if(!isInitialKey){
			// The first store saved becomes the main store.
			if(countStoreInfos() == 0){
				storeInfo.mainStore = "Y";
			}

			// A new pair starts at tranCount "0". An existing pair is updated instead of inserted.
			if(countStoreInfo(storeInfo.businessNo, storeInfo.catid) == 0){
				storeInfo.tranCount = "0";
			}
			else{
				database.update("StoreInfo", toContentValues(storeInfo), "businessNo= ? AND catid= ?",
						new String[] { String.valueOf(storeInfo.businessNo), String.valueOf(storeInfo.catid) });
				return;
			}
		}
		insertStoreInfo(storeInfo);
	}

	public StoreInfo findMainStoreInfo(){
		String[] projection = new String[] {
				"serverType"
				, "businessNo"
				, "catid"
				, "shopName"
				, "shopAddress"
				, "shopTelNo"
				, "shopOwnerName"
				, "recDateTime"
				, "pgMainInfo"
				, "masterkey"
				, "workkey"
				, "tranCount"
				, "mainStore"
				};

		String selection = "mainStore=?";
		String[] selectionArgs = new String[] {
				"Y",
		};
		String groupBy = null;
		String having = null;
		String sortOrder = "shopName";

		Cursor cursor = database.query(
				"StoreInfo",  // The table to query
				null,             // The columns to return
				selection,        // The columns for the WHERE clause
				selectionArgs,    // The values for the WHERE clause
				groupBy,         // don't group the rows
				having,          // don't filter by row groups
				sortOrder,         // The sort order
				null
				);

		if (cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		StoreInfo store = null;
		// If several rows are marked "Y", the last one in shopName order is returned.
		while(cursor.moveToNext()){
			store = new StoreInfo();
			String[] values = new String[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				 values[i] = cursor.getString(cursor.getColumnIndex(projection[i]));
				 if (values[i] == null)
					 values[i] = "";
			}
			store.setFields(values);
		}
		cursor.close();

		return store;
	}

	public void setMainStore(String businessNo, String catid){
		ContentValues values = new ContentValues();

        String strWhereCond = "catid= ? AND businessNo= ?";

		// Every current main store is cleared first, so that at most the chosen row stays "Y". The
		// same ContentValues is reused with mainStore overwritten.
		values.put("mainStore", "N");
		// 기존 대표 가맹점 해제
		database.update("StoreInfo", values, "mainStore= 'Y'", null);

		// 대표 가맹점 설정
		values.put("mainStore", "Y");
		database.update("StoreInfo", values, strWhereCond,
				new String[] { String.valueOf(catid), String.valueOf(businessNo) });
	}

	/**
	 *	 \~korean
	 *	 전체 가맹점 갯수 반환
	 */
	public int countStoreInfos(){

		String strCountSql = "select catid from StoreInfo";
		Cursor cursor = database.rawQuery(strCountSql, null);
		if (cursor == null)
			return 0;

		int numOfRows = cursor.getCount();
		cursor.close();
		return numOfRows;
	}

	/**
	 *	 \~korean
	 *	 해당 사업자번호및 catid 에 맞는 가맹점이 있는지 여부 반환
	 */
	public int countStoreInfo(String businessNo, String catid){

		String strCountSql = "select catid from StoreInfo where businessNo = ? AND catid= ?";
		Cursor cursor = database.rawQuery(strCountSql, new String[] { String.valueOf(businessNo), String.valueOf(catid) });
		if (cursor == null)
			return 0;

		int numOfRows = cursor.getCount();
		cursor.close();

		return numOfRows;
	}

	/**
	 *	 \~korean
	 *	 사업자번호와 catid에 해당하는 가맹점 조회
	 */
	public StoreInfo findStoreInfo(String businessNo, String catid){
		String[] projection = new String[] {
				"serverType"
				, "businessNo"
				, "catid"
				, "shopName"
				, "shopAddress"
				, "shopTelNo"
				, "shopOwnerName"
				, "recDateTime"
				, "pgMainInfo"
				, "masterkey"
				, "workkey"
				, "tranCount"
				, "mainStore"
				};
		Cursor cursor =  null;
		// With a null businessNo, the search uses catid alone. Only the first row in shopName
		// order is returned.
		if(businessNo != null){
			String selection = "businessNo=? AND catid= ?";
			String[] selectionArgs = new String[] {
					businessNo, String.valueOf(catid)
			};

			String groupBy = null;
			String having = null;
			String sortOrder = "shopName";
			cursor = database.query(
					"StoreInfo",  // The table to query
					null,             // The columns to return
					selection,        // The columns for the WHERE clause
					selectionArgs,    // The values for the WHERE clause
					groupBy,         // don't group the rows
					having,          // don't filter by row groups
					sortOrder,         // The sort order
					null
					);
		}
		else{
			String selection = "catid= ?";
			String[] selectionArgs = new String[] {
					String.valueOf(catid)
			};

			String groupBy = null;
			String having = null;
			String sortOrder = "shopName";

			cursor = database.query(
					"StoreInfo",  // The table to query
					null,             // The columns to return
					selection,        // The columns for the WHERE clause
					selectionArgs,    // The values for the WHERE clause
					groupBy,         // don't group the rows
					having,          // don't filter by row groups
					sortOrder,         // The sort order
					null
					);
		}

		if (cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		StoreInfo store = null;
		if(cursor.moveToNext()){
			store = new StoreInfo();
			String[] values = new String[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				 values[i] = cursor.getString(cursor.getColumnIndex(projection[i]));
				 if (values[i] == null)
					 values[i] = "";
			}
			store.setFields(values);
		}
		cursor.close();

		return store;
	}
}
