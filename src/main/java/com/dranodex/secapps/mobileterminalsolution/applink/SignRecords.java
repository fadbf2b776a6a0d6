/*
 * Turns the transaction just finished in CommNative into one row of the Sign table. saveSignRecord
 * reads transaction parameters by numeric code, picks the type and card fields by deal code, and
 * builds a WHERE clause that matches the same transaction. It then updates the matching rows or
 * inserts a new one, trims the table to its cap and closes the connection. resetSignTable empties
 * Sign by dropping and recreating it. Each method opens and closes its own RecordDb.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

public class SignRecords
{

	/**
	 * Dropping and then recreating the table leaves an empty Sign table with the current column
	 * set.
	 */
	public static void resetSignTable(Context context){
		RecordDb db = new RecordDb(context);
        db.dropSignTable();
        db.createSignTable();
        db.close();
	}
	public static void saveSignRecord(Context context, StoreInfo store) {
		
		ContentValues values = new ContentValues();;
		String whereSql = null;
		
		// Codes 1 and 2 get type "2" and the sales slip image, while the six codes below get type
		// "1" and the signature data. Any other code leaves type unset.
		switch (CommNative.getDealCode()){
		case 1: 
		case 2: 
			{
				values.put("type", "2");
				// 매출전표 이미지
				String base64Jpg = CommNative.getTranParamOrEmpty(23020);
				if(base64Jpg != null && base64Jpg.length() != 0){
					values.put("dealerRecipt", base64Jpg);
				}
			}
        	break;
		case 16:
		case 17: 
		case 66:
		case 67:
		case 96: 
		case 100:
			{
				values.put("type", "1");
				// 서명데이터
				String signData = CommNative.getTranParamOrEmpty(21002);
				if(signData != null && signData.length() != 0){
					values.put("signPath", signData);
				}
			}
        	break;
        default:
        	break;
		}
		
		values.put("indexNum", CommNative.getTranParamOrEmpty(23055));
		values.put("money", CommNative.getTranParamOrEmpty(23003));
		values.put("serviceMoney", CommNative.getTranParamOrEmpty(23006));
		values.put("surtax", CommNative.getTranParamOrEmpty(23005));
		// This prefixed string is both stored and used in the WHERE clause below, so a repeat of
		// one transaction produces a matching value.
		String approvalDate = "20"+CommNative.getTranParamOrEmpty(23011);
		values.put("approvalDate", approvalDate);
		values.put("approvalNum", CommNative.getTranParamOrEmpty(23034));
		
		// 거래코드
		values.put("tranCode", Integer.toString(CommNative.getDealCode()));
    	
		// 단말 가맹점 번호, 없으면 가맹점 정보의 catid 사용
		String terminalId = "";
		// Parameter 1000 wins when it is non-empty; otherwise store.catid is used, so store must
		// not be null. The chosen value is both stored and used to scope the WHERE clause to one
		// store.
		if(CommNative.getTranParamOrEmpty(1000).length() > 0){
			terminalId = CommNative.getTranParamOrEmpty(1000);
		}
		else{
			terminalId = store.catid;
		}
		values.put("catid", terminalId);
		
		// 원거래금액
		values.put("orgAmount", CommNative.getTranParamOrEmpty(23004));
		
    	// 펌타입번호
		values.put("pemType", CommNative.getTranParamOrEmpty(23001));
		
		// 사업자번호
		values.put("compNo", store.businessNo);
		
		// 카드회원번호
		values.put("cardMemberNo", CommNative.getTranParamOrEmpty(23035));
		
		// 가맹점영수증메세지
		values.put("receiptMessage", CommNative.getTranParamOrEmpty(23043));
		
    	// For codes 1 and 2, this stores parameter 23020 even when it is empty, replacing the
    	// conditional put in the first switch.
    	if(1 == CommNative.getDealCode() || 2 == CommNative.getDealCode()){
    		values.put("dealerRecipt", CommNative.getTranParamOrEmpty(23020));
    	}
		
		switch(CommNative.getDealCode()){
		case 1: 
		case 2: 
			values.put("type", "2");
			values.put("cardNum", CommNative.getTranParamOrEmpty(23049));
			String dealerRecipt = CommNative.getTranParamOrEmpty(23020);
			// If parameter 23020 equals "F", the receipt gets a fixed title; any other value takes
			// the title from parameter 23040.
			if(dealerRecipt.equals("F")){
				values.put("receiptTitle", "일반영수증");
			}
			else{
				String idUser = CommNative.getTranParamOrEmpty(23040);
				values.put("receiptTitle", idUser);
			}
    		break;
    	case 16: 
    	case 17: 
    	case 66:
    	case 67:
    	case 96: 
    	case 100:
    		values.put("type", "1");
    		values.put("cardNum", Logger.formatCardNumber(CommNative.getTranParamOrEmpty(23054)));
    		values.put("installment", CommNative.getTranParamOrEmpty(23002));
    		String issueCompany = CommNative.getTranParamOrEmpty(23038);
    		// A company string shorter than four characters is not split. Otherwise the first
    		// four characters become the code and the rest become the name.
    		String buyCompany = CommNative.getTranParamOrEmpty(23039);
			// 앞4자리 카드사 코드 추출
    		if (issueCompany.length() >= 4) {
    			values.put("issueCompanyName", issueCompany.substring(4));
    			values.put("issuerCode", issueCompany.substring(0, 4));
    		}
    		if (buyCompany.length() >= 4) {
    			values.put("buyCompanyName", buyCompany.substring(4));
    			values.put("acquierCode", buyCompany.substring(0, 4));
    		}
    		String receiptNo = CommNative.getTranParamOrEmpty(23026);
    		values.put("dealNativeNum", receiptNo);
    		String shopname = CommNative.getTranParamOrEmpty(23040);
    		values.put("receiptTitle", shopname);
    		break;
    	default:
    		break;
		}
		
		String cancelTime;
		// Cancellation codes 2, 17, 67 and 100 take cancelTime from the same parameter as
		// approvalDate, set remove to 1, and match only rows already stored with remove 1. A first
		// cancellation therefore does not match the approval row, which has remove 0, and is
		// inserted as a new row.
		int dealCode = CommNative.getDealCode();
		// 취소 거래
		if (dealCode == 2 || dealCode == 17 || dealCode == 67 || dealCode == 100)
    	{
			cancelTime = CommNative.getTranParamOrEmpty(23011);
			values.put("cancelTime", cancelTime);
	    	values.put("search", "1");
	    	values.put("remove", Integer.valueOf(1));
			// Each value is read back from values, and String.valueOf turns a missing key into the
			// text "null". For example, codes outside both switches never put cardNum, so their
			// clause compares cardNum with 'null'.
			whereSql = "indexNum=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("indexNum"))) + " and " 
					+ "cardNum"+ "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("cardNum"))) + " and " 
					+ "money" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("money"))) + " and " 
					+ "approvalNum" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("approvalNum"))) + " and "
					+ "approvalDate" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("approvalDate"))) + " and "
					+ "remove" + "='" + Integer.valueOf(1);
    	}
		else
		{
			values.put("search", "2");
			values.put("remove", Integer.valueOf(0));
			whereSql = "indexNum=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("indexNum"))) + " and " 
					+ "cardNum"+ "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("cardNum"))) + " and " 
					+ "money" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("money"))) + " and " 
					+ "approvalNum" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("approvalNum"))) + " and "
					+ "approvalDate" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("approvalDate"))) + " and "
					+ "remove" + "='" + Integer.valueOf(0);
		}
		// The remove term above opened a quote after "="; this closes it, giving for example
		// remove='1'.
		whereSql += "'";
		
		// 가맹점별 거래내역 구분
		whereSql += " and catid= "+ DatabaseUtils.sqlEscapeString(String.valueOf(terminalId));

		String screenMessage = CommNative.getTranParamOrEmpty(23041);
		values.put("screenMessage", screenMessage);
		
		String addinfo = CommNative.getTranParamOrEmpty(23012);
		values.put("addinfo", addinfo);
		
    	// 공급가
		String saleAmount = CommNative.getTranParamOrEmpty(23071);
		values.put("saleAmount", saleAmount);

		String pgFiller = CommNative.getTranParam(23068);

		values.put("pgFiller", pgFiller);

		Logger.log("## strWhereCond = " + whereSql);
        RecordDb db = new RecordDb(context);
		// If the cursor has rows, the transaction is already stored and every matching row is
		// updated; otherwise a new row is inserted.
		Cursor cursor = db.querySign("Sign", whereSql);
        try {
            if (true == Logger.isDebugMode())
                Logger.log("DATA : " + values.toString());
            if(cursor != null && cursor.getCount() != 0){
                db.updateRecord("Sign", values, whereSql);
            }else{
                db.insertRecord("Sign", values);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            // The finally block always closes the cursor, trims Sign to maxSignRecords and closes
            // the connection, even after a failed insert or update.
            if (cursor != null)
                cursor.close();
			db.trimSignRecords();
			db.close();
        }
	}

}
