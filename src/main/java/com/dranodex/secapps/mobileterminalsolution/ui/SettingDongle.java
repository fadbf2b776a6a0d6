/*
 * Builds a settings form with two combos, one turning the card dongle on or off and one picking
 * its model, and turns each selection into TerminalSettings writes. Combo changes come through the
 * form listener to handleStateChange, which for the BLE model first checks BLE support and runtime
 * permissions, then stores the model type and may offer a connection test. Accepting that offer
 * launches BluetoothParingList for a result, and a good result leads to a success dialog or, for
 * printer type 15, a print test offer. The print and socket tests post result codes to a static
 * Handler, which reaches the live screen through the static instance set in onCreate and cleared
 * in onDestroy.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.dranodex.secapps.dongle.BluetoothConnection;
import com.dranodex.secapps.dongle.PrinterHelper;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.util.PermissionUtils;

import java.util.ArrayList;

public class SettingDongle extends InputFormActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Passed to PermissionUtils and matched again in onRequestPermissionsResult, so both sides
	 * must use this same value.
	 */
	private static int permissionRequestCode = 100;
	/**
	 * Lets the static handler reach the current screen; null whenever no instance is alive.
	 */
	private static SettingDongle instance;
	/**
	 * While null, both tests connect by device name instead of by address.
	 */
	private String bluetoothAddress = null;
	/**
	 * Takes result codes posted by the print test thread and the socket test and hands them to
	 * findInputItem; messages arriving after onDestroy are dropped by the null check.
	 */
	private static Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(getInstance() == null)return;
			try
			{
				getInstance().findInputItem(msg.what);
			}
			catch (Exception e)
			{
				Logger.logException(e);	
			}
		};
	};
	
	
	/**
	 * Closes whatever dialog is showing, then reports a test outcome: 1000 and 3000 are successes,
	 * 1002 and 3001 failures, and any other code only dismisses the dialog.
	 */
	private void findInputItem(int i)
	{
		this.dismissCurrentDialog();
		
		switch(i)
		{
		case 1000 :
				
			showErrorDialog(3, "프린트 인쇄 성공!", "테스트 페이지가 정상 출력되었습니다.");
			
			// Only a successful test page marks the printer as in use; a failed print leaves the
			// flag unchanged.
			TerminalSettings.setPrinterUse(this.getActivity(), true);
			break;
		case 1002 :
		
			showErrorDialog(2, "프린트 연결 오류!", "프린트 연결에 실패하였습니다.");
			break;
		case 3000 :
			showErrorDialog(3, "연결 성공!", "정상 연결되었습니다.");
			break;
		case 3001 :
			showErrorDialog(2, "연결 실패!", "연결에 실패하였습니다.");
			break;
		}
	}
	
	
	
	/**
	 * Combo values are 1-based positions in the option lists built by initItems, so for item 1000,
	 * value 1 is the first option and 2 the second.
	 */
	private void handleStateChange(int iID, int iValue) //상태 값이 변경되면 호출
	{
		
		if(iID == 1000)//동글 사용 여부
		{
			if(iValue == 1) //비사용
			{
				// Turning the dongle off is refused when the other payment path is not enabled,
				// and the method returns before anything is saved.
				if(! TerminalSettings.isPayonUse(getActivity()))
				{
					showDialogAndFinish(2, "설정 오류!", "비사용 설정 불가! 결제 가능한 수단이 없습니다.");
					return;
				}
				
				
				hideEntry(1001);
				
				TerminalSettings.setUsingMSR(getActivity(), false);
			}
			else if(iValue == 2)//사용
			{ 
				
				TerminalSettings.setUsingMSR(getActivity(), true);
				showEntry(1001);
			}
			return;
			
		}
		else if(iID == 1001)//동글 기기 타입
		{
			// Maps the stored printer type back to a combo position using the same table as
			// initItems; e.g. type 16 gives 4, and any unlisted type gives 1.
			int iCurUsingMSRType = 1;
			
			switch(PrinterModelHelper.getPrinterType(getActivity()))
			{
			case 14 :
				iCurUsingMSRType = 3;
				break;
			case 15 :
				iCurUsingMSRType = 2;
				break;
			case 16 :
				iCurUsingMSRType = 4;
				break;
			case 17 :
				iCurUsingMSRType = 5;
				break;
			case 18 :
				iCurUsingMSRType = 6;
				break;
			default:
				iCurUsingMSRType = 1;
				break;
			}
			
			// Position 3 needs BLE; while permissions are still being requested the method stops
			// here, and onRequestPermissionsResult calls it again with (1001, 3) once every
			// permission is granted.
			if(iValue == 3)
			{
				if(PermissionUtils.isBleSupported(this) == false)
				{
					showDialogAndFinish(2, "설정 오류!", "블루투스 BLE 미지원 핸드폰 입니다");
					return;
				}
				
				//권한 획득 실패시 그 다음 메소드로 이동 하지 않음
				if(PermissionUtils.checkAndRequestPermissions(this, this, permissionRequestCode) == false)
				{
					return;
				}
			}
			
			//선택 값변경
			Logger.debug("***** iValue = " + iValue);
			// Reselecting the current model does nothing.
			if(iValue != iCurUsingMSRType)
			{
				boolean bInitPairing = false;
				// Switching only between positions 1 and 3 keeps the stored pairing; e.g. going
				// from type 14 (position 3) to position 1 keeps it, while going from position 3 to
				// 2 clears it.
				if((1 == iValue && 3 == iCurUsingMSRType) || (3 == iValue && 1 == iCurUsingMSRType))bInitPairing = true;
				
				if(bInitPairing == false) //페어링이 해제될때
				{
					TerminalSettings.setDonglePairAuth(getActivity(), false);
					
					//매칭된 동글리더 인증정보를 삭제한다.
					DongleAuthPrefs.clearAuth(getActivity());
				}
				
				// Stores the model type for the chosen position; positions 2, 3, 5 and 6 then
				// offer a connection test, while 1 and 4 save without a prompt.
				switch(iValue)
				{
				case 1 : //M220
					TerminalSettings.setUsingMSRType(getActivity(), 13);
					return;
				case 2 : //M230
					TerminalSettings.setUsingMSRType(getActivity(), 15);
					showConnectTestPrompt();
					return;
				case 3 : //M220 B
					TerminalSettings.setUsingMSRType(getActivity(), 14);
					showConnectTestPrompt();
					return;
				case 4 : //M240
					TerminalSettings.setUsingMSRType(getActivity(), 16);
					return;
				case 5 : //M241
					TerminalSettings.setUsingMSRType(getActivity(), 17);
					showConnectTestPrompt();
					return;
				case 6 : //M250
					TerminalSettings.setUsingMSRType(getActivity(), 18);
					showConnectTestPrompt();
					return;
				}
			}	
		}
	}

	
	private static SettingDongle getInstance()
	{
		return instance;
	}
	
	/**
	 * Button code 5002 is the one onTestAction answers by starting Bluetooth pairing.
	 */
	private void showConnectTestPrompt()
	{
		this.showDialogWithButtonCode(3, 5002, "연결 테스트 진행?", "연결 테스트를 진행할까요?", "진행", "닫기");
	}
	
	/**
	 * Button code 5000 is the one onTestAction answers by running the print test thread.
	 */
	private void showPrintTestPrompt()
	{
		this.showDialogWithButtonCode(3, 5000, "테스트 인쇄 진행?", "테스트 인쇄를 진행할까요?", "인쇄하기", "닫기");
	}

	
	
	/**
	 * Builds both combos from the current settings and installs the listener; onCreate calls it
	 * once, after setting instance.
	 */
	private void initItems() 
	{
		int printType = PrinterModelHelper.getPrinterType(this);
		int iCurUsingMSR = 1;
		int iCurUsingMSRType = 1;
		
		if(TerminalSettings.isUsingMSR(this.getActivity()))
		{
			iCurUsingMSR = 2;
		}
		
		switch(printType)
		{
		case 14 :
			iCurUsingMSRType = 3;
			break;
		case 15 :
			iCurUsingMSRType = 2;
			break;
		case 16 :
			iCurUsingMSRType = 4;
			break;
		case 17 :
			iCurUsingMSRType = 5;
			break;
		case 18 :
			iCurUsingMSRType = 6;
			break;
		default:
			iCurUsingMSRType = 1;
			break;
		}

		
		ComboItem rootCombo = new ComboItem(1000, "동글 사용 여부", "비사용", "사용", iCurUsingMSR);
		this.addComboItem(rootCombo);
		

		ArrayList<String> options = new ArrayList<String>();
		
		options.add("M220");
		options.add("M230");
		options.add("M220 B");
		options.add("M240");
		options.add("M241");
		options.add("M250");
		
		ComboItem comboItem = new ComboItem(1001, "동글 기기 타입", options, iCurUsingMSRType);
		// The second argument is true while the dongle is off, the same state in which
		// handleStateChange hides entry 1001.
		addComboItem(comboItem, !TerminalSettings.isUsingMSR(this.getActivity()));
		
		// Each branch is wrapped in try/catch, so an exception is logged rather than thrown out of
		// the listener.
		setListener(new NavigableActivity.ResultListener(){

			@Override
			public void onResult(int iResultCode, int iItemID, int iInputValue) {
				switch(iResultCode)
				{
				case 31004 : //콤보 항목 변경시
					try
					{
						SettingDongle.this.handleStateChange(iItemID, iInputValue);
					}
					catch(Exception e)
					{
						Logger.logException(e);
					}
					break;
				case 31002 : //버튼 동작
					try
					{
						SettingDongle.this.onTestAction(iItemID, iInputValue);
					}
					catch(Exception e)
					{
						Logger.logException( e);
					}
					break;
				}
			}
			
		});

	}
	
	/**
	 * Checks Bluetooth readiness for the current model and either opens the pairing list with
	 * request code 1000, which onActivityResult handles, or shows why it cannot.
	 */
	private void startBluetoothPairing()
	{
		String errMsg = null;
		String pairingName = null;
		String deviceName = null;
		int printType = PrinterModelHelper.getPrinterType(getActivity());
		
		int iResult = BluetoothParingList.checkBluetooth(PrinterModelHelper.getPrinterModelCode(this), this, this);
		
		switch(iResult)
		{
		// Codes 0, -5 and -8 all go on to the list; every other code maps to an error message, and
		// unknown codes get a generic one.
		case 0 :
		case -5 :
		case -8 :
			
			deviceName = PrinterModelHelper.getPrinterDisplayName(this);
			pairingName = PrinterModelHelper.getPrinterShortName(this);
			int isM220Type = 0;
			
			// Only printer type 14 sets the bluetoothType extra to 1.
			if(14 == printType)isM220Type = 1;
			
			Intent intent = new Intent(this, BluetoothParingList.class);
			intent.putExtra("deviceName", deviceName);
			intent.putExtra("paringName", pairingName);
			intent.putExtra("bluetoothType", isM220Type);
			intent.putExtra("viewType", 1);
			
			this.startActivityForResult(intent, 1000);
			break;		
		case -4 :
			errMsg = "핸드폰 OS 버전이 너무 낮습니다";
			break;
		case -3 :
			errMsg = "블루투스 BLE 지원 불가 핸드폰입니다";
			break;
		case -1 :
			errMsg = "블루투스 비 지원 핸드폰 입니다";
			break;
		case -2 :
			errMsg = "블루투스가 꺼져 있습니다";
			break;
		default:
			errMsg = "블루투스를 연결할 수 없습니다";
			break;
		}
		
		// Mirrors the proceeding cases above, so errMsg is non-null whenever this dialog is shown.
		if(-8 != iResult &&
				0 != iResult &&
				-5 != iResult)
		{
			showErrorDialog(2, "연결 실패", errMsg);
		}
	}
	
	/**
	 * The first argument is compared with 10002, and the second picks the action: 5000 print test,
	 * 5002 pairing, 5003 socket test; the listener passes its item id first and its input value
	 * second.
	 */
	public void onTestAction(int resultCode, int iItemID)
	{
		switch(iItemID)
		{
		case 5000 :
			if(resultCode == 10002)
			{
				// Connecting and sending run off the calling thread; outcomes come back through
				// messageHandler as 1000 or 1002, and any exception also ends as 1002.
				Thread connector = new Thread()
				{
					@Override
					public void run() 
					{
						try
						{
							boolean isConnect; 
							if(bluetoothAddress == null)
								isConnect = BluetoothConnection.connectDevice("SMT-M230");
							else
								isConnect = BluetoothConnection.connectByAddress(bluetoothAddress);
							
							Logger.debug("**** isConnect? = " + isConnect);
							
							if(isConnect)
							{
								//장치 명령 전송
								byte[] cmd = new byte[]{0x02, 0x06, 0x0b, 0x01, 0x0e, 0x01, 0x31, 0x00, 0x01,(byte) 0xf0, (byte) 0x98, (byte) 0xc7, 0x03};
								// The command frame goes out before the text; the test page is
								// then built from CRLF-separated lines.
								BluetoothConnection.send(cmd);
								PrinterHelper.getNulString();
								String printMsg = (PrinterHelper.getCrlfString() + " SMT-M230 프린터 및 연결 테스트 " + PrinterHelper.getCrlfString());
								printMsg += (PrinterHelper.getCrlfString() + "--------------------------------" + PrinterHelper.getCrlfString());
								printMsg += (PrinterHelper.getCrlfString());
								printMsg += (" 이 문구가 보이신다면, 프린터" + PrinterHelper.getCrlfString());
								printMsg += (" 연결이 정상입니다. " + PrinterHelper.getCrlfString());
								printMsg += (PrinterHelper.getCrlfString());
								printMsg += ("--------------------------------" + PrinterHelper.getCrlfString());
								printMsg += (PrinterHelper.getCrlfString());
								printMsg += (PrinterHelper.getCrlfString());
								printMsg += (PrinterHelper.getCrlfString());
								
								// getBytes throws if KSC5601 is unsupported. The catch logs it
								// and posts the failure code.
								BluetoothConnection.send(printMsg.getBytes("KSC5601"));
					
								// Success is posted only after both sends return without throwing.
								messageHandler.sendEmptyMessage(1000);
							}
							else
							{
								messageHandler.sendEmptyMessage(1002);
							}
						}
						catch (Exception e) {
							Logger.logException(e);
							messageHandler.sendEmptyMessage(1002);
						}
					}
				};
				
				connector.start();
			}
			break;
		case 5002 : 
			switch(resultCode)
			{
				case 10002 : //확인 버튼 동작
					startBluetoothPairing();
					break;
			}
			break;
		case 5003 : //블루투스 소켓 연결 테스트
			switch(resultCode)
			{
				case 10002 : //확인 버튼 동작
					// Unlike the print test, this connect runs on the caller's thread; its result
					// still goes through messageHandler as 3000 or 3001.
					boolean isConnect; 
					if(bluetoothAddress == null)
						isConnect = BluetoothConnection.connectDevice("SJ");
					else
						isConnect = BluetoothConnection.connectByAddress(bluetoothAddress);
					
					Logger.debug("**** isConnect? = " + isConnect);
					
					if(isConnect)
					{
						messageHandler.sendEmptyMessage(3000);
					}
					else
					{
						messageHandler.sendEmptyMessage(3001);
					}
					break;
			}
			break;
		}
	}
	
	/**
	 * Handles the pairing list result; a missing result extra reads as -1 and, like any non-zero
	 * result or a cancel, shows nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		int printerType = PrinterModelHelper.getPrinterType(this.getActivity());
		
		if(1000 == requestCode)
		{
			if(Activity.RESULT_OK == resultCode)
			{
				int iResult = data.getIntExtra("result", -1);
				
				if(iResult == 0)
				{
					
					// Printer type 15 gets a print test offer instead of a plain success dialog.
					if(15 == printerType)
					{
						showPrintTestPrompt();
					}
					else
					{
						showErrorDialog(3, "동글 연결 성공!", "동글이 정상적으로 연결되었습니다");	
					}
				}
			}
			return;
		}
		// Other request codes go to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears the static reference only if it still points here, so a newer instance that
		// already registered itself is kept.
		if(instance == this)instance = null;
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Registered before the form is built so posted results can reach this screen.
		instance = this;
		
		this.setTitle("동글 설정");
		this.initItems();
		

	}



	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Treats the request as granted only if every result is PERMISSION_GRANTED, and an empty
		// result array also counts as granted; e.g. [GRANTED, DENIED] stops at index 1 with
		// iSuccess 0.
		if(requestCode == permissionRequestCode)
		{
			int iSuccess = 0;
			
			if(grantResults.length > 0)
			{
				for(int i = 0; i < grantResults.length; i++)
				{
					if(PackageManager.PERMISSION_GRANTED == grantResults[i])iSuccess = 1;
					else
					{
						iSuccess = 0;
						break;
					}
				}
			}
			else iSuccess = 1;
			
			if(1 != iSuccess)
			{
				showErrorDialog(3, "권한 사용 허용 필요", "휴대폰의 기능 사용 권한이 허가되어야 합니다");
				return;
			}
			
			// Replays the BLE model selection now that permissions are held; it re-checks them and
			// goes on to save type 14.
			handleStateChange(1001, 3);
			
		}
	}	

	
}
