/*
 * Builds the terminal's main screen in code: a version label and seven image buttons placed in a
 * RelativeLayout with scaled, absolute margins, all routed through one click listener to
 * handleMenuClick. On creation it moves store records from per-slot preferences into the store
 * database once, may show a pending receipt from the cache, and masks card numbers and deletes
 * receipts older than three months. Payment buttons first require a stored merchant and, for some
 * buttons, a paired card-reader dongle with a current key and integrity check. A pending stored
 * transaction is sent first, and the tapped button runs again on success. A 30-minute timer
 * started in onStop repeats the cleanup and finishes the activity unless onResume or onDestroy
 * cancels it.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.ReceiptDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.MultiCatStore;
import com.dranodex.secapps.mobileterminalsolution.preferences.SecurityGuard;
import com.dranodex.secapps.mobileterminalsolution.preferences.StorePrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionCounter;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.InquiryController;
import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class MainMenu extends NavigableActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Lets other code reach the live menu through getInstance; it always refers to the most
	 * recently created menu.
	 */
	private static MainMenu instance;

	private static Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
	{
		}
	};

	private RelativeLayout mainLayout = null;
	/**
	 * Runs once, 3.5 s after start, the same length as the wait dialog checkSecurityState shows
	 * before starting it. It then opens dongle pairing for the main store with work type "2".
	 * Nothing happens if the reported dongle type is 0 or there is no main store.
	 */
	private CountDownTimer keyExchangeTimer = new CountDownTimer(3500, 3500)
	{
		public void onTick(long labs)
	{
		}

		public void onFinish()
	{
			int dongleType = PrinterModelHelper.getPrinterType(getActivity());
			if ( 0 != dongleType)
	{
				StoreInfoDao storeDB = new StoreInfoDao(getApplicationContext());
				StoreInfo oStoreInfo = storeDB.findMainStoreInfo();
				storeDB.close();
				if ( null == oStoreInfo)
			{
					return ;
				}
				
				Intent intent = new Intent(getApplicationContext(), SpFuncDonglePair.class);
				intent.putExtra("storeInfo", oStoreInfo);
				intent.putExtra("dongleType", dongleType);
				intent.putExtra("extraWorkType", String.valueOf(2));
				startActivity(intent);
			}
		}
	};

	/**
	 * Same as keyExchangeTimer, but started for the integrity check, so it passes work type "1" to
	 * the pairing screen.
	 */
	private CountDownTimer integrityTimer = new CountDownTimer(3500, 3500)
	{
		public void onTick(long labs)
	{
		}

		public void onFinish()
	{
			int dongleType = PrinterModelHelper.getPrinterType(getActivity());
			if ( 0 != dongleType)
	{
				StoreInfoDao storeDB = new StoreInfoDao(getApplicationContext());
				StoreInfo oStoreInfo = storeDB.findMainStoreInfo();
				storeDB.close();
				if ( null == oStoreInfo)
			{
					return ;
				}
				
				Intent intent = new Intent(getApplicationContext(), SpFuncDonglePair.class);
				intent.putExtra("storeInfo", oStoreInfo);
				intent.putExtra("dongleType", dongleType);
				intent.putExtra("extraWorkType", String.valueOf(1));
				startActivity(intent);
			}
		}
	};

	private static boolean sessionActive;
	private static boolean paused2;

	/**
	 * Every menu button shares this listener and is told apart only by its view id, which is why
	 * buildMenuButtons gives each button a fixed id.
	 */
	private OnClickListener buttonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
	{
			handleMenuClick(v.getId());
		}
	};

	/**
	 * 60 * 30 * 1000 = 1,800,000 ms, or 30 minutes. The tick interval equals the total time, so
	 * only onFinish does any work.
	 */
	private CountDownTimer idleTimeoutTimer = new CountDownTimer(60 * 30 * 1000L, 60 * 30 * 1000L)
	{
		public void onTick(long millisUntilFinished)
	{
		}

		public void onFinish()
	{
			// Repeats the expiry cleanup before closing the menu, so data still ages out if the
			// app is left in the background.
			deleteExpiredData();
			finish();
		}
	};

	public static MainMenu getInstance()
	{
		return instance;
	}

	/**
	 * Performs a one-time migration of up to eleven store slots from MultiCatStore preferences
	 * into StoreInfoDao records. Once that is done, it only lists the stored records in DEBUG
	 * builds.
	 */
	private void buildNavBar()
	{
		// The moved flag is set at the end of this branch, so the migration runs only until it
		// first completes.
		if ( !MultiCatStore.isMultiTranMoved(getApplicationContext()))
	   {
			StoreInfoDao stored = new StoreInfoDao(getApplicationContext());

			// Pads the transaction count to four digits, so 7 becomes "0007". The same value goes
			// into every migrated record's tranCount.
			String strSvrType = String.format("%04d", TransactionCounter.getTrCount(getApplicationContext()));

			// Checks slots 0 through 10 and skips any slot whose store name is null or empty. Only
			// slot 0 gets mainStore "Y", so if slot 0 is empty, no migrated record is marked as
			// the main store.
			for ( int i = 0; i < 11; i++ )
			{
				String strStoreName = MultiCatStore.getStoreName(getApplicationContext(), i);
				if ( null != strStoreName && 1 <= strStoreName.length())
			{
					StoreInfo storeinfo = new StoreInfo();

					storeinfo.serverType = "VAN";   // 거래 PG 구분
					String strSubCompNum = MultiCatStore.getSubCompNum(getApplicationContext(), i);
					storeinfo.businessNo = (null == strSubCompNum ? "" : strSubCompNum);   // 대표 사업자 번호
					String strSubCatId = MultiCatStore.getSubCatId(getApplicationContext(), i);
					storeinfo.catid = (null == strSubCatId ? "" : strSubCatId);
					String strName = MultiCatStore.getStoreName(getApplicationContext(), i);
					storeinfo.shopName = (null == strName ? "" : strName);   // 대표 사업자 매장명
					String strAddress = MultiCatStore.getAddress(getApplicationContext(), i);
					if ( null == strAddress )
					{
						strAddress = "";
					}
					String strSubAddress = MultiCatStore.getSubAddress(getApplicationContext(), i);
					if ( null == strSubAddress )
					{
						strSubAddress = "";
					}
					// Adds a space only when both parts are non-empty. "Main St" with "2F" gives
					// "Main St 2F", while "" with "2F" gives just "2F".
					storeinfo.shopAddress = strAddress + (( 0 != strAddress.length() && 0 != strSubAddress.length() ) ? " " : "" ) + strSubAddress;   // 대표 사업자 매장 주소 : 주소 + " " + 상세주소
					String strTelNo = MultiCatStore.getTelNo(getApplicationContext(), i);
					storeinfo.shopTelNo = (null == strTelNo ? "" : strTelNo);   // 대표 사업자 매장 전화번호
					String strMasterName = MultiCatStore.getMasterName(getApplicationContext(), i);
					storeinfo.shopOwnerName = (null == strMasterName ? "" : strMasterName);   // 대표 사업자 대표자 명
					storeinfo.recDateTime = ("");
					storeinfo.pgMainInfo = "";
					// The master key index and working key come from the single-store preferences,
					// so every migrated slot gets the same values, with fixed fallbacks when they
					// are unset.
					String strKeyIndex = StorePrefs.getMasterKeyIndex(getApplicationContext());
					storeinfo.masterkey = (null == strKeyIndex ? "00" : strKeyIndex);   // 마스터키 Index
					String strWorkingKey = StorePrefs.getWorkingKey(getApplicationContext());
					storeinfo.workkey = (null == strWorkingKey ? "ABCDEF1234567890" : strWorkingKey);
					storeinfo.tranCount = strSvrType;
					storeinfo.mainStore = (( 0 != i ) ? "" : "Y");

					stored.saveStoreInfo(true, storeinfo);
				}
			}

			stored.close();

			// Clears the source preferences only after every record is saved. The moved flag is
			// written last.
			StorePrefs.clearStore(getApplicationContext());
			MultiCatStore.clearMultiCat(getApplicationContext());
			
			MultiCatStore.setMultiTranMoved(getApplicationContext());
		}
		else
	   {
			if ( getResources().getString(R.string.MODE).compareTo("DEBUG") == 0 )
	   {
	   		StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
	   		dao.findStoreInfos(null);
	   		dao.close();
	   	}
	   }
	}
	
	/**
	 * Returns true when it has opened a follow-up screen or started a timer, and the caller must
	 * then stop. Returns false to let the menu action continue. Nothing is checked unless MSR use
	 * is enabled.
	 */
	private boolean checkSecurityState()
	{
		if ( true == TerminalSettings.isUsingMSR(getActivity()))
		{
			if ( false == TerminalSettings.isDonglePairAuth(getActivity()))
	   	{
				// With no paired dongle, pairing opens directly with work type "2". If the dongle
				// type is 0 or no main store exists, it returns false and the payment continues.
				int dongleType = PrinterModelHelper.getPrinterType(getActivity());
				if ( 0 != dongleType)
	   		{
					StoreInfoDao storeDB = new StoreInfoDao(getApplicationContext());
					StoreInfo oStoreInfo = storeDB.findMainStoreInfo();
					storeDB.close();
					if ( null == oStoreInfo)
	   			{
	   				return false;
					}
					
					Intent intent = new Intent(getApplicationContext(), SpFuncDonglePair.class);
					intent.putExtra("storeInfo", oStoreInfo);
					intent.putExtra("dongleType", dongleType);
	   			intent.putExtra("extraWorkType", String.valueOf(2));
	   			startActivity(intent);
	   			return true;
				}
			}
	   	else
	   	{
				// Key expiry is checked before integrity, so a single tap triggers at most one of
				// the two flows. The matching timer opens pairing once the 3.5 s dialog ends.
				if ( true == DongleAuthPrefs.isKeyExpired(getActivity()))
	   		{
					String strWaitMsg = "암호키 갱신이 필요합니다. 키 갱신을 준비 중 입니다...";
					showTimerDialog( strWaitMsg, 3500 );
					keyExchangeTimer.start();
	   			return true;
				}
				else if ( false == DongleAuthPrefs.isVerified(getActivity()))
	   		{
					String strWaitMsg = "동글 무결성 검증이 필요합니다. 무결성 검증을 준비 중 입니다...";
					showTimerDialog( strWaitMsg, 3500 );
					integrityTimer.start();
	   			return true;
				}
			}
		}
		
		return false;
	}
	
	private void buildMenuButtons()
	{
		// Builds the label from model name, model version, a newline, then the program version
		// plus two letters. The first letter is "D" for DEBUG mode and "R" otherwise; the second
		// is "T" for TEST operation and "R" otherwise. A debug test build therefore ends in "DT".
		String modelName = this.getString(R.string.SEC_AUTH_MODEL_NAME) + this.getString(R.string.SEC_AUTH_MODEL_VER);
		modelName += "\n";
		modelName += this.getString(R.string.STMS_PGM_VER);
	    
	    if (true == this.getString(R.string.MODE).equals("DEBUG"))
	    {
	     modelName += "D";
	    }
	    else
	    {
	     modelName += "R";
	    }
	    
	    if (true == this.getString(R.string.OPERATION).equals("TEST"))
	    {
	     modelName += "T";
	    }
	    else
	    {
	     modelName += "R";
	    }

		TextView oMainVerTxt = new TextView(this);
		oMainVerTxt.setBackgroundColor(0x00000000);
		oMainVerTxt.setTextColor(Color.BLACK);
		oMainVerTxt.setTextSize( TypedValue.COMPLEX_UNIT_PX, 20 * getScale() );
		oMainVerTxt.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		oMainVerTxt.setText(modelName);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(15*getScale());
		params.leftMargin = (int)(10*getScale());
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		mainLayout.addView(oMainVerTxt, params);

		// Positions use an 800-unit-wide grid scaled by getScale(). Three columns sit at left 30,
		// 280 and 530, each 245 wide with a 5-unit gap. Two rows sit at top 250 and 574, each 319
		// tall, and 250 + 319 + 5 = 574. The settings bar sits at top 1110 and measures 800 x 93.
		Button credit = new Button(this);   // 카드결제
		credit.setBackgroundResource(R.drawable.selector_btn_main_credit);
		// Button ids are 1001 card, 1002 cash, 1010 QR, 1004 cancel, 1005 inquiry, 1006 add-on
		// functions and 1007 settings. handleMenuClick and launchPayment branch on these values.
		credit.setId(1001);
		credit.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(250*getScale());
		params.leftMargin = (int)(30*getScale());
		params.width = (int)(245*getScale());
		params.height = (int)(319*getScale());
		
		mainLayout.addView(credit, params);

		Button cash = new Button(this);
		cash.setBackgroundResource(R.drawable.selector_btn_main_cash);
		cash.setId(1002);
		cash.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(250*getScale());
		params.leftMargin = (int)(280*getScale());
		params.width = (int)(245*getScale());
		params.height = (int)(319*getScale());
		
		mainLayout.addView(cash, params);

		Button qrcodetrade = new Button(this);   // QR코드결제
		qrcodetrade.setBackgroundResource(R.drawable.selector_btn_main_qrtrade);
		qrcodetrade.setId(1010);   // QR코드결제
		qrcodetrade.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(250*getScale());
		params.leftMargin = (int)(530*getScale());
		params.width = (int)(245*getScale());
		params.height = (int)(319*getScale());
		
		mainLayout.addView(qrcodetrade, params);

		Button cancel = new Button(this);   // 카드결제취소
		cancel.setBackgroundResource(R.drawable.selector_btn_main_cancel);
		cancel.setId(1004);
		cancel.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(574*getScale());
		params.leftMargin = (int)(30*getScale());
		params.width = (int)(245*getScale());
		params.height = (int)(319*getScale());
		
		mainLayout.addView(cancel, params);

		Button inquiry = new Button(this);   // 조회 및 신고
		inquiry.setBackgroundResource(R.drawable.selector_btn_main_inquiry);
		inquiry.setId(1005);
		inquiry.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(574*getScale());
		params.leftMargin = (int)(280*getScale());
		params.width = (int)(245*getScale());
		params.height = (int)(319*getScale());
		
		mainLayout.addView(inquiry, params);

		Button add = new Button(this);   // 부가기능
		add.setBackgroundResource(R.drawable.selector_btn_main_addfunc);
		add.setId(1006);
		add.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(574*getScale());
		params.leftMargin = (int)(530*getScale());
		params.width = (int)(245*getScale());
		params.height = (int)(319*getScale());
		
		mainLayout.addView(add, params);

		Button service = new Button(this);
		service.setBackgroundResource(R.drawable.selector_btn_main_config);
		service.setId(1007);   // 환경 설정
		service.setOnClickListener(buttonClickListener);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.topMargin = (int)(1110*getScale());
		params.width = (int)(800*getScale());
		params.height = (int)(93*getScale());
		
		mainLayout.addView(service, params);
	}

	/**
	 * Masks card numbers, clears old last-transaction data and deletes old receipt images, all
	 * against one cutoff. Any exception stops the remaining steps.
	 */
	private void deleteExpiredData()   // 3개월이 지난 데이터 Card No. 삭제
	{
		RecordDb oRecordDb = null; 
		oRecordDb = new RecordDb(this.getActivity());

		try
	   {
			Calendar calendar = Calendar.getInstance();

			Logger.trace();
			Logger.trace();
			calendar.add(Calendar.MONTH, -3);

			ContentValues updateValues = new ContentValues();

			// The cutoff is the last second of the day three months back, in yyyyMMddHHmmss form.
			// One is added to the month because Calendar months start at 0.
			String now = String.format("%04d%02d%02d235959",
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH) + 1,
							calendar.get(Calendar.DAY_OF_MONTH) 
							);

			// Plain string comparison is enough here because both sides are fixed-width 14-digit
			// timestamps, so text order matches time order.
			String whereClause = "approvalDate <= '" + now + "'" ;

			Logger.debug("** Where SQL [" + whereClause + "]");

			updateValues.put("cardNum", "############");

			// Matching rows are only logged, with the card number hidden. A single update with the
			// same where clause then replaces the card number of all of them with the mask.
			Cursor oRecordCursor = oRecordDb.querySign("Sign", whereClause);
			Logger.debug("apply3MonthTranCardNoDelete() **********");
			Logger.debug(" At 3 month least count : " + oRecordCursor.getCount());
			Logger.debug("****************************************");
			if ( null != oRecordCursor && 0 < oRecordCursor.getCount() )
			{
				do
				{
					Logger.debug("Date :" + oRecordCursor.getString(10));
					Logger.debug("AppNo :" + oRecordCursor.getString(9));
					Logger.debug("CardNo : ****");
					Logger.debug("Money :" + oRecordCursor.getString(6));
					Logger.debug("****************************************");
					
				} while (oRecordCursor.moveToNext());
				oRecordDb.updateRecord("Sign", updateValues, whereClause);
			}

			if(oRecordCursor != null)
			{
				oRecordCursor.close();
			}
			
			// Reads the last-transaction date from key 23011 and compares its first six characters
			// with the cutoff's yyMMdd, which is now.substring(2, 8). If the stored date is on or
			// before the cutoff, the stored transaction info is cleared.
			if ( TranPrefs.isInitialized(getActivity()) )
	   	{
				String strLastDate = TranPrefs.getTranString(getActivity(), 23011);   // 최종거래일
				Logger.debug("[LASTTRAN] **** strLastDate.substring(2, 8) = " + strLastDate.substring(2, 8));
				Logger.debug("[LASTTRAN] **** strDate.substring(2, 8) = " + now.substring(2, 8));
				
				if ( Long.parseLong(strLastDate.substring(0, 6)) <= Long.parseLong(now.substring(2, 8)))
				{
					TranPrefs.clearTranInfo(getActivity());
				}
			}
			
			// Scans the external Pictures directory and skips the user signature images. Files
			// named "Receipt_..." are split on "_", and their third field is read as a yyMMdd
			// number. A receipt is deleted when that number is at or before the cutoff.
			String strDirPath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			File oDir = new File(strDirPath);
			File[] oFiles = oDir.listFiles();
			for ( File oFile : oFiles)
			{
				
				if ( true == oFile.getName().equals("UserSign.bmp") || true == oFile.getName().equals("UserSign.png"))
				{
					continue;
				}

				String[] strAryTemp = oFile.getName().split("_");
				
				if ( true == oFile.canRead() && strAryTemp[0].equals("Receipt"))
				{
					Logger.debug("[RECEIPT] **** strAryTemp[2] = " + strAryTemp[2] );
					Logger.debug("[RECEIPT] **** strDate.substring(2, 8) = " + now.substring(2, 8));
					
					if ( Long.parseLong(strAryTemp[2]) <= Long.parseLong(now.substring(2, 8)))
					{
						oFile.delete();						
					}
				}
			}
		}
		catch ( Exception e )
	   {
			// Any exception ends the remaining cleanup and is only logged. Examples are a third
			// name field that does not parse or a file name with fewer than three fields.
			Logger.error(e);
		}
	}

	/**
	 * Clears the native data parameters and shows a ReceiptDialog if a readable receipt file is
	 * left in the cache directory. It then runs the three-month cleanup.
	 */
	private void onStartupCleanup()
	{
		CommNative.clearDataParam();

		File inDir = new File(getCacheDir().getAbsolutePath());
		File[] nameArr = inDir.listFiles();

		// only the first file other than the user signature is checked
		for (File fd : nameArr)
		{
			if ( true == fd.getName().equals("UserSign.bmp") || true == fd.getName().equals("UserSign.png") )
			{
				continue ;
			}
			
			String[] strAryTemp = fd.getName().split("_");
			if (fd.canRead() && strAryTemp[0].equals("Receipt"))
			{
				new ReceiptDialog( MainMenu.this, null ).show();
			}
			break;
		}

		deleteExpiredData();
	}

	/**
	 * Loads the pending transaction's stored fields into the native parameters under fixed codes
	 * and connects with the stored server type. On success it calls handleMenuClick again with the
	 * same button id, so the tapped action continues. On failure or cancel the user stays on the
	 * menu.
	 */
	private void startAuthTransaction(final int menuID)
	{
		String strSvrType = TransactionRData.getRDataSvrType(getApplicationContext());

		CommNative.initTranParam(153);

		CommNative.putDataParam(2001, "01");
		CommNative.putDataParam(3005, "98765");
		CommNative.putDataParam(3004, TransactionRData.getRDataSave(getActivity()));
		CommNative.putDataParam(3002, TransactionRData.getRDataAppDate(getActivity()));
		CommNative.putDataParam(3000, TransactionRData.getRDataAppNo(getActivity()));
		CommNative.putDataParam(3001, TransactionRData.getRDataBnsAppNo(getActivity()));

		new InquiryController(this, new InquiryController.TransactionCallback()
		{
		@Override
			public void onSuccess()
		{
				handleMenuClick(menuID);
			}

			@Override
			public void onFailure()
		{
			}

			@Override
			public void onCancel()
		{
			}
		}).connectWithRetry( strSvrType, 1, true);
	}
	
	/**
	 * Applies its checks in a fixed order: permissions (request code 200), then a stored store for
	 * the payment ids, then checkSecurityState for ids 1001, 1004 and 1003. Only after all three
	 * does it dispatch. When there are no stores, it opens the merchant info download and passes
	 * the scale.
	 */
	public void handleMenuClick(int buttonID)
	{
		if ( false == PermissionUtils.checkAndRequestPermissions(MainMenu.this, MainMenu.this, 200) )
		{
			return ;
		}
		
		if ( 1001 == buttonID || 1004 == buttonID || 1002 == buttonID || 1003 == buttonID || 1010 == buttonID )
		{   
			StoreInfoDao storeDB = new StoreInfoDao(getApplicationContext());
			int nCount = storeDB.countStoreInfos();
			storeDB.close();
			if ( 0 == nCount )
	   	{
				Intent local = new Intent(getActivity(),  SpFuncMchInfoDownTotal.class);
				local.putExtra("scaleRate", getScale());
				startActivity(local);
				return ;
			}
		}
		
		if ( ( 1001 == buttonID || 1004 == buttonID || 1003 == buttonID) && true == checkSecurityState() )
		{
			return ;	
		}
		
		Intent intent = null;

		switch (buttonID)
		{
		
		case 1005:
			intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.InquiryMenu.class);
			break;
		case 1006:
			intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.AddFunc.class);   // 부가기능
			break;
		case 1007:
			intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.MenuFunc.class);
			break;
		default:

			// Any button outside 1005 to 1007 ends up here. A valid pending transaction is always
			// sent first, and payment is retried only after it succeeds.
			if ( true == TransactionRData.isRDataValid(getActivity()))
			{
				startAuthTransaction(buttonID);
				return;
			}

			// Without the multi-store option, only the main store is used. If there is none, the
			// tap falls through to the "no store information" message.
			if ( !MultiCatStore.isMultiTransOption(getApplicationContext()))
			{
				StoreInfoDao storeDB = new StoreInfoDao(getApplicationContext());
				StoreInfo oStoreInfo = storeDB.findMainStoreInfo();
				storeDB.close();

				if ( null != oStoreInfo)
				{
					launchPayment(buttonID, oStoreInfo, false);
				
					return ;
				}
			}
			else
			{
				ArrayList<String> listts = new ArrayList<String>();
				ArrayList<String> indexs = new ArrayList<String>();

				StoreInfoDao storeDB = new StoreInfoDao(getApplicationContext());
				ArrayList<StoreInfo> storeinfos = storeDB.findStoreInfos(null);
				storeDB.close();

				int count = 0;
				for ( StoreInfo store : storeinfos
						)
				{
					// Each list entry reads "shopName [serverType]" and sits at the same position
					// as its record in storeinfos.
					listts.add(store.shopName + " [" + store.serverType + "]");
					indexs.add(String.valueOf(count));
					count++;
				}

				if ( 0 != listts.size())
				{
					// With exactly one store, the payment starts directly, without a selection
					// dialog.
					if ( 1 == listts.size() )
			      {
						launchPayment(buttonID, storeinfos.get(0), false);
						return ;
					}
					
					ListDialog listDialog = new ListDialog( this, listts, new ListDialog.ItemSelectedListener()
					{
					@Override
						public void onItemSelected(int resultCode, int itemIdx)
					{
							// indexs holds each row's own position, so itemIdx maps to the same entry
							// in storeinfos.
							int index = Integer.parseInt(indexs.get(itemIdx));

							final StoreInfo oStoreInfo = storeinfos.get(index);
							// Reads this activity's own "cancelTranType" extra. The per-business
							// cancel check is applied only when a store is picked from the list.
							if ( true == getExtraString("cancelTranType").equals("creditTranCancel") 
									&& !Logger.isCancelAllowed(getActivity(), oStoreInfo.businessNo))
							{
								showDialogAndFinish( 2, "사용불가", "해당 사업자는 취소가 불가능합니다\n가맹본사에 문의하세요");
								return ;
							}
							
							launchPayment(buttonID, oStoreInfo, false);
						}
					});

					listDialog.setTitleText("거래가맹점 선택 (총 : " + listts.size() + ")");
					// The dialog cannot be dismissed, so the user has to pick a store.
					listDialog.setCancelable(false);
					listDialog.show();
					return;
				}
			}
			
			// Reached when single-store mode has no main store or multi-store mode finds no
			// stores.
			showTimerDialog( "가맹점 정보가 없습니다.\n가맹점 정보를 추가하세요", 3500 );
			return ;
		}

		startActivity(intent);
	}
	
	/**
	 * Opens the screen for the payment button with the chosen store attached as "storeInfo".
	 * bChecked true skips the PG filler step for card payments; every call here passes false.
	 */
	public void launchPayment(int ButtonID, StoreInfo oStoreInfo, boolean bChecked)
	{
		Intent intent = null;
		switch(ButtonID)
		{
		case 1001 :
			// Card payments for a PG store first go to PGFillerActivity under request code 10000.
			// onActivityResult then opens Credit with the returned filler.
			if ( false == bChecked && 0 == oStoreInfo.serverType.compareTo("PG"))
			{
				intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.PGFillerActivity.class);
				intent.putExtra("storeInfo", oStoreInfo);
				startActivityForResult(intent, 10000);
				return;
			}
			
			intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.Credit.class);
			break;
		case 1002 :
			intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.CashTypeSelect.class);
			break;
		case 1010 :   // QR 결제
			{
	   			// Three checks run in turn: a Google Play services code other than 0 stops here
	   			// and shows that code, then the device must support a camera, then PG stores are
	   			// turned away.
	   			int googlePlayCode = PermissionUtils.checkGooglePlayServices(getApplicationContext());

	   			if ( 0 != googlePlayCode )
	   	   {
	   				showErrorDialog(3, "에러!", "Google Play 서비스를 사용 할 수 없는 환경입니다\n에러코드 = " + googlePlayCode);
	   				return ; 		
	   			}
	   			
	   			if ( false == PermissionUtils.isCameraSupported(getApplicationContext()))
	   	   {
	   				showErrorDialog( 3, "에러!", "본 장비를 카메라를 지원하지 않습니다");
	   				return ;
	   			}

				if ( 0 == oStoreInfo.serverType.compareTo("PG"))
				{
					String strWaitMsg = "PG 가맹점은 아직 지원하지 않습니다";
					showTimerDialog( strWaitMsg, 3500 );
					return ;
				}

				intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.EmvQrControl.class);
			}
			
			break;
		case 1004:
			intent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.CancelMenu.class);
			break;
		}

		intent.putExtra("storeInfo", oStoreInfo);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the PG filler request. A result other than RESULT_OK leaves the user on the
		// menu.
		if ( requestCode == 10000)
		{
			if ( resultCode == RESULT_OK)
			{
				StoreInfo oStoreInfo = data.getParcelableExtra("storeInfo");
				String filler = data.getStringExtra("filler");
				Intent creditintent = new Intent(this, com.dranodex.secapps.mobileterminalsolution.ui.Credit.class);
				creditintent.putExtra("storeInfo", oStoreInfo);
				creditintent.putExtra("pgFiller", filler);
				startActivity(creditintent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both flags are set before super.onCreate, so they are already in place while the base
		// activity's onCreate runs.
		setSkipNavBar( true);
		setSessionManaged( false);
		// Cleared in onDestroy, so getInstance returns null once this activity is gone.
		instance = MainMenu.this;
		super.onCreate(savedInstanceState);

		mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundResource(R.drawable.bg_main_menu);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		this.setContentView(mainLayout, params);

		// mainLayout must exist before the buttons are added. The store migration runs before the
		// startup cleanup.
		buildMenuButtons();
		buildNavBar();
		onStartupCleanup();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelled here so the idle countdown cannot run the cleanup or call finish after the
		// activity is destroyed.
		idleTimeoutTimer.cancel();
		instance = null;
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Every requested permission must be granted, and one denial shows the error dialog. An
		// empty result array counts as allowed. The tap that triggered the request is not
		// replayed, so the user has to tap again.
		if ( 200 == requestCode )
		{
			boolean allowed = true;
			if ( grantResults.length > 0 )
			{
				for ( int i = 0; i < grantResults.length; i++ )
				{
					if ( PackageManager.PERMISSION_GRANTED == grantResults[i] )
					{
						allowed = true;
					}
					else
					{
						allowed = false;
						break;
					}
				}
			}
			else
			{
				allowed = true;
			}

			if ( true == allowed )
			{
				// 모두 권한 사용 허용이 된 경우
			}
			else
			{
				showErrorDialog(3, "권한 사용 허용 필요", "휴대폰의 기능 사용 권한이 허가되어야 합니다");
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();   // Always call the superclass method first
		// Returning to the menu stops the idle countdown started in onStop.
		idleTimeoutTimer.cancel();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Clears the SecurityGuard cache each time the menu leaves the screen. Cancelling before
		// start restarts the countdown from the full 30 minutes.
		SecurityGuard.clearCache();
		idleTimeoutTimer.cancel();
		idleTimeoutTimer.start();
	}
}
