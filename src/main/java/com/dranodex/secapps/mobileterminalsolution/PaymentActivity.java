/*
 * Runs a QR and barcode payment screen that either approves a new payment (payMode 0) or cancels
 * an earlier one, entered by hand or from a receipt barcode (payMode 1), or taken from the last
 * stored transaction (payMode 2). restoreBrightness builds the input items for the mode and
 * installs a ResultListener that routes control-type codes to the keypad, dialog, combo and dongle
 * handlers. The keypad's enter key checks amounts and then opens BarcodeCaptureActivity, and
 * onActivityResult routes the scanned code to a per-scheme method that fills CommNative
 * transaction parameters. Each scheme either shows a confirmation dialog, whose answer returns
 * through onEventResult or onControlEvent, or calls eventListener.onResult directly with a
 * 40000–40004 code. Every exit path clears CommNative's transaction parameters before finishing.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.TimedMessageDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.CodeClassifier;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the screen state in instance fields: keypad handlers fill them in approval mode, and they
 * are restored from TranPrefs in last-transaction cancel mode. The protected getters then expose
 * them.
 */
public class PaymentActivity extends DonglePaymentActivity {
	protected static int lastFocusId = -1;
	/**
	 * Set after each successful capture in onActivityResult. showPaymentChoice re-dispatches this
	 * same code when the user picks a scheme by hand after rejecting a confirmation.
	 */
	protected com.google.android.gms.vision.barcode.Barcode scannedBarcode;
	ListDialog listDialog = null;
	
	/**
	 * Holds 0 for approval, 1 for manual or receipt cancel and 2 for last-transaction cancel. It
	 * selects the init code (16, 66, 96 for approval against 17, 67, 100 for cancel) and decides
	 * whether a send method confirms first or reports at once.
	 */
	public int payMode = 0;
	/**
	 * Set to 1 when the user says the receipt has a barcode, so the next scan is parsed as receipt
	 * JSON. It is 0 when there is no barcode, and set to 2 after receipt JSON names a scheme that
	 * needs a fresh scan, so that second capture goes to dispatchBarcode.
	 */
	public int qrFlow = 0;
	/**
	 * When true, amounts carry the "원" suffix and service fee and VAT are calculated. When false,
	 * amounts are points with a "P" suffix and calculateAmounts stops after the zero check.
	 */
	protected boolean useWon = true;
	
	/**
	 * Holds the original transaction date as six digits (yyMMdd), sent as parameter 23016 on every
	 * cancel request. It comes from the date combo (procDongleError), the receipt JSON, or the
	 * first six characters of the stored transaction datetime.
	 */
	private String tranDate = null;
	/**
	 * amount is the total charged. payAmount is the base left after included service fee and VAT
	 * are taken out. surcharge is the VAT actually applied and serviceFee the tax-free or service
	 * part. tipAmount and surtax only hold suggested values for the direct-entry fields.
	 */
	private long amount = 0L;
	private long surcharge = 0L;
	private long payAmount = 0L;
	private long installMonths = 0L;
	private long tipAmount = 0L;
	private long surtax = 0L;
	private long serviceFee = 0L;

	/**
	 * Receives the 40000–40004 request codes. It is separate from the screen ResultListener
	 * installed through setListener, and is assigned only through setEventListener.
	 */
	private ResultListener eventListener = null;
	public int payMethod = 0;
	/**
	 * Read by procDongleCommand for id 10001 and changed through procCardInserted.
	 */
	private boolean finishOnCancel = true;

	private RelativeLayout layoutTop = null;
	private RelativeLayout layoutBottom = null;
	private RelativeLayout.LayoutParams layoutParams = null;
	/**
	 * When false, the installment field 51004 is left out of the approval screen even if
	 * installments are enabled in TerminalSettings.
	 */
	private boolean installEnabled = true;
	private boolean finishing = false;
	private boolean busy = false;
	
	private String traceNo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setShowLogo(true);
		super.onCreate(savedInstanceState);
		super.setCustomBack(true);
		this.setSessionManaged(false);
		this.putMerchantParams(this.storeInfo);
	}
	/**
	 * Returns the applied VAT: the entered value when VAT is entered directly, otherwise the value
	 * calculateAmounts computed.
	 */
	protected long getTaxAmount() {
		return this.surcharge;
	}
	/**
	 * Builds three combo wheels: years from the current year minus one to plus one, months 01–12
	 * and days 01–31 for every month. It preselects today, hides the keypad and shows the combo.
	 * The chosen values come back as id 12001 in procDongleError, which turns them into tranDate.
	 */
	private void procCardRemoved() {
		ArrayList<ArrayList<String>> items = new ArrayList<ArrayList<String>> ();
		{
			ArrayList<String> yyyys = new ArrayList<String>();
			for (int i=-1; i<=1; i++) yyyys.add( String.valueOf(DateUtil.currentYear()+i) );
			items.add(yyyys);
		}
		{
			ArrayList<String> MMs = new ArrayList<String>();
			for (int i=1; i<=12; i++) MMs.add( String.format("%02d",i) );
			items.add(MMs);
		}
		{
			ArrayList<String> dds = new ArrayList<String>();
			for (int i=1; i<=31; i++) dds.add( String.format("%02d",i) );
			items.add(dds);
		}
		{
			ArrayList<String> saves = new ArrayList<String>();
			saves.add(String.valueOf(DateUtil.currentYear()));
			saves.add(String.format("%02d", DateUtil.currentMonth()));
			saves.add(String.format("%02d", DateUtil.currentDay()));
			this.hideKeypad();
			this.showCombo("원 거래 년/월/일을 선택해주세요.", items, saves);
		}
	}
	/**
	 * Used on the cancel screen. It reads the approval amount field 20003, strips the "원" suffix
	 * and grouping, and sets both amount and payAmount to it while zeroing tip and surtax. A zero
	 * amount shows a prompt and returns false so the caller stays on the field.
	 */
	private boolean validateAmount() {
		String input = this.getInputItem(20003).getValue().replace("원", Logger.emptyString());
		this.payAmount = Long.parseLong(Logger.stripFormat(input));
		this.amount = this.payAmount;
		this.tipAmount = 0L;
		this.surtax = 0L;		
		if( this.amount==0 ) {
			this.showTimedMessage("금액을 입력해 주세요.");
			return false;
		}
		return true;
	}
	
	/**
	 * Recomputes every amount field from the keypad fields on each call, so it can run again as
	 * focus moves from 51001 to 51003. The service fee is settled first and VAT is computed on
	 * what remains of payAmount. Example with a 10% service rate, service included and not direct,
	 * and a 10% VAT included: 11,000 gives serviceFee 1,100 and payAmount 9,900. VAT is then
	 * 9,900*10/110 = 900, so payAmount becomes 9,000 and amount stays 11,000.
	 */
	private boolean calculateAmounts() {
		String totalWon = this.getInputItem(51001).getValue().replace(true == this.useWon ? "원" : "P", Logger.emptyString());
		totalWon = Logger.stripFormat(totalWon);
		//
		String serviceWon = "0";
		// This local string shadows the surcharge field; the field is assigned through
		// this.surcharge further down.
		String surcharge = "0";
		//
		if( true == this.useWon ) {
			if( true == TerminalSettings.isService(this.getActivity()) && true == TerminalSettings.isServiceDirect(this.getActivity()) ) {
				serviceWon = Logger.stripFormat(this.getInputItem(51002).getValue().replace("원", Logger.emptyString()));
			}
			if( true == TerminalSettings.isSurtax(this.getActivity()) && true == TerminalSettings.isSurtaxDirect(this.getActivity()) ) {
				surcharge = Logger.stripFormat(this.getInputItem(51003).getValue().replace("원", Logger.emptyString()));
			}
		}
		//
		this.payAmount = Long.parseLong(totalWon);
		this.amount = this.payAmount;
		this.tipAmount = 0L;
		this.surtax = 0L;
		if( this.amount==0 ) {
			this.showTimedMessage( true == this.useWon ? "금액을 입력해 주세요." : "포인트을 입력해 주세요.");
			return false;
		}
		// In points mode no service fee or VAT applies, so amount and payAmount both equal the
		// entered points.
		if( false == this.useWon ) return true;
		//
		if( true == TerminalSettings.isService(this.getActivity()) ) {
			// With direct entry, the typed value becomes serviceFee and the rate-based figure only
			// goes into tipAmount, which prefills field 51002. Otherwise the fee is the configured
			// percentage of payAmount, truncated after float multiplication.
			if( true == TerminalSettings.isServiceDirect(this.getActivity()) ) {
				this.serviceFee = Long.parseLong(serviceWon);
				this.tipAmount = (long)(this.payAmount * (TerminalSettings.getServiceRate(this.getActivity()) / 100.0F));
			} else {
				this.serviceFee = (long)(this.payAmount * (TerminalSettings.getServiceRate(this.getActivity()) / 100.0F));
			}
			// An included fee is carved out of payAmount and must not exceed it. An excluded fee
			// is added on top, so amount grows and payAmount stays the base.
			if( true == TerminalSettings.isServiceInclusion(this.getActivity()) ) {
				// 만일 계산된 금액이 전표인쇄금액보다 높으면 에러
				if( this.serviceFee > this.payAmount ) {
					this.showTimedMessage("봉사료(비과세)가 입력된 금액보다 클 수 없습니다!");
					return false;
				}					
				this.payAmount -= this.serviceFee;
			} else {
				this.amount += this.serviceFee;
			}
		}
		if( false == TerminalSettings.isSurtax(this.getActivity()) ) return true;
		long value = 0L;
		// As with the service fee, direct entry keeps the typed VAT in surcharge and stores the
		// computed figure in surtax for prefilling field 51003.
		if( true == TerminalSettings.isSurtaxDirect(this.getActivity()) ) {
			this.surcharge = Long.parseLong(surcharge);
			if( true == TerminalSettings.isInclusion(this.getActivity()) ) {
				// For included VAT with rate r, VAT = payAmount*r/(r+100). Above 100,000,000 the
				// division runs first, so the remainder is dropped before scaling. For example,
				// 110,000,005 at r = 10 gives 110,000,005/110 = 1,000,000, times 10 = 10,000,000.
				if( this.payAmount > 100000000 ) {
					value = (this.payAmount / (TerminalSettings.getSurtaxRate(this.getActivity())+100L)) * TerminalSettings.getSurtaxRate(this.getActivity());
				} else {
					value = (this.payAmount * TerminalSettings.getSurtaxRate(this.getActivity())) / (TerminalSettings.getSurtaxRate(this.getActivity())+100L);
				}	
			} else {
				// For excluded VAT the rate is applied as a float percentage and truncated; for
				// example, 10,000 at 10% gives 1,000.
				value = (long)(this.payAmount * (TerminalSettings.getSurtaxRate(this.getActivity()) / 100.0F));
			}
			this.surtax = value;
		} else {
			if( true == TerminalSettings.isInclusion(this.getActivity()) ) {
				if( this.payAmount > 100000000 ) {
					value = (this.payAmount / (TerminalSettings.getSurtaxRate(this.getActivity())+100L)) * TerminalSettings.getSurtaxRate(this.getActivity());
				} else {
					value = (this.payAmount * TerminalSettings.getSurtaxRate(this.getActivity())) / (TerminalSettings.getSurtaxRate(this.getActivity())+100L);
				}	
			} else {
				value = (long)(this.payAmount * (TerminalSettings.getSurtaxRate(this.getActivity()) / 100.0F));
			}
			this.surcharge = value;
		}
		// Excluded VAT is added to amount. Included VAT must not exceed payAmount and is
		// subtracted from it, so payAmount plus surcharge plus any included serviceFee equals the
		// entered total.
		if( false == TerminalSettings.isInclusion(this.getActivity()) ) {
			this.amount += this.surcharge;
			return true;
		}
		// 만일 계산된 금액이 전표인쇄금액보다 높으면 에러
		if( this.surcharge > this.payAmount ) {
			this.showTimedMessage("부가가치세가 입력된 금액보다 클 수 없습니다!");
			return false;
		}					
		this.payAmount -= this.surcharge;
		return true;
	}
	/**
	 * Acts only while the approval amount field 20003 has focus. A secure-input result from
	 * another item asks whether to restart entry, with the answer coming back as code 101 in
	 * onControlEvent. A result from the focused item just shows a timed hint to press the keypad's
	 * enter key.
	 */
	private void procSecureResult(int id) {
		if( this.getFocusedId()==20003 ) {
			if( id != this.getFocusedId() ) {
				this.showDialogWithButtonCode(1, 101, "재 입력 확인", "처음부터 다시 입력하시겠습니까?", "예", "아니오");
			} else {
				this.showTimerDialog("입력이 완료되면, 키패드의 [입력] 버튼을 눌러 주세요.",TimedMessageDialog.DEFAULT_DURATION);
			}
		}
	}
	private void startBarcodeCapture() {
		Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		// Request code 9001 is the one onActivityResult matches to read the captured barcode.
		this.startActivityForResult(intent, 9001);
	}
	/**
	 * Reached after manual cancel entry. Kakao (2), Alipay (4) and WeChat (5) cancel requests are
	 * built and reported at once without a scan. Other methods show a ready dialog with code 1003,
	 * whose confirm button starts capture and whose other button finishes. payMethod 0 uses the
	 * generic QR-or-barcode wording.
	 */
	private void showDeviceSelectedDialog() {
		String title = "간편결제", mesg = "";
		if( this.payMethod==2 ) {
			this.sendKakaoCancel();
		} else if( this.payMethod==4 ) {
			this.sendAlipayPayment(null, true);
		} else if( this.payMethod==5 ) {
			this.sendWalletPayment(null, "1", true);
		} else {			
			if( this.payMethod==1 ) {
				title = "EMV QR";
				mesg = title;
			} else if( this.payMethod==3 ) {
				title = "앱카드";
				mesg = title;
			} else if( this.payMethod==4 ) {
				title = "알리페이";
				mesg = title;
			} else if( this.payMethod==5 ) {
				title = "위챗페이";
				mesg = title;
			} else {
				mesg = "QR 또는 바코드";
			}
			//
			this.showDialogWithButtonCode(
					0, 
					1003, 
					title+" 취소 준비완료", 
					mesg+"를 준비해 주세요.", "예", "종료");
		}
	}
	/**
	 * Builds the Kakao cancel parameter set: init 17, device "KY", the approval number from field
	 * 20002 and tranDate, with the same values sendKakaoCancel writes. It then reports 40001. It
	 * is used when the last stored transaction was a Kakao payment.
	 */
	private void restartDongleComm() {
		CommNative.initTranParam(17);
		CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
		CommNative.putTranParam(23016, this.tranDate);
		CommNative.putTranParam(23012, "KY");
		CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		CommNative.putTranParam(23001, "01");
		CommNative.putIntTranParam(23053, 4);
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		if( this.eventListener!=null ) { 
			this.eventListener.onResult(40001 , 0, 0);
		}
	}
	/**
	 * Reads field 20002 at call time, so the approval number must already be in that field; the
	 * receipt path fills it just before calling here.
	 */
	private void sendKakaoCancel() {
		CommNative.initTranParam(17);
		CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
		CommNative.putTranParam(23016, this.tranDate);
		CommNative.putTranParam(23012, "KY");
		CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		CommNative.putTranParam(23001, "01");
		CommNative.putIntTranParam(23053, 4);
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		if( this.eventListener!=null ) { 
			this.eventListener.onResult(40001 , 0, 0);
		}
	}
	/**
	 * Shown when a confirmation dialog is answered with a button other than 10002. Positions 0–3
	 * map to payMethod 2–5, request codes 40001–40004 and dispatchBarcode kinds 5, 1, 2, 3, so the
	 * stored scannedBarcode is re-sent as the chosen scheme. The fifth entry clears parameters and
	 * finishes. After dispatch the matching code goes to eventListener, or the screen finishes
	 * when there is none.
	 */
	private void showPaymentChoice() {
		final ArrayList<String> items = new ArrayList<String>();
		final ArrayList<String> values = new ArrayList<String>();
		items.add("카카오페이");
		values.add(String.valueOf(0));
		items.add("앱카드");
		values.add(String.valueOf(1));
		items.add("알리페이");
		values.add(String.valueOf(2));
		items.add("위챗페이");
		values.add(String.valueOf(3));
		items.add("거래중단");
		values.add(String.valueOf(4));
		ListDialog dialog = new ListDialog(
				PaymentActivity.this, 
				items, 
				new ListDialog.ItemSelectedListener() {
					@Override
					public void onItemSelected(int which, int value) {
						int payMethod = Integer.parseInt(values.get(value));
						int resultCode;
						int deviceCode = 5;
						if( payMethod==0 ) {
							payMethod = 2;
							resultCode = 40001;
						} else if( payMethod==1 ) {
							payMethod = 3;
							resultCode = 40002;
							deviceCode = 1;
						} else if( payMethod==2 ) {
							payMethod = 4;
							resultCode = 40003;
							deviceCode = 2;
						} else if( payMethod==3 ) {
							payMethod = 5;
							resultCode = 40004;
							deviceCode = 3;
						} else {
							PaymentActivity.this.payMethod = 0;
							PaymentActivity.this.waitDongleInit();
							return;
						}
						PaymentActivity.this.payMethod = payMethod;
						PaymentActivity.this.dispatchBarcode(PaymentActivity.this.scannedBarcode, deviceCode);
						if( PaymentActivity.this.eventListener != null ) {
							PaymentActivity.this.eventListener.onResult(resultCode , 0, 0);
						} else {
							PaymentActivity.this.waitDongleInit();
						}
					}					
				});
		dialog.setTitleText("결제선택 (총 : "+items.size()+")");
		dialog.setCancelable(false);
		dialog.show();		
	}
	/**
	 * Shown when the cancel receipt has no barcode. Kakao, Alipay and WeChat map to payMethod 2, 4
	 * and 5, and the "other" entry carries value 4, which falls to payMethod 0. The choice then
	 * opens the date combo and focuses the date field, so manual entry starts with the original
	 * date.
	 */
	private void showApprovalChoice() {
		final ArrayList<String> items = new ArrayList<String>();
		final ArrayList<String> values = new ArrayList<String>();
		items.add("카카오페이");
		values.add(String.valueOf(0));
		items.add("알리페이");
		values.add(String.valueOf(1));
		items.add("위챗페이");
		values.add(String.valueOf(2));
		//
		items.add("기타 간편결제");
		values.add(String.valueOf(4));
		ListDialog dialog = new ListDialog(
				PaymentActivity.this, 
				items, 
				new ListDialog.ItemSelectedListener() {
					@Override
					public void onItemSelected(int which, int value) {
						int payMethod = Integer.parseInt(values.get(value));
						if( payMethod==0 ) {
							payMethod = 2;
						} else if( payMethod==1 ) {
							payMethod = 4;
						} else if( payMethod==2 ) {
							payMethod = 5;
						} else {
							payMethod = 0;
						}
						PaymentActivity.this.payMethod = payMethod;
						PaymentActivity.this.procCardRemoved();
						PaymentActivity.this.selectInputItem(20001);
					}					
				});
		dialog.setTitleText("결제선택 (총 : "+items.size()+")");
		dialog.setCancelable(false);
		dialog.show();		
	}	
	/**
	 * Approval uses init 16 with the raw code in 23013 and 23054; the second write to 23054
	 * replaces the raw value with the stripFormat result. Cancel uses init 17 with the original
	 * approval number and date. 23001 is "01" when the code's format is 256, the QR_CODE constant
	 * of the vision Barcode class, and "00" otherwise. The dialog code 1001 is answered in
	 * onEventResult.
	 */
	private void confirmKakaoPay(com.google.android.gms.vision.barcode.Barcode barcode) {
		if( this.payMode == 0 ) {
			CommNative.initTranParam(16);
			CommNative.putTranParam(23013, barcode.rawValue);
			CommNative.putTranParam(23054, barcode.rawValue);
			CommNative.putTranParam(23054, Logger.stripFormat(barcode.rawValue));
		} else {
			CommNative.initTranParam(17);
			CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
			CommNative.putTranParam(23016, this.tranDate);
		}
		CommNative.putTranParam(23012, "KY");
		CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		CommNative.putTranParam(23001, barcode.format==256 ? "01" : "00" );
		CommNative.putIntTranParam(23053, 4);
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		this.showDialogWithButtonCode(5, 1001, "카카오페이", "카카오페이가 맞습니까?", "예", "아니오");
	}
	/**
	 * Kind 0 asks CodeClassifier to decide from the raw text. showPaymentChoice passes an explicit
	 * kind to force a scheme. Kinds 4, 5, 1, 2 and 3 go to EMV QR, Kakao, app card, Alipay and
	 * WeChat; any other value ends the screen with an unknown-QR dialog.
	 */
	private void dispatchBarcode(com.google.android.gms.vision.barcode.Barcode barcode, int kind) {
		String text = barcode.rawValue;
		//
		if( kind == 0 ) kind = CodeClassifier.classifyCode(text);
		
		if( kind == 4 ) {
			this.requestEmvQrPayment(text);
			return;
		} else if( kind == 5 ) {
			this.confirmKakaoPay(barcode);
			return;
		} else if( kind == 1 ) {
			this.sendAppCardPayment(text);
			return;
		} else if( kind == 2 ) {
			this.sendAlipayPayment(text, false);
			return;
		} else if( kind == 3 ) {
			this.sendWalletPayment(text, "1", false);
			return;
		}
		this.showDialogAndFinish(
				2, 
				"QR 코드 분석", 
				"알 수 없는 QR 정보 입니다"
		);
	}
	/**
	 * Approval uses init 66 with a timestamp and cancel uses init 67 with the original approval
	 * number and date. appid goes to 22065, and the code is sent only when non-empty, since
	 * cancel-by-record callers pass null. In payMode 2 the request is reported as 40004 at once.
	 * Provisioned calls report only when a listener exists, and the remaining path asks for
	 * confirmation with code 1007.
	 */
	private void sendWalletPayment(String code, String appid, boolean isProvisioned) {
		if( this.payMode == 0 ) {
			CommNative.initTranParam(66);
			CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		} else {
			CommNative.initTranParam(67);
			CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
			CommNative.putTranParam(23016, this.tranDate);			
		}
		CommNative.putTranParam(22065, appid);
		if( null != code && code.length() > 0 ) {
			CommNative.putTranParam(23013, code);
			CommNative.putTranParam(23054, code);
		}
		CommNative.putTranParam(23012, "WC");
		CommNative.putTranParam(23001, "00");
		CommNative.putIntTranParam(23053, 4);
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		// 결제요청 전송
		if( this.payMode == 2 ) {
			this.eventListener.onResult(40004, 0, 0);
			return;
		}
		if( true == isProvisioned ) {
			if( this.eventListener != null ) {
				this.eventListener.onResult(40004, 0, 0);
			}
			return;
		}
		// 확인 대화상자
		String title = "위챗페이";
		this.showDialogWithButtonCode(8, 1007, title, title+"가 맞습니까?", "예", "아니오");		
	}
	/**
	 * Works like sendWalletPayment with device "AY", but it writes no 22065 or 23053 parameter. It
	 * reports 40003 and confirms with dialog code 1006.
	 */
	private void sendAlipayPayment(String code, boolean isProvisioned) {
		if( this.payMode == 0 ) {
			CommNative.initTranParam(66);
			CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		} else {
			CommNative.initTranParam(67);
			CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
			CommNative.putTranParam(23016, this.tranDate);			
		}
		if( null != code && code.length() > 0 ) {
			CommNative.putTranParam(23013, code);
			CommNative.putTranParam(23054, code);
		}
		CommNative.putTranParam(23012, "AY");
		CommNative.putTranParam(23001, "00");
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		// 결제요청 전송
		if( this.payMode == 2 ) {
			this.eventListener.onResult(40003, 0, 0);
			return;
		}
		if( true == isProvisioned ) {
			if( this.eventListener != null ) {
				this.eventListener.onResult(40003, 0, 0);
			}
			return;
		}
		// 확인 대화상자
		String title = "알리페이";
		this.showDialogWithButtonCode(7, 1006, title, title+"가 맞습니까?", "예", "아니오");		
	}
	/**
	 * Keypad handler for the approval screen. Digit keys 11000–11009 carry the character in
	 * iValue. On amount fields 51001–51003 the suffix and grouping are stripped, the digit
	 * appended, values above 999,999,999 rejected and the text reformatted with its suffix. On the
	 * installment field the digits are kept at two: "03개월" plus '5' gives 35, padded to "00035"
	 * and cut to "35개월", and a further '1' makes 351, which exceeds 99 and is ignored.
	 */
	private void onKeypadAmountInput(int iID, int iValue) {
		Logger.logActivity(this.getActivity());
		InputItem item = null;
		String value = "";
		switch( iID ) {
		case 11000:
		case 11001:
		case 11002:
		case 11003:
		case 11004:
		case 11005:
		case 11006:
		case 11007:
		case 11008:
		case 11009:
			item = this.getInputItem(this.getFocusedId());
			if( null==item ) return;
			value = item.getValue();
			if( 51001 <= this.getFocusedId() && this.getFocusedId() <= 51003 ) {
				value = value.replace(true == this.useWon ? "원" : "P", Logger.emptyString());
				value = Logger.stripFormat(value);
				value = value + String.valueOf(( char )iValue);
				if( Long.parseLong(value) > 999999999 ) return;
				if( true == this.useWon ) {
					value = Logger.formatAmount(value)+"원";
				} else {
					value = Logger.formatAmount(value)+"P";
				}
			} else if( this.getFocusedId()==51004 ) {
				value = value.replace("개월", Logger.emptyString());
				value = value + String.valueOf(( char )iValue);
				if( Long.parseLong(value) > 99 ) return;
				value = "00"+value;
				value = value.substring(value.length()-2)+"개월";
			} else {
				return;
			}
			item.setValue(value);
			this.refreshInputItem(this.getFocusedId());
			break;
		// The "00" and "000" keys replay the digit path with '0' two or three times. Each replay
		// checks the limit on its own, so near the limit some zeros may be added and later ones
		// rejected.
		case 11010:
			if( this.getFocusedId()==51005 ) return;
			this.onKeypadAmountInput(11000, '0');
			this.onKeypadAmountInput(11000, '0');
			break;
		case 11011:
			if( this.getFocusedId()==51005 ) return;
			this.onKeypadAmountInput(11000, '0');
			this.onKeypadAmountInput(11000, '0');
			this.onKeypadAmountInput(11000, '0');
			break;
		// Backspace drops the last digit. For installments the remainder is left-padded back to
		// two digits, so "35개월" becomes "03개월" and "03개월" becomes "00개월".
		case 11012:
			item = this.getInputItem(this.getFocusedId());
			if( null==item ) return;
			value = item.getValue();
			if( 51001 <= this.getFocusedId() && this.getFocusedId() <= 51003 ) {
				value = value.replace(true == this.useWon ? "원" : "P", Logger.emptyString());
				value = Logger.stripFormat(value);
				if( value.length() > 0 ) value = value.substring(0,value.length()-1);
				if( true == this.useWon ) {
					value = Logger.formatAmount(value)+"원";
				} else {
					value = Logger.formatAmount(value)+"P";
				}
			} else if( this.getFocusedId()==51004 ) {
				value = value.replace("개월", Logger.emptyString());
				value = Logger.stripFormat(value);
				value = "00"+(value.length()>0 ? value.substring(0,value.length()-1) : value);
				value = value.substring(value.length()-2)+"개월";
			} else {
				return;
			}
			item.setValue(value);
			this.refreshInputItem(this.getFocusedId());
			break;
		case 11013:
			this.waitDongleInit();
			break;
		// Enter moves through whichever of 51002 (direct service fee), 51003 (direct VAT) and
		// 51004 (installments) are visible. Entering the service field prefills it with tipAmount
		// and entering the VAT field with surtax, and calculateAmounts reruns on each step so
		// later fields use the entered values. After 51004, or when no further field is visible,
		// capture starts; keys on any other focused field are ignored.
		case 11014:
			if( this.getFocusedId() == 51001 ) {
				if( false == this.calculateAmounts() ) return;
				Logger.log("** m_lPreServiceTip = "+this.tipAmount);
				Logger.log("** m_lPreSurtax = "+this.surtax);
				if( TerminalSettings.isServiceDirect(this.getActivity()) && this.isEntryVisible(51002) ) {
					item = this.getInputItem(51002);
					item.setValue(Logger.formatAmount(this.tipAmount)+"원");
					this.refreshInputItem(51002);
					this.selectInputItem(51002);
					return;
				} else if( TerminalSettings.isSurtaxDirect(this.getActivity()) && this.isEntryVisible(51003) ) {
					item = this.getInputItem(51003);
					item.setValue(Logger.formatAmount(this.surtax)+"원");
					this.refreshInputItem(51003);
					this.selectInputItem(51003);
					return;
				} else if( this.isEntryVisible(51004) ) {
					this.selectInputItem(51004);
					return;
				}
			} else if( this.getFocusedId() == 51002 ) {
				if( false == this.calculateAmounts() ) return;
				if( TerminalSettings.isSurtaxDirect(this.getActivity()) && this.isEntryVisible(51003) ) {
					item = this.getInputItem(51003);
					item.setValue(Logger.formatAmount(this.surtax)+"원");
					this.refreshInputItem(51003);
					this.selectInputItem(51003);
					return;
				} else if( this.isEntryVisible(51004) ) {
					this.selectInputItem(51004);
					return;
				}
			} else if( this.getFocusedId() == 51003 ) {
				if( false == this.calculateAmounts() ) return;
				if( this.isEntryVisible(51004) ) {
					this.selectInputItem(51004);
					return;
				}
			} else if( this.getFocusedId() == 51004 ) {
				// The installment text always holds exactly two digits before "개월", so stripping
				// the suffix leaves a parseable number from 00 to 99.
				String value1 = this.getInputItem(51004).getValue().replace("개월", Logger.emptyString());
				this.installMonths = Long.parseLong(value1);
			} else {
				return;				
			}
			this.startBarcodeCapture();
			break;
		}
	}
	/**
	 * Approval uses init 96 and cancel uses init 100 with the original approval number and date.
	 * EmvQrParser reads card data from the code: 0 sends 40000 with that return value. Any other
	 * value ends the screen with an error, using the not-EMV-QR text for -2 and a no-usable-card
	 * text otherwise, and the half-built parameters are cleared.
	 */
	private void requestEmvQrPayment(String code) {
		if( this.payMode==0 ) {
			CommNative.initTranParam(96);			
		} else {
			CommNative.initTranParam(100);
			CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
			CommNative.putTranParam(23016, this.tranDate);
		}
		CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		CommNative.putTranParam(23001, "03");
		CommNative.putIntTranParam(23053, 0);
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		int retval = CommNative.EmvQrParser(code);
		if( retval == 0 ) {		    	            // 카드정보 획득 성공시 결제요청
            if( this.eventListener != null ) {
            	this.eventListener.onResult(40000 , 0, retval);
            }
		} else {
			String errMsg = "사용가능한 카드정보가 없습니다.";
			if( retval == -2) {
				errMsg = "EMV QR이 아닙니다.";
			}
			this.showDialogAndFinish(
					2, 
					"QR 정보 오류", 
					errMsg
			);
			CommNative.clearTranParam();
		}
	}
	private void sendAppCardPayment(String code) {
		// Uses the first 16 characters of the code plus a fixed suffix as track data and sends the
		// full code in 23054. Codes shorter than 16 characters throw
		// StringIndexOutOfBoundsException.
		String track = code.substring(0, 16) + "=8911";
		if( this.payMode == 0 ) {
			CommNative.initTranParam(16);
			CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
		} else {
			CommNative.initTranParam(17);
			CommNative.putTranParam(23017, this.getInputItem(20002).getValue());
			CommNative.putTranParam(23016, this.tranDate);
		}
		CommNative.putTranParam(23013, track);
		CommNative.putTranParam(23054, code);
		// The value "0O" (zero, letter O) is what resolvePayMode later matches to recognise a
		// stored app-card transaction.
		CommNative.putTranParam(23001, "0O");
		CommNative.putIntTranParam(23053, 0);
		CommNative.putTranParam(20008, DateUtil.format("yyMMdd"));
		if( this.payMode == 2 ) {
			this.eventListener.onResult(40002, 0, 0);
		} else {
			this.showDialogWithButtonCode(6, 1005, "앱 카드", "앱 카드로 맞습니까?", "예", "아니오");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 with data is handled as a capture, with parameters cleared before the
		// code is routed. Null data, or any other result code, ends the screen with a failure or
		// cancelled dialog.
		if( requestCode == 9001 ) {
			String title = "QR 인식실패";
			String mesg = "QR 코드를 찾지 못했습니다.";
			if( resultCode == 0 ) {
				if( data != null ) {
					com.google.android.gms.vision.barcode.Barcode barcode = (com.google.android.gms.vision.barcode.Barcode) data.getParcelableExtra("Barcode");
					Log.d("BarcodeMain", "Barcode read");
					CommNative.clearTranParam();
					this.scannedBarcode = barcode;
	
					// Only the manual cancel screen with qrFlow 1 reads the capture as receipt
					// JSON. Approval, last-transaction cancel and second scans after qrFlow 2
					// route the raw code through dispatchBarcode.
					if( this.payMode != 1 ) {
						this.dispatchBarcode(barcode, 0);					
					} else if( this.qrFlow == 1 ) {
						try {
							// JSONObject.get throws JSONException for a missing key, so a receipt
							// lacking any of the five fields lands in the catch block with the
							// same error as an empty field.
							JSONObject ojb = new JSONObject(barcode.rawValue);
							String approvalTotalStr = ojb.get("totalamount").toString();			//거래금액
							String installMonthStr = ojb.get("installment").toString();	//할부개월
							String authoNO = ojb.get("approvalno").toString();			//승인번호
							String todayStr = ojb.get("approvaldate").toString();		//원거래일자
							String tradeType = ojb.get("tradetype").toString(); 		//거래타입
							if( approvalTotalStr.isEmpty() || installMonthStr.isEmpty() || authoNO.isEmpty() || todayStr.isEmpty() || tradeType.isEmpty() ) {
								title = "인식에러";
								mesg = "잘못된 바코드 입니다.";
								this.showDialogAndFinish(
										2, 
										title, 
										mesg
								);
							} else {
								// The approval number, amount and date fields are filled before
								// any cancel is sent, because the send methods read field 20002 at
								// call time.
								this.getInputItem(20002).setValue(authoNO);
								this.refreshInputItem(20002);
								this.getInputItem(20003).setValue(approvalTotalStr);
								this.refreshInputItem(20003);
								this.getInputItem(20001).setValue(todayStr);
								this.refreshInputItem(20001);
								this.tranDate = todayStr;
								this.payAmount = this.amount = Long.parseLong(approvalTotalStr);
								if( TerminalSettings.isInstallment(this.getActivity()) ) {
									this.getInputItem(51004).setValue(installMonthStr);
									this.refreshInputItem(51004);
								}
								// Kakao, Alipay and WeChat cancels need no customer code and are
								// sent at once. For EMV QR, app card or any other trade type,
								// qrFlow is set to 2 and dialog 1003 prompts for a new scan that
								// goes through dispatchBarcode.
								if( tradeType.compareTo("kakao")==0 ) {	// 카카오
									this.sendKakaoCancel();
									return;
								} else if( tradeType.compareTo("alipay")==0 ) {
									this.sendAlipayPayment(null, true);
									return;
								} else if( tradeType.compareTo("wechat")==0 ) {
									this.sendWalletPayment(null, "1", true);
									return;
								}
								// 그 외 거래는 코드를 다시 스캔
								this.qrFlow = 2;
								String name = "QR코드";
								if( tradeType.compareTo("emvqr")==0 ) {
									name = "EMV QR";
								} else if( tradeType.compareTo("appcard")==0 ) { // 앱카드
									name = "앱카드";
								}
								this.showDialogWithButtonCode(
										0, 
										1003, 
										name+"취소 준비완료", 
										name+"를 준비해 주세요.", "예", "종료");
								return;
							}
						} catch (JSONException e1) {
							title = "인식에러";
							mesg = "잘못된 바코드 입니다.";
							this.showDialogAndFinish(
									2, 
									title, 
									mesg
							);
						}
					} else {
						this.dispatchBarcode(barcode, 0);
					}
				} else {
					Log.d("BarcodeMain", "No barcode captured, intent data is null");
					this.showDialogAndFinish(
							2, 
							title, 
							mesg
					);
				}
			} else {
				title = "QR 인식실패";
				mesg = "작업이 취소되었습니다.";
				this.showDialogAndFinish(
						2, 
						title, 
						mesg
				);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Classifies the last stored transaction from its deal code, tran code (23001) and device code
	 * (23012). The pairs mirror what the send methods write: 16 with "0O" gives app card 3, 16
	 * with "KY" gives Kakao 2, 96 with "03" gives EMV QR 1, and 66 with "AY" or "WC" gives Alipay
	 * 4 or WeChat 5. Uninitialised records, missing codes and any other combination give 0.
	 */
	public int resolvePayMode() {
		int dealCode = TranPrefs.getDealCode(this.getActivity());
		String tranCode = TranPrefs.getTranString(this.getActivity(), 23001);
		String deviceCode = TranPrefs.getTranString(this.getActivity(), 23012);
		if( false == TranPrefs.isInitialized(this.getActivity()) ) {
			return 0;
		}
		if( tranCode == null || deviceCode == null ) {
			return 0;
		}
		if( dealCode == 16 ) {
			if( tranCode.equals("0O") ) {
				return 3;
			} else if( deviceCode.equals("KY") ) {
				return 2;
			}
		} else if( dealCode == 96 ) {
			if( tranCode.equals("03") ) {
				return 1;
			}
		} else if( dealCode == 66 ) {
			if( deviceCode.equals("AY") ) {
				return 4;
			} else if( deviceCode.equals("WC") ) {
				return 5;
			}
		}
		return 0;		
	}	
	/**
	 * Builds the screen for the current payMode and installs its event listener through
	 * setListener at the end. Approval shows the amount fields allowed by TerminalSettings and
	 * focuses 51001 on the keypad. Last-transaction cancel restores the stored record and starts
	 * the matching cancel at once. Manual cancel shows empty date, approval-number and amount
	 * fields and asks whether the receipt has a barcode.
	 */
	public void restoreBrightness() {
		this.traceNo = Logger.emptyString();
		ResultListener listener = null;
		//
		if( this.payMode == 0 ) {
			this.setTitle("QR 신용승인");
			//
			this.addMessageItem(new MessageItem(
					51010,
					4,
					"카카오/BC/은련QR/앱카드/알리/위챗 가능"));
			this.addMessageItem(new MessageItem(
					51010,
					1,
					"처음 카메라 사용시는 대기시간이 걸립니다"));
			//
			this.addInputItem(new InputItem(
					51001,
					"결제금액",
					"0원",
					17,
					5));
			// Only the hint text changes here: VAT-inclusive entry means the typed total already
			// contains VAT, which calculateAmounts then carves out.
			if( true == TerminalSettings.isSurtax(this.getActivity()) ) {
				if( true == TerminalSettings.isInclusion(this.getActivity()) ) {
					this.addMessageItem(new MessageItem(
							51007,
							3,
							"부가세를 포함한 금액을 입력하세요."));
				} else {
					this.addMessageItem(new MessageItem(
							51007,
							3,
							"부가세 비포함 금액을 입력하세요."));
				}					
			}
			//
			if( true == TerminalSettings.isService(this.getActivity()) && true == TerminalSettings.isServiceDirect(this.getActivity()) ) {
				// Field 51002 is the same item either way, and only its label changes with the
				// configured print name.
				if( TerminalSettings.getServicePrtName(this.getActivity())==101 ) {
					this.addInputItem(new InputItem(
							51002,
							"비과세액",
							"0원",
							17,
							5));
				} else {
					this.addInputItem(new InputItem(
							51002,
							"봉사료",
							"0원",
							17,
							5));		
				}
			}
			if( true == TerminalSettings.isSurtax(this.getActivity()) && true == TerminalSettings.isSurtaxDirect(this.getActivity()) ) {
				this.addInputItem(new InputItem(
						51003,
						"부가세",
						"0원",
						17,
						5));
			}
			if( true == this.installEnabled ) {
				if( true == TerminalSettings.isInstallment(this.getActivity()) ) {
					this.addInputItem(new InputItem(
							51004,
							"할부개월",
							"0개월",
							17,
							5));
				}
			}
			this.showKeypad();
			this.selectInputItem(51001);
			//
			listener = new ResultListener() {
				@Override
				public void onResult(int iControlType, int iID, int iValue) {
					try {
						if( 31005 != iControlType ) {
							Logger.log("DranodexEmvQR(Activity) Events!!! *************");
							Logger.log("iControlType = "+iControlType);
							Logger.log("iID = "+iID);
							Logger.log("iValue = "+iValue);
							Logger.log("getFocusID() = "+getFocusedId());
							Logger.log("**************************************");
						}
						switch( iControlType ) {
						case 31001:
							procDongleCommand(iID);
							break;
						case 31002:
							onEventResult(iID, iValue);
							break;
						case 31005:
							onKeypadAmountInput(iID, iValue);
							break;
						case 31007:
							setReadResult(iID, iValue);
							break;
						}						
					} catch( Exception e ) {
						Logger.log(e);
					}
				}				
			};
		} else {
			this.addMessageItem(new MessageItem(
					51010,
					4,
					"카카오/BC/은련QR/앱카드/알리/위챗 가능"));
			this.addMessageItem(new MessageItem(
					51010,
					1,
					"처음 카메라 사용시는 대기시간이 걸립니다"));
			if( this.payMode == 2 ) {
				this.setTitle("QR 직전거래취소");
				// resolvePayMode runs before any item is added, so an unknown last transaction
				// ends the screen straight away.
				int resolved = this.resolvePayMode();
				if( resolved == 0 ) {
					this.showDialogAndFinish(
							2, 
							"거래없음", 
							"직전거래가 없거나 QR거래가 아닙니다."
					);
					return;
				}
				String merchantNo = TranPrefs.getTranString(this.getActivity(), 1000);
				String terminalNo = TranPrefs.getTranString(this.getActivity(), 1005);
				if( merchantNo.length() == 0 || terminalNo.length() == 0 ) {
					this.showDialogAndFinish(
							2, 
							"가맹점 정보확인", 
							"가맹점 정보가 없습니다"
					);
					return;
				}

				// The DAO is closed right after the lookup, and only the returned StoreInfo is
				// kept. Its values are pushed into CommNative so the cancel goes out under the
				// original merchant.
				StoreInfoDao dao = new StoreInfoDao(this.getApplicationContext());
				StoreInfo info = dao.findStoreInfo(terminalNo, merchantNo);
				dao.close();
				if( info == null ) {
					this.showDialogAndFinish(
							2, 
							"가맹점 정보확인", 
							"가맹점 정보가 없습니다"
					);
					return;
				}
				this.storeInfo = info;
				this.putMerchantParams(info);
				//
				String tranDateFull = TranPrefs.getTranString(this.getActivity(), 23011);
				String amount = TranPrefs.getTranString(this.getActivity(), 23003);
				String pAmount = TranPrefs.getTranString(this.getActivity(), 23004);
				String authNo = TranPrefs.getTranString(this.getActivity(), 23034);
				String serviceTip = TranPrefs.getTranString(this.getActivity(), 23006);
				String surcharge = TranPrefs.getTranString(this.getActivity(), 23005);
				String installMon = TranPrefs.getTranString(this.getActivity(), 23002);
				String TID = TranPrefs.getTranString(this.getActivity(), 1005);
				//
				this.tranDate = tranDateFull.substring(0,6);
				this.addInputItem(new InputItem(
						20001,
						"거래일시",
						DateUtil.formatDisplay("20"+this.tranDate),
						17,
						3,
						0,
						1));
				this.addInputItem(new InputItem(
						20002,
						"승인번호",
						authNo,
						17,
						3,
						0,
						1));
				this.addInputItem(new InputItem(
						20003,
						"승인금액",
						Logger.formatAmount(amount)+"원",
						17,
						5,
						0,
						1));
				// Service fee and VAT rows appear only when their stored values are numeric and
				// above zero, while the fields below are loaded from any numeric value, zero
				// included.
				if( serviceTip.length() > 0 && Logger.isNumeric(serviceTip) && Long.parseLong(serviceTip) > 0 ) {
					this.addInputItem(new InputItem(
							51002,
							"봉사료",
							Logger.formatAmount(serviceTip)+"원",
							17,
							5,
							0,
							1));
				}
				if( surcharge.length() > 0 && Logger.isNumeric(surcharge) && Long.parseLong(surcharge) > 0 ) {
					this.addInputItem(new InputItem(
							51003,
							"부가세",
							Logger.formatAmount(surcharge)+"원",
							17,
							5,
							0,
							1));
				}
				if( amount.length() > 0 && Logger.isNumeric(amount) ) this.amount = Long.parseLong(amount);
				if( pAmount.length() > 0 && Logger.isNumeric(pAmount) ) this.payAmount = Long.parseLong(pAmount);
				if( serviceTip.length() > 0 && Logger.isNumeric(serviceTip) ) this.serviceFee = Long.parseLong(serviceTip);
				if( surcharge.length() > 0 && Logger.isNumeric(surcharge) ) this.surcharge = Long.parseLong(surcharge);
				// Stored installments above 99 are skipped, because the field holds two digits.
				if( installMon.length() > 0 && Logger.isNumeric(installMon) ) {
					int months = Integer.parseInt(installMon);
					if( months <= 99 ) {
						this.installMonths = months;
						this.addInputItem(new InputItem(
							51004,
							"할부개월",
							String.format("%02d개월",this.installMonths),
							17,
							5,
							0,
							1));
					}
				}
				// The cancel-permission check runs after the screen is filled but before any
				// request parameters are built, so a refused terminal never sends anything.
				if( true != Logger.isCancelAllowed(this, TID) ) {
					this.showDialogAndFinish(
							2, 
							"사용불가", 
							"해당 사업자는 취소가 불가능합니다\n가맹본사에 문의하세요"
					);
					return;
				}
				//
				if( resolved == 2 ) {
					this.restartDongleComm();
				} else if( resolved == 4 ) {
					this.sendAlipayPayment(null, true);
				} else if( resolved == 5 ) {
					this.sendWalletPayment(null, "1", true);
				} else {
					String title = "";
					if( resolved == 1 ) {
						title = "EMV QR";
					} else if( resolved == 3 ) {
						title = "앱카드";
					}
					if( title.length()!=0 ) this.setTitle(title+" 취소");
					// 코드 스캔
					this.startBarcodeCapture();
				}
			} else {
				this.setTitle("QR 승인 취소");
				this.addInputItem(new InputItem(
						20001,
						"거래일시",
						"년/월/일 선택하세요.",
						17,
						3));
				this.addInputItem(new InputItem(
						20002,
						"승인번호",
						17,
						3));
				this.addInputItem(new InputItem(
						20003,
						"승인금액",
						"0원",
						17,
						5));
				this.addMessageItem(new MessageItem(
					1000,
					1,
					"전표의 합계 또는 취소할 금액을 입력하세요."));
				if( true == TerminalSettings.isInstallment(this.getActivity()) ) {
					this.addInputItem(new InputItem(
							51004,
							"할부개월",
							"0개월",
							17,
							5));
				}
				// Dialog code 1002 is answered in onControlEvent. Button 10002 sets qrFlow 1 and
				// scans the receipt, and the other button opens showApprovalChoice for manual
				// entry.
				this.showDialogWithButtonCode(
						0, 
						1002, 
						"영수증에 바코드가 있나요?",
	                    "바코드를 찍으면 취소를\n쉽게 진행할수있습니다.",
	                    "예",
	                    "아니오");
			}
			//
			listener = new ResultListener() {
				@Override
				public void onResult(int iControlType, int iID, int iValue) {
					try {
						Logger.log("CANCEL(Activity) Events!!! *************");
						Logger.log("iControlType = "+iControlType);
						Logger.log("iID = "+iID);
						Logger.log("iValue = "+iValue);
						Logger.log("getFocusID() = "+getFocusedId());
						Logger.log("**************************************");
						switch( iControlType ) {
						case 31001:
							procDongleCommand(iID);
							break;
						case 31002:
							onControlEvent(iID, iValue);
							break;
						case 31003:
							procSecureResult(iID);
							break;
						case 31005:
							onKeypadInput(iID, iValue);
							break;
						case 31007:
							setReadResult(iID, iValue);
							break;
						case 31009:
							procDongleError(iID);
							break;
						}
					} catch( Exception e ) {
						Logger.log(e);
					}
				}				
			};	
		}
		this.setListener(listener);
	}
	/**
	 * Returns serviceFee, the service or tax-free part settled by calculateAmounts or restored
	 * from the record.
	 */
	protected long getTaxFreeAmount() {
		return this.serviceFee;
	}
	/**
	 * Returns payAmount, the base left after included service fee and VAT have been subtracted.
	 */
	protected long getServiceCharge() {
		return this.payAmount;
	}
	protected long getTotalAmount() {
		return this.amount;
	}
	protected long getInstallment() {
		return installMonths;
	}
	/**
	 * Clears the pending transaction parameters before finishing, so no half-built request stays
	 * in CommNative.
	 */
	public void waitDongleInit() {
		// 클리어
		CommNative.clearTranParam();
		this.finish();
	}
	/**
	 * Reached when setReadResult gets 19008, and ends the screen the same way waitDongleInit does.
	 */
	public void procICCardInsert() {
		CommNative.clearTranParam();
		this.finish();
	}
	/**
	 * Does nothing for a null store. Otherwise it writes the store's identifiers and key fields
	 * and the app's serial, version and model resource strings as CommNative data parameters,
	 * which stay separate from the per-request transaction parameters.
	 */
	void putMerchantParams(StoreInfo store) {
		if( store==null ) return;
	    // 가맹점정보 Load
        CommNative.putDataParam(1000, store.catid);   //TID
        CommNative.putDataParam(1005, store.businessNo);   //사업자번호
        CommNative.putDataParam(2001, this.getString(R.string.INITIAL_SN));   //시리얼
        CommNative.putDataParam(2002, this.getString(R.string.APP_PGM_VER));   //버전
        CommNative.putDataParam(2003, this.getString(R.string.SEC_AUTH_MODEL_NAME));   //단말기모델
        CommNative.putDataParam(2004, this.getString(R.string.SEC_AUTH_MODEL_VER));
        CommNative.putDataParam(1002, store.masterkey);
        CommNative.putDataParam(1001, store.workkey);
	}
	protected void setEventListener(ResultListener listener) {
		this.eventListener = listener;
	}

    /**
     * Only read result 19008 acts; every other id is ignored.
     */
    public void setReadResult(int iID, int iValue) {
        if( 19008 == iID ) {
            this.procICCardInsert();
        }
    }
	/**
	 * Keypad handler for both cancel screens. Fields 20003, 51002 and 51003 are amounts capped at
	 * 999,999,999 with the "원" suffix. Field 20002 is the raw approval number, up to 12 characters
	 * and not reformatted, so a 13th key is dropped. Field 51004 keeps two installment digits. The
	 * "00" and "000" keys work only on field 20003.
	 */
	public void onKeypadInput(int iID, int iValue) {
		Logger.logActivity(this.getActivity());
		InputItem item = null;
		String value = "";
		switch( iID ) {
		case 11000:
		case 11001:
		case 11002:
		case 11003:
		case 11004:
		case 11005:
		case 11006:
		case 11007:
		case 11008:
		case 11009:
			item = this.getInputItem(this.getFocusedId());
			if( null==item ) return;
			value = item.getValue();
			if( this.getFocusedId()==20003 || this.getFocusedId()==51002 || this.getFocusedId()==51003 ) {
				value = value.replace("원", Logger.emptyString());
				value = Logger.stripFormat(value);
				value = value + String.valueOf((char)iValue);
				if( Long.parseLong(value) > 999999999 ) return;
				value = Logger.formatAmount(value)+"원";
			} else if( this.getFocusedId()==20002 ) {
				value = value + String.valueOf((char)iValue);
				if( value.length() > 12 ) return;
			} else if( this.getFocusedId()==51004 ) {
				value = value.replace("개월", Logger.emptyString());
				value = value + String.valueOf((char)iValue);
				if( Long.parseLong(value) > 99 ) return;
				value = "00"+value;
				value = value.substring(value.length()-2)+"개월";
			} else {
				return;
			}
			item.setValue(value);
			this.refreshInputItem(this.getFocusedId());
			break;
		case 11010:
			if( this.getFocusedId()!=20003 ) return;
			this.onKeypadInput(11000, '0');
			this.onKeypadInput(11000, '0');
			break;
		case 11011:
			if( this.getFocusedId()!=20003 ) return;
			this.onKeypadInput(11000, '0');
			this.onKeypadInput(11000, '0');
			this.onKeypadInput(11000, '0');
			break;
		case 11012:
			item = this.getInputItem(this.getFocusedId());
			if( null==item ) return;
			value = item.getValue();
			if( this.getFocusedId()==20003 || this.getFocusedId()==51002 || this.getFocusedId()==51003 ) {
				value = value.replace("원", Logger.emptyString());
				value = Logger.stripFormat(value);
				if( value.length() > 0 ) value = value.substring(0,value.length()-1);
				value = Logger.formatAmount(value)+"원";
			} else if( this.getFocusedId() == 20002 ) {
				if( value.length() > 0 ) value = value.substring(0,value.length()-1);
			} else if( this.getFocusedId() == 51004 ) {
				value = value.replace("개월", Logger.emptyString());
				value = Logger.stripFormat(value);
				value = "00"+(value.length()>0 ? value.substring(0,value.length()-1) : value);
				value = value.substring(value.length()-2)+"개월";
			} else {
				return;
			}
			item.setValue(value);
			this.refreshInputItem(this.getFocusedId());
			break;
		case 11013:
			this.waitDongleInit();
			break;
		// Enter moves from the approval number to the amount. On the amount, validateAmount must
		// accept a non-zero value before moving on to installments, if shown, or to the device
		// dialog. After installments the device dialog opens; other focused fields ignore enter.
		case 11014:
			if( this.getFocusedId()==20002 ) {
				this.selectInputItem(20003);
				return;
			} else if( this.getFocusedId() == 51004 ) {
				String value1 = this.getInputItem(51004).getValue().replace("개월", Logger.emptyString());
				this.installMonths = Long.parseLong(value1); 
			} else if( this.getFocusedId() != 20003 ) {
				return;
			} else {
				value = this.getInputItem(this.getFocusedId()).getValue();
				if( value==null ) return;
				value = value.replace("원", Logger.emptyString());
				value = Logger.stripFormat(value);
				if( false == this.validateAmount() ) return;
				Logger.log("** m_lPreServiceTip = "+this.tipAmount);
				Logger.log("** m_lPreSurtax = "+this.surtax);
				if( this.isEntryVisible(51004) ) {
					this.selectInputItem(51004);
					return;
				}
			}
			this.showDeviceSelectedDialog();	
			break;
		}		
	}
	/**
	 * Despite the name, it handles combo results on the cancel screen: 12000 finishes the screen.
	 * 12001, with the date field focused, drops the first two characters of the year and appends
	 * month and day, giving six digits yyMMdd. Focus then moves to the approval number and the
	 * combo is swapped back for the keypad.
	 */
	public void procDongleError(int id)	{
		ArrayList<String> values = this.getSelectedValues();
		switch(id) {
		case 12000:
			this.waitDongleInit();
			break;
		case 12001:
			if( this.getFocusedId() == 20001 ) {
				this.tranDate = values.get(0).substring(2)+values.get(1)+values.get(2);
				this.getInputItem(20001).setValue(DateUtil.formatCompact("20"+this.tranDate));
				this.refreshInputItem(20001);
				this.selectInputItem(20002);
				this.hideCombo();
				this.showKeypad();
			}
			break;
		}
	}	
	/**
	 * Answers the approval screen's dialogs. On button 10002, code 100 finishes and codes 1001,
	 * 1005, 1006 and 1007 send 40001–40004 for the scheme already prepared. On another button
	 * those four codes reopen showPaymentChoice so the same code can be sent as another scheme.
	 * Code 1004 finishes on either button.
	 */
	public void onEventResult(int iID, int iValue) {
		switch( iValue ) {
		case 100:
			if( iID == 10002 ) {
				this.waitDongleInit();
			}
			break;
		case 1001:
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40001 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		case 1004:
			this.waitDongleInit();
			break;
		case 1005:			
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40002 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		case 1006:			
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40003 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		case 1007:			
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40004 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		}
	}
	/**
	 * Id 10001 finishes the screen only while finishOnCancel is true.
	 */
	public void procDongleCommand(int iID) {
		switch( iID ) {
		case 10001:
			if( true == this.finishOnCancel ) this.waitDongleInit();
			break;
		}
	}
	/**
	 * Answers the cancel screen's dialogs with the same 1001 and 1005–1007 handling as
	 * onEventResult. Code 101 restarts entry on button 10002, at 51001 in approval mode or at the
	 * date combo otherwise, and any other button shows the dongle wait. Code 1002 sets qrFlow for
	 * the receipt question, and code 1003 scans or finishes.
	 */
	public void onControlEvent(int iID, int iValue) {
		switch( iValue ) {
		case 100:
			if( iID == 10002 ) {
				this.waitDongleInit();
			}
			break;
		case 101:
			if( iID != 10002 ) {
				super.showDongleWait();
			} else {
				if( this.payMode == 0 ) {
					this.selectInputItem(51001);
				} else {
					this.selectInputItem(20001);
					this.procCardRemoved();
				}
			}
			break;
		case 1001:
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40001 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		case 1002:
			if( iID == 10002 ) {
				this.qrFlow = 1;
				this.startBarcodeCapture();
			} else {
				this.qrFlow = 0;
				this.showApprovalChoice();
			}
			break;
		case 1003:
			if( iID == 10002 ) {
				this.startBarcodeCapture();
			} else {
				this.waitDongleInit();
			}
			break;
		case 1005:
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40002 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		case 1006:
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40003 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		case 1007:
			if( iID == 10002 ) {
				if( this.eventListener != null ) {
	        		this.eventListener.onResult(40004 , 0, 0);
	            }
			} else {
				this.showPaymentChoice();
			}
			break;
		}		
	}

	/**
	 * Sets finishOnCancel, which decides whether dongle command 10001 closes the screen.
	 */
	public void procCardInserted(boolean finishOnCancel) {
		this.finishOnCancel = finishOnCancel;
	}

}
