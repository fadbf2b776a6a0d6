/*
 * Runs the cancel screen for card and cash-receipt transactions on a dongle-connected terminal.
 * onCreate reads the cash type, then loadDongleInfo builds the form from one of three sources (the
 * last saved transaction, PaymentLinkParams, or manual keypad entry) and registers a listener that
 * routes every keypad, dialog, combo and device event. Keypad entry on amount fields runs
 * procICCardInsert to split service charge and surtax and move focus along; a card-read device
 * event then calls startTransaction. startTransaction may first detour through signature,
 * confirmation or PIN dialogs, re-entering itself from their callbacks, before filling CommNative
 * transaction params and sending through InquiryController. handleApproval or procCardInserted
 * then saves and prints, and restoreBrightness or saveAndSetBrightness finish the activity;
 * receiptPrinted holds off saveAndSetBrightness while an approved result is being saved and
 * printed.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.DonglePaymentActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.PinPadDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignatureConfirmDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignaturePadDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.TimedMessageDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.SecurityGuard;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.InquiryController;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;

/**
 * 거래 취소 화면.
 *
 * <p>원거래 일자/승인번호/금액 입력, 카드 읽기, 봉사료/부가세/할부 설정 등의
 * 입력 폼을 관리하고, 취소 거래를 송신한다.
 */
public class Cancel extends DonglePaymentActivity {
	/**
	 * Log tag passed to Logger.debug in onDeviceEvent.
	 */
	private static final String TAG = "Cancel";
	/**
	 * Six-character yyMMdd original transaction date, sent as param 23016; the display code
	 * prefixes it with "20" to get a four-digit year.
	 */
	private String tranDate = null;
	/**
	 * Identification digits typed for a cash cancel, appended and trimmed by onKeyPressed and sent
	 * as 23013 for cash types 2 and 3 unless the read type is 19003; set to empty whenever
	 * cashCancelMode is turned on.
	 */
	private String cardNumber = null;

	/**
	 * Flags passed to startDongleComm: 1 for cash, 6 for card; the justCancel path may force 1 and
	 * OR in 0x10000, which case 19006 of startTransaction tests to take param 23052 from saved
	 * prefs.
	 */
	private int tranFlags = 0;
	/**
	 * When true, digit keys on item 20005 build cardNumber and initNfcReader shows the
	 * number-entry placeholder instead of the card-read one.
	 */
	private boolean cashCancelMode = false;
	/**
	 * Amount charged, sent as 23003; equals totalAmount plus any service charge or surtax that is
	 * not already included.
	 */
	private long amount = 0;
	/**
	 * Base amount sent as 23004; reduced by included service charge and surtax in
	 * procICCardInsert.
	 */
	private long totalAmount = 0;
	/**
	 * Rate-based service charge suggestion written into item 20008 when direct entry is on; reset
	 * to 0 on each procICCardInsert call.
	 */
	private long preServiceTip = 0;
	private long serviceTip = 0;
	/**
	 * Rate-based surtax suggestion written into item 20009 when direct entry is on; reset with
	 * preServiceTip.
	 */
	private long preSurtax = 0;
	private long surtax = 0;
	/**
	 * Installment months sent as 23002; limited to 0-99 by the keypad handler and the
	 * link-parameter check.
	 */
	private long installmentMonths = 0;

	/**
	 * ASCII digit code of the cancel reason ('1' is 0x31), built as list position + 1 + 0x30 and
	 * sent as an int in param 23024.
	 */
	private int cancelReason = 0x31;
	/**
	 * Cash receipt kind; 2 to 5 select the 23020 value and identifier handling in
	 * startTransaction, and 4 skips the approval number and the network send.
	 */
	private int cashType = 0;

	/**
	 * Once true, onDeviceEvent ignores every event except 19008; also keeps startTransaction from
	 * stopping the dongle a second time.
	 */
	private boolean deviceDisabled = false;

	/**
	 * One-shot flags that let startTransaction, re-entered from dialog callbacks, skip the
	 * signature, code-48 confirm and extra PIN steps once each is done.
	 */
	private boolean signCaptured = false;
	private boolean signatureDone = false;
	private boolean extraPinDone = false;

	/**
	 * True while the pad from showSignaturePad is up; storeFallbackCode does not open its PIN pad
	 * while this is set.
	 */
	private boolean dialogShown = false;
	/**
	 * Set once storeFallbackCode has run, so a signature finished afterwards in showSignaturePad
	 * leads straight into the PIN step.
	 */
	private boolean pinRequested = false;

	/**
	 * Signature data and key serial from the signature pad, sent as 21002 and 21007 only when a
	 * signature is required.
	 */
	private String signData = null;
	private String signKeySerial = null;

	/** 암호화된 PIN 문자열. */
	private String encryptedPin = null;

	/** 카드 읽기 이벤트를 이미 받은 상태인지 여부. */
	private boolean itemSelected = false;
	/**
	 * Set when an approved result is being saved and printed; saveAndSetBrightness returns early
	 * while it is true, and the print callbacks and the no-print paths clear it.
	 */
	boolean receiptPrinted = false;

	/**
	 * False until the first onPause registers this activity with SecurityGuard; onResume only
	 * verifies the session after that.
	 */
	private boolean sessionChecked = false;

	/**
	 * Intent extra "pgFiller", sent as 23068 on PG transactions when non-empty.
	 */
	String pgFiller = null;

	/**
	 * 서명 패드 표시.
	 */
	private void showSignaturePad() {
		// Returns early if a signature pad is already visible, so repeated 19013 events do not
		// stack pads.
		if (currentDialog != null) {
			Class c = currentDialog.getClass();
			if (SignaturePadDialog.class == c && true == currentDialog.isShowing()) return;
		}
		super.dismissAllDialogs();
		Logger.logActivity(getActivity());
		// The pad shows the charged amount formatted with a "원" suffix.
		currentDialog = new SignaturePadDialog(this, Logger.formatAmount(amount) + " 원",
				new SignaturePadDialog.SignListener() {
					@Override
					public void onCancel(int iButton) {
						// The cancel button ends the whole transaction through cancelTransaction
						// with a fixed message.
						cancelTransaction("\uac70\ub798\uac00 \ucde8\uc18c \ub418\uc5c8\uc2b5\ub2c8\ub2e4. IC \uce74\ub4dc\ub97c \uc81c\uac70\ud574 \uc8fc\uc138\uc694.");
					}

					@Override
					public void onSigned(int iDataLength, String strSignData, String strKeySerial) {
						// Keeps the signature for startTransaction, which sends it when a
						// signature is required.
						signCaptured = true;
						signData = strSignData;
						signKeySerial = strKeySerial;
						// Cleared so that storeFallbackCode may now open its PIN pad.
						dialogShown = false;
						// What runs next depends on what already happened: a card event already
						// received means send now; a PIN step requested during signing is run now;
						// otherwise wait up to 60000 ms for the card.
						if (itemSelected) {
							startTransaction();
						} else if (pinRequested) {
							storeFallbackCode();
						} else {
							startCardReadTimer(60000L);
						}
					}
				});
		currentDialog.show();
		// Set after show so a 19015 event arriving during signing defers the PIN pad.
		dialogShown = true;
	}

	/**
	 * PIN 입력 처리.
	 *
	 * <p>PG 거래는 고정 PIN 블록을 사용하고, 그 외에는 PIN 패드를 띄워 입력 받는다.
	 */
	private void storeFallbackCode() {
		// PG servers never show a PIN pad: for printer types other than 16 and 17 a fixed PIN
		// block is encrypted with CommNative.RandomKeyEncryptPIN, otherwise a fixed plain string
		// is used, and the result goes to sendCVMResult without setting pinRequested.
		if (storeInfo.serverType.compareTo("PG") == 0) {
			int printerType = PrinterModelHelper.getPrinterType(this);
			encryptedPin = printerType != 16 && printerType != 17
					? CommNative.RandomKeyEncryptPIN("00", "YOUR_PG_WORKING_KEY", "0000000000000000", "041234FFFFFFFFFF")
					: "041234";
			sendCVMResult(encryptedPin);
			return;
		}

		// While the signature pad is up no PIN pad opens; pinRequested is still set below, so
		// onSigned calls this method again.
		if (!dialogShown) {
			hideKeypad();
			super.dismissAllDialogs();
			final Cancel activity = this;
			currentDialog = new PinPadDialog(this, 6, new PinPadDialog.PinPadListener() {
				@Override
				public void onCancelled(int iButton) {
					// Cancelling the PIN pad ends the screen through saveAndSetBrightness.
					saveAndSetBrightness();
				}

				@Override
				public void onPinEntered(int iPinPadLen, String strPin) {
					int printerType = PrinterModelHelper.getPrinterType((Activity) activity);
					// Printer types 16 and 17 get a plain length-plus-hex string; every other type
					// gets an encrypted PIN block.
					if (printerType != 16 && printerType != 17) {
						// 길이(2자리) + PIN, 16자리까지 F로 채운 PIN 블록
						String plainPin = String.format("%02d", strPin.length())
								+ (strPin + "FFFFFFFFFFFFFFFF").substring(0, 16);
						encryptedPin = CommNative.RandomKeyEncryptPIN(CommNative.getDataParam(1002), CommNative.getDataParam(1001),
								getDeviceValue(20011), plainPin.substring(0, 16));
					} else {
						// Example: PIN "1234" becomes "04" followed by each character's code in
						// hex, giving "0431323334".
						encryptedPin = String.format("%02d", strPin.length());
						for (int idx = 0; idx < strPin.length(); idx++) {
							encryptedPin = encryptedPin + String.format("%02X", (byte) strPin.charAt(idx));
						}
					}
					// Only the length is logged, never the PIN value.
					Logger.debug("*** m_strEncPin length = " + encryptedPin.length());
					sendCVMResult(encryptedPin);
				}
			});
			((PinPadDialog) currentDialog).setTitle("\ube44\ubc00\ubc88\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");
			currentDialog.show();
		}
		pinRequested = true;
	}

	private void sendDonglePayment() {
		// Default 2 when the extra is missing; runs before loadDongleInfo, which may override it
		// on the selectCancel path.
		cashType = getIntent().getIntExtra("extraCashType", 2);
	}

	/**
	 * 카드(또는 식별번호) 입력 대기 시작.
	 */
	private void startCardRead() {
		// Cash cancels start the dongle with startDongleByType(true); card cancels hide the keypad
		// and start it with code 101, tranFlags and amount.
		if (getExtraString("cancelTranType").equals("cashTranCancel")) {
			super.startDongleByType(true);
		} else {
			hideKeypad();
			super.startDongleComm(101, tranFlags, amount, false);
		}
		// Resets item 20005 to its placeholder and focuses it whichever path ran.
		initNfcReader();
	}

	/**
	 * 입력된 금액으로 봉사료/부가세/합계 금액을 계산한다.
	 *
	 * @return 성공시 true, 실패시 false
	 */
	private boolean procICCardInsert() {
		// Reads the total from item 20003, and service charge and surtax from 20008 and 20009 only
		// when direct entry is on (otherwise "0"), removing "원" and formatting before parsing.
		String tmpTot = Logger.emptyString();
		String tmpTip = Logger.emptyString();
		String tmpTax = Logger.emptyString();

		tmpTot = getInputItem(20003).getValue();
		tmpTot = tmpTot.replace("원", Logger.emptyString());
		tmpTot = Logger.stripFormat(tmpTot);
		tmpTip = TerminalSettings.isService(getActivity()) && TerminalSettings.isServiceDirect(getActivity()) ? Logger.stripFormat(getInputItem(20008).getValue().replace("원", Logger.emptyString())) : "0";
		tmpTax = TerminalSettings.isSurtax(getActivity()) && TerminalSettings.isSurtaxDirect(getActivity()) ? Logger.stripFormat(getInputItem(20009).getValue().replace("원", Logger.emptyString())) : "0";

		totalAmount = Long.parseLong(tmpTot);

		// amount starts equal to the entered total; excluded charges are added to it below,
		// included ones are taken out of totalAmount instead.
		amount = totalAmount;
		preServiceTip = 0;
		preSurtax = 0;
		// A zero amount shows a message and returns false, so callers keep the focus where it is.
		if (amount != 0)
		{
			if (TerminalSettings.isService(getActivity())) {
				if (TerminalSettings.isServiceDirect(getActivity())) {
					serviceTip = Long.parseLong(tmpTip);
					// With direct entry the typed value is used and the rate-based value only
					// becomes the suggestion preServiceTip; without it the rate is applied, e.g.
					// total 10000 at rate 10 gives 1000.
					preServiceTip = (long) (totalAmount * (TerminalSettings.getServiceRate(getActivity()) / 100.0F));
				} else {
					serviceTip = (long) (totalAmount * (TerminalSettings.getServiceRate(getActivity()) / 100.0F));
				}

				// Included service charge is taken out of totalAmount, and is rejected when larger
				// than it; excluded service charge is added to amount.
				if (TerminalSettings.isServiceInclusion(getActivity())) {
					if (serviceTip > totalAmount) {
						showTimedMessage("\ubd09\uc0ac\ub8cc(\ube44\uacfc\uc138)\uac00 \uc785\ub825\ub41c \uae08\uc561\ubcf4\ub2e4 \ud074 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4!");
						return false;
					}
					totalAmount -= serviceTip;
				}
				else {
					amount = amount + serviceTip;
				}
			}

			// Surtax is worked out after the service charge, so an included service charge is
			// already out of the base it is computed on.
			if (TerminalSettings.isSurtax(getActivity())) {
				if (TerminalSettings.isSurtaxDirect(getActivity())) {
					surtax = Long.parseLong(tmpTax);

					if (TerminalSettings.isInclusion(getActivity())) {
						// Included surtax is rate/(rate+100) of the total; above 100000000 the
						// division comes first, otherwise the multiplication, e.g. 11000 at rate
						// 10 gives 110000 / 110 = 1000.
						long Inclusion = totalAmount > 100000000L ? totalAmount / (TerminalSettings.getSurtaxRate(getActivity()) + 100L) * TerminalSettings.getSurtaxRate(getActivity()) : totalAmount * TerminalSettings.getSurtaxRate(getActivity()) / (TerminalSettings.getSurtaxRate(getActivity()) + 100L);
						preSurtax = Inclusion;
					} else {
						// Excluded surtax is the total times rate/100 in float, e.g. 11000 at rate
						// 10 gives 1100.
						long execution = (long)(totalAmount * (TerminalSettings.getSurtaxRate(getActivity()) / 100.0F));
						preSurtax = execution;
					}
				} else {
					if (TerminalSettings.isInclusion(getActivity())) {
						long Inclusion = totalAmount > 100000000L ? totalAmount / (TerminalSettings.getSurtaxRate(getActivity()) + 100L) * TerminalSettings.getSurtaxRate(getActivity()) : totalAmount * TerminalSettings.getSurtaxRate(getActivity()) / (TerminalSettings.getSurtaxRate(getActivity()) + 100L);
						surtax = Inclusion;
					} else {
						long execution = (long)(totalAmount * (TerminalSettings.getSurtaxRate(getActivity()) / 100.0F));
						surtax = execution;
					}
				}

				// Included: surtax larger than totalAmount is rejected, otherwise it is removed
				// (11000 becomes 10000 with amount still 11000); excluded: amount grows (11000
				// becomes 12100 with totalAmount still 11000).
				if (TerminalSettings.isInclusion(getActivity())) {
					if (surtax > totalAmount) {
						showTimedMessage("\ubd80\uac00\uac00\uce58\uc138\uac00 \uc785\ub825\ub41c \uae08\uc561\ubcf4\ub2e4 \ud074 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4!");
						return false;
					}

					totalAmount -= surtax;
				} else {
					amount = amount + surtax;
				}
			}
		} else {
			showTimedMessage("\uae08\uc561\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694.");
			return false;
		}

		return true;
	}

	/**
	 * @return 항상 true
	 */
	private boolean procCardRemoved() {
		// Returns true unconditionally, so the signature-pad check in startTransaction rests only
		// on signCaptured.
		boolean result = true;

		return result;
	}

    /**
     * 현재 카드 타입이 Code 48인지 확인.
     */
    private boolean isCardTypeCode48() {
        boolean bRet = false;

        // Parses EMV tag "CARD TYPE DEC" as a decimal; a null or empty tag gives false, and a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        String temp = super.getEmvTagData("CARD TYPE DEC");
        if(temp != null && temp.length() > 0 && Integer.parseInt(temp) == 48) {
            bRet = true;
        }

		return bRet;
	}

	/**
	 * EMV 태그 66 값이 "01"인지 확인.
	 */
	private boolean getNoSignatureNotice() {
		boolean bRet = false;

		// True only when EMV tag "66" is exactly "01"; startTransaction uses this to ask for an
		// extra PIN entry.
		String temp = super.getEmvTagData("66");
		if(temp.length() > 0) {
			if(temp.equals("01")) {
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Pairing Flow 코드 문자열 생성.
	 *
	 * @return 송신할 Pairing Flow 코드 문자열
	 */
	private String procParingFlow() {
		// Builds "SDRF " + ("M" when tag 66 is "01", "P" otherwise, nothing when the tag is null)
		// + "P" + masterkey + one card-type letter; startTransaction sends it as param 23048.
		StringBuilder xBuffer = new StringBuilder();

		xBuffer.append("SD");
		xBuffer.append("RF");
		xBuffer.append(" ");

		String temp = super.getEmvTagData("66");
		if(temp != null) {
            xBuffer.append(temp.equals("01") ? "M" : "P");
        }

		xBuffer.append("P");

		xBuffer.append(storeInfo.masterkey);

		// 카드 타입별 구분 Key (1 Byte)
		char AddressType = ' ';
		// Card types 16-24 map to 'V', 32-33 to 'P' and 64 to 'M'; any other type leaves a space,
		// e.g. tag 66 "01" with type 17 gives "SDRF MP" + masterkey + "V".
		int creditType = Integer.parseInt(super.getEmvTagData("CARD TYPE DEC"));
		switch(creditType){
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				AddressType = 'V';
				break;
			case 32:
			case 33:
				AddressType = 'P';
				break;
			case 64:
				AddressType = 'M';
				break;
		}

		xBuffer.append(AddressType);


		return xBuffer.toString();
	}

	/**
	 * 거래 데이터 정리 후 최종 결제 정보와 서명 기록을 저장.
	 */
	private void showDeviceSelectedDialog() {
		// Runs only from procCardInserted when bAfterResult is true: clears the R data, then saves
		// transaction info and the sign record.
		TransactionRData.clearRData(getActivity());

		TranPrefs.saveTranInfo(getActivity());
		SignRecords.saveSignRecord(getActivity(), storeInfo);
	}

	/**
	 * 거래 완료 후 전표 출력.
	 */
	private void restartDongleComm() {

		// Set first so device events, except 19008, are ignored while printing.
		deviceDisabled = true;
        // Payment link receipt mode "2" skips printing and finishes straight through
        // restoreBrightness.
        if (true == PaymentLinkParams.isEnabled()) {
            String strVal = PaymentLinkParams.getParam("receiptmode");
            if (strVal != null && strVal.compareTo("2") == 0) {
                receiptPrinted = false;

                restoreBrightness();
                return;
            }
        }

        // Tran param 23042 equal to "N" skips the printer and shows an alert built from params
        // 23040 and 23041 instead.
        if(!CommNative.getTranParamOrEmpty(23042).equals("N")) {
            ReceiptPrinter receiptPrinter = new ReceiptPrinter(this, deviceName, deviceAddress, new ReceiptPrinter.PrintCallback() {
                @Override
                public void onComplete() {
                    // A finished print ends the activity through restoreBrightness.
                    receiptPrinted = false;
                    restoreBrightness();
                }

                @Override
                public void onError(int err) {
                    // On a print error receiptPrinted is cleared so the user can leave through
                    // saveAndSetBrightness, and the alert includes the error code.
                    receiptPrinted = false;
                    showAlert(2, "\ud504\ub9b0\ud2b8 \ucd9c\ub825 \uc624\ub958!", "\ud504\ub9b0\ud2b8 \ucd9c\ub825 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4. [\uc804\ud45c \uc7ac\uc778\uc1c4] \uba54\ub274\ub97c \ud1b5\ud574 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694. (\uc624\ub958 \ucf54\ub4dc:" + err + ")");
                }
            }, storeInfo);
            receiptPrinter.startPrint();
        }
        else {
            receiptPrinted = false;
            showAlert(2, CommNative.getTranParamOrEmpty(23040), Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
        }
	}

	/**
	 * 승인 처리 및 결과 분기.
	 *
	 * <p>승인된 경우 결과를 저장하고 전표를 출력하며, 거절된 경우 거절 사유를 안내한다.
	 */
	private void handleApproval(){
		// For read type 19005 with the card still needed in the terminal, the result code 23033
		// goes to sendArqcResult and nothing is saved or printed here; procCardInserted, run on a
		// 19007 event, has the matching save-and-print path.
		if(getReadType() == 19005 && true == checkCardStillInserted())
			sendArqcResult(CommNative.getTranParamOrEmpty(23033), null, null, true);
		else
		{
			// Result code "00" is approval; receiptPrinted is set before saving so back and cancel
			// cannot finish the activity mid-way.
			if(CommNative.getTranParamOrEmpty(23033).equals("00"))
			{
				receiptPrinted = true;
				TranPrefs.saveTranInfo(getActivity());

				boolean saveRecord = true;
				// A cash cancel of cashType 4 skips the sign record when the cash-receipt-save
				// setting is off.
				if(getExtraString("cancelTranType").equals("cashTranCancel"))
				{
					if(cashType == 4 && !TerminalSettings.isCashReceiptSave(getActivity())) saveRecord = false;
				}

				if(true == saveRecord) SignRecords.saveSignRecord(getActivity(), storeInfo);
				// The dongle is stopped before printing starts.
				stopDongleComm(5);

				restartDongleComm();

			}
			else
			{
				// Declines stop the dongle and show the message from param 23041; the activity
				// stays open until the user leaves.
				stopDongleComm(5);

				showAlert(1, "\uac70\ub798\uac00 \uac70\uc808\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));

			}
		}
	}

	/**
	 * 단말기에 카드가 남아 있는 상태로 처리해야 하는지 확인.
	 */
	private boolean checkCardStillInserted(){
		// True only for read type 19005: printer types 16 and 17 always, other types only when
		// RES_CMD_TYPE is "32" and the printer type is 13; every other case is false.
		boolean bRet = false;
		int printerIndex = PrinterModelHelper.getPrinterType(getActivity());

		if(getReadType() == 19005){
			if (16 != printerIndex && 17 != printerIndex)
			{
				if(true == super.getEmvTagData("RES_CMD_TYPE").equals("32")){

					if(13 == printerIndex){
						bRet = true;
					}
				}
			}
			else
				bRet = true;
		}

		return bRet;
	}

	/**
	 * Re-entrant sender: called from card events, dialog callbacks, keypad entry and the reason
	 * picker, and returns early whenever a signature, confirm or PIN dialog is still needed. Card
	 * cancels and justCancel take the first branch; cash cancels take the second. Both then fill
	 * the shared amount and date params.
	 */
	private void startTransaction() {
		// 0: 일반, 1: PG
		int totalClass = (storeInfo.serverType.compareTo("PG") != 0) ? 0 : 1;

		// justCancel always takes the card branch, even when the saved transaction was a cash one.
		if((getExtraString("cancelTranType").equals("creditTranCancel") || getExtraString("cancelType").equals("justCancel")))
		{
			// Stops the dongle once, unless the card is still needed; deviceDisabled keeps a later
			// call from stopping it again and mutes device events.
			if(!checkCardStillInserted())
			{
				if(deviceDisabled == false) stopDongleComm(5);
				deviceDisabled = true;
			}

			// A signature is skipped when the amount is at or under the no-CVM limit, read from
			// PaymentLinkParams when the link is enabled and from TerminalSettings otherwise; e.g.
			// limit 50000 and amount 30000 gives signYn 0.
			int signYn = 1;
			if (true == PaymentLinkParams.isEnabled()) {
				if (PaymentLinkParams.isNoCvmUsing() && amount <= PaymentLinkParams.getElapsed(getActivity())) {
					signYn = 0;
				}
			} else if (TerminalSettings.isNoCVMOption(getActivity()) && amount <= TerminalSettings.getNoCVMAmount(getActivity())) {
				signYn = 0;
			}

			// For 19005 reads without a signature, an application ID (tag 84) starting with a
			// fixed 14-character value plus a four-character tag 5F28 other than "0410" requires
			// the signature again.
			if (signYn == 0 && 19005 == super.getReadType()) {
				String strTemp = super.getEmvTagData("84");
				if (strTemp.length() >= 14) {
					if (strTemp.substring(0, 14).compareTo("A0000003330101") == 0) {
						strTemp = super.getEmvTagData("5F28");
						if (4 == strTemp.length() && !strTemp.equals("0410")) {
							signYn = 1;
						}
					}
				}
			}

			if(totalClass == 1) { // PG 결제는 서명 생략
				signYn = 0;
			}

			if(signYn == 1) {
				// The pad opens only until a signature is captured; its onSigned sets signCaptured
				// and re-enters, so the next pass skips this block.
				if(procCardRemoved() && signCaptured == false) {
					// Returns if a signature pad is already showing, so repeated calls do not
					// stack pads.
					if (currentDialog != null) {
						Class c = currentDialog.getClass();
						if (SignaturePadDialog.class == c && true == currentDialog.isShowing()) return;
					}
					dismissAllDialogs();
					currentDialog = new SignaturePadDialog(this, Logger.formatAmount(amount) + " 원",
							new SignaturePadDialog.SignListener() {
								@Override
								public void onCancel(int iButton) {
									// Cancelling the signature ends the screen.
									saveAndSetBrightness();
								}

								@Override
								public void onSigned(int iDataLength, String strSignData, String strKeySerial) {
									signCaptured = true;
									signData = strSignData;
									signKeySerial = strKeySerial;

									startTransaction();
								}
							});
					currentDialog.show();
					return;
				}
			}

			// Code-48 cards also need one confirmation; approving sets signatureDone and
			// re-enters.
			if (signYn == 1 && isCardTypeCode48() && !signatureDone) {
				currentDialog = new SignatureConfirmDialog(this, new SignatureConfirmDialog.ConfirmListener() {

					@Override
					public void onApprove(int iButton) {
						signatureDone = true;
						startTransaction();
					}

					@Override
					public void onCancel(int iButton) { saveAndSetBrightness(); }
				});
				currentDialog.show();
				return;
			}

            // When tag 66 is "01" an extra PIN entry is shown once; entering it sets extraPinDone
            // and re-enters, and cancelling ends the screen.
            if (signYn == 1 && getNoSignatureNotice() && !extraPinDone) {
                currentDialog = new PinPadDialog(this, 6, new PinPadDialog.PinPadListener() {

                    @Override
                    public void onCancelled(int iButton) {
                        saveAndSetBrightness();
                    }

                    @Override
                    public void onPinEntered(int iPinPadLen, String strEncryptedPin) {
                        extraPinDone = true;
                        startTransaction();
                    }
                });
                currentDialog.show();
                return;
            }

			// When set, params 20000 and 20006 are later filled from EMV tags 5F34 and 9F36.
			boolean isAnyCheck = false;
			int readType = super.getReadType();
			// Each read type resets the transaction params with initTranParam 17 or 100 and fills
			// card class 23001, card data 23013 and related fields; other read types add nothing
			// here.
			switch(readType) {
				case 19003: {
					CommNative.initTranParam(17);
					CommNative.putTranParam(23001, "00");
					CommNative.putTranParam(23013, super.getEmvTagData("57"));
					CommNative.putIntTranParam(23053, 1);
					CommNative.putTranParam(23054, super.getDeviceValue(20006));
				}
				break;

				case 19004: {
					// Read option 201 uses device value 20005 as card data with the pairing-flow
					// string; otherwise card types 20, 23, 48 and 98 use init 100 with fixed
					// 20001/20019 values and set isAnyCheck.
					if (super.getReadOption() == 201) {
						CommNative.initTranParam(17);
						CommNative.putTranParam(23001, "0D");
						CommNative.putTranParam(23013, super.getDeviceValue(20005));
						CommNative.putIntTranParam(23053, 2);
						CommNative.putTranParam(23048, procParingFlow());
					} else {
						// Integer.parseInt throws on a non-numeric card type tag; the listener in
						// loadDongleInfo logs such exceptions.
						int CardType = Integer.parseInt(super.getEmvTagData("CARD TYPE DEC"));
						if (CardType == 20 || CardType == 23 || CardType == 48 || CardType == 98) {
							CommNative.initTranParam(100);
							CommNative.putTranParam(20001, "05100010");
							CommNative.putTranParam(20019, "0710");
							isAnyCheck = true;
						} else {
							CommNative.initTranParam(17);
							CommNative.putTranParam(23048, procParingFlow());
						}

						CommNative.putTranParam(23001, "0D");
						CommNative.putTranParam(23013, super.getEmvTagData("57"));
						CommNative.putTranParam(23054, super.getDeviceValue(20006));
					}
				}
				break;

				case 19005: {

					CommNative.initTranParam(100);
					CommNative.putTranParam(23001, "01");
					CommNative.putTranParam(20001, "05100010");
					CommNative.putTranParam(23013, super.getEmvTagData("57"));
					CommNative.putTranParam(20019, "0510");
					CommNative.putIntTranParam(23053, 1);
					CommNative.putTranParam(23054, super.getDeviceValue(20006));
					CommNative.putTranParam(23019, super.getEmvTagData("99"));

					isAnyCheck = true;

				}
				break;

				case 19006: {
                    boolean getMethod = false;
                    // Init 17 is chosen only when tag DF63 is 6 hex characters decoding to 3 bytes
                    // whose first byte is neither 50 nor 54; a missing, wrong-length or
                    // undecodable tag chooses init 100.
                    String strTemp = super.getEmvTagData("DF63");
                    if(strTemp == null || strTemp.isEmpty() || 6 != strTemp.length()) {
                        getMethod = true;
                    } else {
                        byte[] strTemp2;
                        try {
                            strTemp2 = ByteUtils.hexToBytes(strTemp);
                            if(strTemp2 != null && 3 == strTemp2.length && 50 != strTemp2[0] && 54 != strTemp2[0]) {
                                getMethod = false;
                            } else {
                                getMethod = true;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            getMethod = true;
                        }
                    }

                    if(true == getMethod)
                        CommNative.initTranParam(100);
                    else
                        CommNative.initTranParam(17);

					CommNative.putTranParam(23001, "00");
					CommNative.putTranParam(20000, "00");
					CommNative.putTranParam(20001, "05200010");
					CommNative.putTranParam(20006, "0000");
					CommNative.putTranParam(23013, super.getEmvTagData("57"));
					CommNative.putTranParam(20019, "9010");

					CommNative.putIntTranParam(23053, 1);
					String strTemp1;
					// Param 23052 comes from the saved transaction when tranFlags has 0x10000 (set
					// on the justCancel path), and from device value 20009 otherwise.
					if(true == Logger.hasFlag(tranFlags, 0x10000))
					{
						strTemp1 = TranPrefs.getTranString(getActivity(), 23052);
					}
					else
					{
						strTemp1 = super.getDeviceValue(20009);
					}

					// Printer type 13 maps a non-empty "E3" to "02" before sending.
					if((13 == PrinterModelHelper.getPrinterType(this)) && strTemp1.length() != 0)
					{
						if(strTemp1.equals("E3"))
								strTemp1 = "02";

					}

					CommNative.putTranParam(23052, strTemp1);

					CommNative.putTranParam(23054, super.getDeviceValue(20006));
				}
				break;

				default: break;
			}

            // Tag DF50 needs at least 32 hex characters: the first 24 decode to 12 bytes kept as
            // data param 2005, the next 8 to 4 bytes kept as 2006.
            String strTemp = super.getEmvTagData("DF50");
            boolean getMethod = false;

            if(strTemp != null && 31 < strTemp.length()) {
                try {
                    byte[] tempData = ByteUtils.hexToBytes(strTemp.substring(0, 24));
                    Logger.debug("[INFO] DONGLE E2E INFO 1 : " + new String(tempData));
                    int prntType = PrinterModelHelper.getPrinterType(this);
                    // On printer types 13 and 14 the first part must equal a fixed model string,
                    // otherwise the printer params are applied instead.
                    if ((13 == prntType || 14 == prntType) && !(new String(tempData).equals("####SMT-M220"))) {
                        getMethod = true;
                    } else {
                        CommNative.putDataParam(2005, new String(tempData));

                        tempData = ByteUtils.hexToBytes(strTemp.substring(24, 32));
                        Logger.debug("[INFO] DONGLE E2E INFO 1 : " + new String(tempData));
                        CommNative.putDataParam(2006, new String(tempData));
                    }
                } catch(Exception e) {
                    Logger.debug("[EXCEPTION] SET DONGLE E2E INFO : " + e.getLocalizedMessage());
                    getMethod = true;
                }
            } else {
                getMethod = true;
            }
            // Any short tag, mismatch or decoding exception falls back to applyPrinterParams.
            if(true == getMethod) PrinterModelHelper.applyPrinterParams(this);

			// Signature data and key serial go out only when a signature was required; otherwise
			// 21006 is 0.
			if(signYn == 1) {
				CommNative.putIntTranParam(21006, 1);
				CommNative.putTranParam(21002, signData);
				CommNative.putTranParam(21007, signKeySerial);
			} else CommNative.putIntTranParam(21006, 0);

            CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());

			if(isAnyCheck) {
				CommNative.putTranParam(20000, super.getEmvTagData("5F34"));
				CommNative.putTranParam(20006, super.getEmvTagData("9F36"));
			}

			CommNative.putTranParam(23002, String.valueOf(installmentMonths));

			// For read types 19003, 19005 and 19006, 23057 is "CP" when dongleControl is present
			// and supported, and two spaces otherwise.
			if ((19005 == super.getReadType()) || (19003 == super.getReadType()) || (19006 == super.getReadType()))
				CommNative.putTranParam(23057, (dongleControl != null && true == dongleControl.isSupported()) ? "CP" : "  ");

			CommNative.putTranParam(23065, (1 == totalClass) ? "1" : "0");            // PG 결제 flag = 1-PG, 0-일반

			// Stops the dongle after the params are built unless the card is still needed for the
			// result step.
			if(!checkCardStillInserted())
			{
				deviceDisabled = true;
				stopDongleComm(5);
			}
		}
		else{ // 현금 영수증 취소

			// Cash branch: init 2, then 23020 is "0" for types 2 and 5, "1" for 3 and "F" for 4;
			// any other type leaves it unset.
			CommNative.initTranParam(2);
			switch (cashType) {
				case 2:
				case 5:
					CommNative.putTranParam(23020, "0");
					break;
				case 3:
					CommNative.putTranParam(23020, "1");
					break;
				case 4:
					CommNative.putTranParam(23020, "F");
					break;
				default: break;
			}

			switch (cashType) {
				case 2:
				case 3:
				{
					// Types 2 and 3 send the typed identifier unless the read type is 19003, in
					// which case track data from tag 57 is used; PG servers set 23065 "1" and
					// 23053 3, others "0" and 0.
					if(getReadType() != 19003) {
						CommNative.putTranParam(23001, "02");
						CommNative.putTranParam(23013, cardNumber);
						if(1 == totalClass) {
							CommNative.putTranParam(23065, "1");
							CommNative.putIntTranParam(23053, 3);
						}
						else {
							CommNative.putTranParam(23065, "0");
							CommNative.putIntTranParam(23053, 0);
						}
					} else {
						CommNative.putTranParam(23001, "00");
						CommNative.putTranParam(23013, super.getEmvTagData("57"));
						CommNative.putIntTranParam(23053, 1);
						CommNative.putTranParam(23054, super.getDeviceValue(20006));
						CommNative.putTranParam(23065, (1 == totalClass) ? "1" : "0");
					}
				}
				break;
				case 5:
				{
					// Type 5 has no identifier field and sends a fixed identifier, with the same
					// PG-dependent 23065 and 23053 values.
					if(storeInfo.serverType.compareTo("PG") == 0)
					{
						CommNative.putTranParam(23065, "1");
						CommNative.putIntTranParam(23053, 3);
					}
					else
					{
						CommNative.putTranParam(23065, "0");
						CommNative.putIntTranParam(23053, 0);
					}
					CommNative.putTranParam(23001, "02");
					CommNative.putTranParam(23013, "0100001234");
				}
				break;
				default: break;
			}

			CommNative.putIntTranParam(23024, cancelReason);
		}

		// Only the length of the card data is logged.
		Logger.debug("\uc785\ub825\ub41c \uce74\ub4dc \ubc88\ud638 length = " + CommNative.getTranParamOrEmpty(23013).length());

		// Amounts and today's yyMMdd date are set for both branches, after the branch-specific
		// initTranParam.
		CommNative.putTranParam(23004, String.valueOf(totalAmount));
		CommNative.putTranParam(23006, String.valueOf(serviceTip));
		CommNative.putTranParam(23005, String.valueOf(surtax));
		CommNative.putTranParam(23011, DateUtil.format("yyMMdd"));

		CommNative.putTranParam(23003, String.valueOf(amount));
		CommNative.putTranParam(23016, tranDate); // 원거래일자

		// When the link is enabled and has a link code, it is sent with an "FRP" prefix.
		if(PaymentLinkParams.isEnabled() && Logger.getLinkCode(getActivity()).length() > 0)
			CommNative.putTranParam(23047, "FRP" + Logger.getLinkCode(getActivity()));

		// The approval number from item 20002 is sent for every cash type except 4.
		if(cashType != 4) {
			String strData = getInputItem(20002).getValue();
			CommNative.putTranParam(23017, strData); // 승인번호
		}

		// A cashType 4 cash cancel never goes to the network: the date gains time of day, the
		// result code is forced to "00" and handleApproval saves and prints directly.
		if (getExtraString("cancelTranType").equals("cashTranCancel") && cashType == 4) {
			CommNative.putTranParam(23011, DateUtil.format("yyMMddHHmmss"));

			CommNative.putTranParam(23033, "00");
			handleApproval();
		} else
		{
            // The running flag is set before the network call and cleared in each of the three
            // callbacks.
            setTransactionRunningFlag(true);

			if(totalClass == 1) {
				CommNative.putTranParam(23065, "1");
				if(pgFiller != null && pgFiller.length() > 0)
				{
					CommNative.putTranParam(23068, pgFiller);
				}
			}

			// Increments and returns the stored transaction count for this business number and CAT
			// id; connect uses it as the sequence number.
			int SeqNo = StoreInfoDao.incrementTranCountOf(getApplicationContext(), storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);

			new InquiryController(this, new InquiryController.TransactionCallback() {
				@Override
				public void onSuccess() {
                    setTransactionRunningFlag(false);
					handleApproval();
				}

				@Override
				public void onCancel() {
                    setTransactionRunningFlag(false);
					saveAndSetBrightness();
				}

				@Override
				public void onFailure() {
                    setTransactionRunningFlag(false);
					saveAndSetBrightness();
				}

			}).connect(storeInfo.serverType, SeqNo);
		}
	}

	/**
	 * Shows a three-column picker (years current-1 to current+1, months 01-12, days 01-31 with no
	 * per-month check) preset to today; the selection comes back through procDongleCommand 12001.
	 */
	private void showDatePicker()
	{
		// 년/월/일 선택.
		ArrayList<ArrayList<String>> items = new ArrayList<ArrayList<String>>();

		ArrayList<String> itemYear = new ArrayList<String>();
		for (int i = DateUtil.currentYear() - 1; i <= DateUtil.currentYear() + 1; i++) {
			itemYear.add(String.valueOf(i));
		}
		items.add(itemYear);

		// Months
		ArrayList<String> itemMonths = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			itemMonths.add(String.format("%02d", i));
		}
		items.add(itemMonths);

		// Days
		ArrayList<String> itemDays = new ArrayList<String>();
		for (int i = 1; i <= 31; i++) {
			itemDays.add(String.format("%02d", i));
		}
		items.add(itemDays);

		ArrayList<String> values = new ArrayList<String>();
		values.add(String.valueOf(DateUtil.currentYear()));
		values.add(String.format("%02d", DateUtil.currentMonth()));
		values.add(String.format("%02d", DateUtil.currentDay()));

		hideKeypad();
		showCombo("\uc6d0 \uac70\ub798 \ub144/\uc6d4/\uc77c\uc744 \uc120\ud0dd\ud574\uc8fc\uc138\uc694.", items, values);
	}

	/**
	 * 취소 사유 선택 다이얼로그 표시.
	 */
    private void showReasonPicker() {
        // Offers three reasons in a non-cancelable list; the chosen position sets the cancel code
        // and the text of item 20004.
        ArrayList<String> filterKey = new ArrayList<String>();

        filterKey.add("1.\uac70\ub798 \ucde8\uc18c");
        filterKey.add("2.\uc624\ub958 \ubc1c\uae09 \ucde8\uc18c");
        filterKey.add("3.\uae30\ud0c0");

        ListDialog uiColRow = new ListDialog(Cancel.this, filterKey, new ListDialog.ItemSelectedListener() {
            @Override
            public void onItemSelected(int iID, int pos) {
                String strValue = Logger.emptyString();

                // Example: position 1 gives 1 + 1 + 0x30 = 0x32.
                cancelReason = pos + 1 + 0x30;
                switch (pos) {
                    case 0: {
                        strValue = "1.\uac70\ub798 \ucde8\uc18c";
                    }
                    break;
                    case 1: {
                        strValue = "2.\uc624\ub958 \ubc1c\uae09 \ucde8\uc18c";
                    }
                    break;
                    case 2: {
                        strValue = "3.\uae30\ud0c0";
                    }
                    break;
                    default:
                        break;
                }

                getInputItem(20004).setValue(strValue);
                refreshInputItem(20004);

                // Cash type 5 has no identifier to read, so it sends at once; other types start
                // the card or identifier read.
                if(cashType != 5) {
                    startCardRead();
                }
                else {
                    startTransaction();
                }
            }
        });

        uiColRow.setCancelable(false);
        uiColRow.setTitleText("\ucde8\uc18c \uc0ac\uc720 \uc120\ud0dd\ud574 \uc8fc\uc138\uc694.");
        uiColRow.show();
    }

	/**
	 * Result code "00" marks the receipt in progress, saves when bAfterResult is true and prints;
	 * any other code stops the dongle if running, clears the R data and shows a decline alert.
	 */
	private void procCardInserted(boolean bAfterResult) {
		if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
			receiptPrinted = true;
			setCustomBack(true);

			if(true == bAfterResult) {
				showDeviceSelectedDialog();
			}

			restartDongleComm();
		} else {
            if(isDongleStartedFlag())
			    stopDongleComm(5);

            TransactionRData.clearRData(getActivity());

			// Code "XZ" also runs onKeyExpired and sets the link result to 500.
			if(CommNative.getTranParamOrEmpty(23033).equals("XZ"))
            {
                super.onKeyExpired();
                if(PaymentLinkParams.isEnabled()) PaymentLinkParams.setResultVal(500);
            }

			showAlert(1, "\uac70\ub798\uac00 \uac70\uc808\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
		}
	}

	/**
	 * 보안 입력 이벤트 처리.
	 *
	 * <p>포커스된 항목에서 온 이벤트면 입력을 계속하고, 아니면 재입력 여부를 묻는다.
	 *
	 * @param iID 이벤트가 발생한 항목 ID
	 */
	private void procSecureResult(int iID) {
		// Acts only when item 20005 or 20003 has focus; an event from another item asks whether to
		// start over, and that dialog's answer comes back to setReadResult with code 101.
		if (getFocusedId() == 20005) {
			if (iID==getFocusedId()) {
				super.showDongleWait();
			} else {
				showDialogWithButtonCode(1, 101, "\uc7ac \uc785\ub825 \ud655\uc778", "\ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc785\ub825\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "\uc608", "\uc544\ub2c8\uc624");
			}
		}
		else if (getFocusedId() == 20003) {
			if (iID==getFocusedId()) {
				// On the focused amount item the user is reminded to confirm with the keypad's
				// entry button.
				showTimerDialog("\uc785\ub825\uc774 \uc644\ub8cc\ub418\uba74, \ud0a4\ud328\ub4dc\uc758 [\uc785\ub825] \ubc84\ud2bc\uc744 \ub20c\ub7ec \uc8fc\uc138\uc694.", TimedMessageDialog.DEFAULT_DURATION);
			} else {
				showDialogWithButtonCode(1, 101, "\uc7ac \uc785\ub825 \ud655\uc778", "\ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc785\ub825\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "\uc608", "\uc544\ub2c8\uc624");
			}
		}
	}

	public void loadDongleInfo(){
		// An expiry-date item is added first when expiry input is on.
		if(TerminalSettings.isExpiryInput(getActivity())) {
			addInputItem(new InputItem(20006, "\uc720\ud6a8\uae30\uac04", "\uc120\ud0dd\ud574 \uc8fc\uc138\uc694.", 17, 3), true);
		}

        // Default flags: 1 for cash cancels and 6 for card; the justCancel path may override them.
        if (getExtraString("cancelTranType").equals("cashTranCancel")) {
            tranFlags = 1;
        } else {
            tranFlags = 6;
        }

		// justCancel with a saved transaction: every field is prefilled read-only from TranPrefs
		// and the card read starts at once, with no keypad entry.
		if(getExtraString("cancelType").equals("justCancel") && TranPrefs.isInitialized(getActivity()))
		{
			setTitle("\uc9c1\uc804 \uac70\ub798 \ucde8\uc18c");

			String tranDatey = TranPrefs.getTranString(getActivity(), 23011);
			String strAmount = TranPrefs.getTranString(getActivity(), 23003);
			String strTotalAmount = TranPrefs.getTranString(getActivity(), 23004);
			String declareNo = TranPrefs.getTranString(getActivity(), 23034);
			String servicePK = TranPrefs.getTranString(getActivity(), 23006);
			String surTax = TranPrefs.getTranString(getActivity(), 23005);
			String cardClass = TranPrefs.getTranString(getActivity(), 23001);
			String Cardreturn = TranPrefs.getTranString(getActivity(), 20019);
			String businessNo = TranPrefs.getTranString(getActivity(), 1005);

			// A saved card class "00" forces flags 1, and with card return "9010" also adds
			// 0x10000 for the 19006 path.
			if(cardClass != null && true == cardClass.equals("00"))
			{
				tranFlags = 1;
			}
			if(cardClass != null && true == cardClass.equals("00") && Cardreturn != null && true == Cardreturn.equals("9010"))
			{
				tranFlags |= 0x10000;
			}

            // The first six characters of the saved date param 23011 give yyMMdd.
            tranDate = tranDatey.substring(0, 6);

			// Legacy models get item 20010, which onPaymentStatus fills with the remaining battery
			// count.
			if(true == PrinterModelHelper.isLegacyModel(this))
				addMessageItem(new MessageItem(20010, 3, "\uc7a5\ube44 \ubc30\ud130\ub9ac \uccb4\ud06c .."), true, Color.RED);

			addMessageItem(new MessageItem(1001, 1, "\uc9c1\uc804 \uacb0\uc81c \uc815\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."));

            addInputItem(new InputItem(20001, "\uac70\ub798\uc77c\uc2dc", DateUtil.formatDisplay("20" + tranDate), 17, 3, 0, 1));

			addInputItem(new InputItem(20002, "\uc2b9\uc778\ubc88\ud638", declareNo, 17, 3, 0, 1));
			addInputItem(new InputItem(20003, "\uc2b9\uc778\uae08\uc561", Logger.formatAmount(strAmount) + "원", 17, 5, 0, 1));
			// Service and surtax rows appear only when the saved value is numeric and above zero.
			if(servicePK.length() > 0 && Logger.isNumeric(servicePK) && Long.parseLong(servicePK) > 0)
				addInputItem(new InputItem(20008, "\ubd09\uc0ac\ub8cc", Logger.formatAmount(servicePK) + "원", 17, 5, 0, 1));
			if(surTax.length() > 0 && Logger.isNumeric(surTax) && Long.parseLong(surTax) > 0)
				addInputItem(new InputItem(20009, "\ubd80\uac00\uc138", Logger.formatAmount(surTax) + "원", 17, 5, 0, 1));

			// Amounts are loaded only when numeric; otherwise they stay at 0.
			if(strAmount.length() > 0 && Logger.isNumeric(strAmount))	amount = Long.parseLong(strAmount);
			if(strTotalAmount.length() > 0 && Logger.isNumeric(strTotalAmount))	totalAmount = Long.parseLong(strTotalAmount);
			if(servicePK.length() > 0 && Logger.isNumeric(servicePK))	serviceTip = Long.parseLong(servicePK);
			if(surTax.length() > 0 && Logger.isNumeric(surTax))	surtax = Long.parseLong(surTax);

			addInputItem(new InputItem(20005, "\uce74\ub4dc\ubc88\ud638", 17, 3));
			addMessageItem(new MessageItem(1001, 1, "\uacb0\uc81c\ub418\uc5c8\ub358 \uce74\ub4dc \uc815\ubcf4\uac00 \ud544\uc694\ud569\ub2c8\ub2e4."));

            // A business number not allowed to cancel shows a dialog, finishes and never starts
            // the card read.
            if(!Logger.isCancelAllowed(this, businessNo))
			{
				showDialogThenFinish(2, "\uc0ac\uc6a9\ubd88\uac00", "\ud574\ub2f9 \uc0ac\uc5c5\uc790\ub294 \ucde8\uc18c\uac00 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4\n\uac00\ub9f9\ubcf8\uc0ac\uc5d0 \ubb38\uc758\ud558\uc138\uc694");
				return;
			}
			startCardRead();
		}
		else if(getExtraString("cancelType").equals("selectCancel"))
		{
			String tempDate = PaymentLinkParams.getAuthedDate();
			String tempTran = PaymentLinkParams.getTotalAmount();
			String tempDecl = PaymentLinkParams.getAuthedNo();
			String tempType = PaymentLinkParams.getCashType();
			String tempIns  = PaymentLinkParams.getInstallment();
			String tempMcc  = Logger.emptyString();
			String tempCash = PaymentLinkParams.getCashId();

			if(getExtraString("cancelTranType").equals("creditTranCancel")) {
				setTitle("\uc2e0\uc6a9 \uac70\ub798 \ucde8\uc18c");
				if(true == PrinterModelHelper.isLegacyModel(this))
					addMessageItem(new MessageItem(20010, 3, "\uc7a5\ube44 \ubc30\ud130\ub9ac \uccb4\ud06c .."), true, Color.RED);
			}
			else if(getExtraString("cancelTranType").equals("cashTranCancel")) {
				setTitle("\ud604\uae08 \uac70\ub798 \ucde8\uc18c");
				// A single-digit selectCancelReason becomes the code, e.g. "2" becomes 0x32;
				// anything else keeps the default 0x31.
				tempMcc = getExtraString("selectCancelReason");
				if(tempMcc.length() == 1 && Logger.isNumeric(tempMcc))
					cancelReason = Integer.parseInt(tempMcc) + 0x30;

				if(tempType != null && tempType.length() != 0) {
					// Link cash type 1 maps to 3, 2 to 5, 3 to 4 and anything else (or empty) to
					// 2.
					switch (Integer.parseInt(tempType)) {
						case 1:
							cashType = 3;
							break;
						case 2:
							cashType = 5;
							break;
						case 3:
							cashType = 4;
							break;
						default:
							cashType = 2;
							break;
					}
				} else
					cashType = 2;
			}

            // An 8+ character date is used only when it starts with "20" (yyyyMMdd cut to yyMMdd);
            // a 6-7 character date is used as is; other values leave tranDate unchanged.
            if(tempDate.length() >= 8) {
                if(tempDate.substring(0, 2).equals("20")) {
                    tranDate = tempDate.substring(2, 8);
                }
            }
            else if(tempDate.length() >= 6) {
                tranDate = tempDate.substring(0, 6);
            }

			// With the link enabled, amounts come from it; otherwise procICCardInsert computes
			// them, and a false result sets link result 5 and finishes.
			if (PaymentLinkParams.isEnabled()) {
				amount = Long.parseLong(tempTran);
				totalAmount = Long.parseLong(PaymentLinkParams.getAmount());
				if(PaymentLinkParams.getServiceTip().length() > 0) serviceTip = Long.parseLong(PaymentLinkParams.getServiceTip());
				if(PaymentLinkParams.getSurtax().length() > 0) surtax = Long.parseLong(PaymentLinkParams.getSurtax());
			}
			else {
				if (!procICCardInsert()) {
					PaymentLinkParams.setResultVal(5);
					finish();
				}
			}
			addMessageItem(new MessageItem(1001, 1, "\uc9c1\uc804 \uacb0\uc81c \uc815\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."));
			addInputItem(new InputItem(20001, "\uac70\ub798\uc77c\uc2dc", DateUtil.formatDisplay("20" + tranDate), 17, 3, 0, 1));
			addInputItem(new InputItem(20002, "\uc2b9\uc778\ubc88\ud638", tempDecl, 17, 3, 0, 1));
			addInputItem(new InputItem(20003, "\uc2b9\uc778\uae08\uc561", Logger.formatAmount(tempTran) + "원", 17, 5, 0, 1));

			if(getExtraString("cancelTranType").equals("cashTranCancel")) {
				// The local cancelReason shadows the field; the field's code picks the label, with
				// every code other than 0x31 and 0x32 shown as the third reason.
				String cancelReason;

				switch(this.cancelReason) {
					case 0x31:	cancelReason = "1.\uac70\ub798 \ucde8\uc18c";	   	 	break;
					case 0x32:	cancelReason = "2.\uc624\ub958 \ubc1c\uae09 \ucde8\uc18c";	break;
					default:	cancelReason = "3.\uae30\ud0c0";			   	break;
				}

				addInputItem(new InputItem(20004, "\ucde8\uc18c\uc0ac\uc720", cancelReason, 17, 5, 0, 1));
				// A link-supplied identifier is shown read-only; otherwise an empty identifier
				// item is added.
				if(tempCash.length() > 0) {
					addInputItem(new InputItem(20005, "\uc2dd\ubcc4\ubc88\ud638", tempCash, 17, 3, 0, 1));
				}
				else
					addInputItem(new InputItem(20005, "\uc2dd\ubcc4\ubc88\ud638", 17, 3));
			}

			if(getExtraString("cancelTranType").equals("creditTranCancel"))
			{
				// Installment months are used only when numeric and at most 99, shown as two
				// digits.
				if(tempIns.length() > 0 && Logger.isNumeric(tempIns)) {
					int months = Integer.parseInt(tempIns);
					if(months <= 99) {
						installmentMonths = months;
						addInputItem(new InputItem(20007, "\ud560\ubd80\uac1c\uc6d4", String.format("%02d개월", installmentMonths), 17, 5, 0, 1));
					}
				}

				addInputItem(new InputItem(20005, "\uce74\ub4dc\ubc88\ud638", 17, 3));
			}

			addMessageItem(getExtraString("cancelTranType").equals("cashTranCancel") ? new MessageItem(1001, 1, "\uacb0\uc81c\ub418\uc5c8\ub358 \uc2dd\ubcc4 \uc815\ubcf4\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.") : new MessageItem(1001, 1, "\uacb0\uc81c\ub418\uc5c8\ub358 \uce74\ub4dc \uc815\ubcf4\uac00 \ud544\uc694\ud569\ub2c8\ub2e4."));

            // Cash cancels on this path wait for keypad entry of the identifier; no card read is
            // started here.
            if(getExtraString("cancelTranType").equals("cashTranCancel")) {
                cashCancelMode = true;
                cardNumber = Logger.emptyString();

                showKeypad();
            }
		}
		else if(!getExtraString("cancelTranType").equals("cashTranCancel") || cashType != 4)
		{
			if(getExtraString("cancelTranType").equals("cashTranCancel") == false && true == PrinterModelHelper.isLegacyModel(this))
				addMessageItem(new MessageItem(20010, 3, "\uc7a5\ube44 \ubc30\ud130\ub9ac \uccb4\ud06c .."), true, Color.RED);

			addInputItem(new InputItem(20001, "\uac70\ub798\uc77c\uc2dc", "\ub144/\uc6d4/\uc77c \uc120\ud0dd\ud558\uc138\uc694.", 17, 3));
			addInputItem(new InputItem(20002, "\uc2b9\uc778\ubc88\ud638", 17, 3));
			addInputItem(new InputItem(20003, "\uc2b9\uc778\uae08\uc561", "0원", 17, 5));

			if (TerminalSettings.isService(getActivity()) && TerminalSettings.isServiceDirect(getActivity())) {
				// The service item label depends on whether the print name setting is 101.
				addInputItem(TerminalSettings.getServicePrtName(getActivity()) == 101
						? new InputItem(20008, "\ube44\uacfc\uc138\uc561", "0원", 17, 5)	// 봉사료 출력시 명칭
						: new InputItem(20008, "\ubd09\uc0ac\ub8cc", "0원", 17, 5));
			}

			if (TerminalSettings.isSurtax(getActivity()) && TerminalSettings.isSurtaxDirect(getActivity()))
				addInputItem(new InputItem(20009, "\ubd80\uac00\uc138", "0원", 17, 5));

			// With surtax on, the hint depends on whether surtax is included in the entered total.
			if (TerminalSettings.isSurtax(getActivity())) {
				addMessageItem(TerminalSettings.isInclusion(getActivity()) ?
						new MessageItem(1000, 1, "\uc804\ud45c\uc5d0 \ud45c\uc2dc\ub41c \ud569\uacc4 \uae08\uc561\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694.") :
						new MessageItem(1000, 1, "\uc804\ud45c\uc5d0 \ud45c\uc2dc\ub41c \ubd80\uac00\uc138\ubb3c\ud488\uac00\uc561\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694.")
				);
			}

			if(getExtraString("cancelTranType").equals("cashTranCancel"))
			{
				setTitle("\ud604\uae08 \uac70\ub798 \ucde8\uc18c");

				addInputItem(new InputItem(20004, "\ucde8\uc18c\uc0ac\uc720", "\ucde8\uc18c \uc0ac\uc720\ub97c \uc120\ud0dd\ud574\uc8fc\uc138\uc694.", 17, 3));
				// Only cash types 2 and 3 get an identifier item; type 5 has none, so the reason
				// picker sends directly.
				switch(getIntent().getIntExtra("extraCashType", 2)) {
					case 2:
					case 3:
						addInputItem(new InputItem(20005, "\uc2dd\ubcc4\ubc88\ud638", 17, 3));
						addMessageItem(new MessageItem(1001, 1, "\uacb0\uc81c\ub418\uc5c8\ub358 \uc2dd\ubcc4 \uc815\ubcf4\uac00 \ud544\uc694\ud569\ub2c8\ub2e4."));
						cashCancelMode = true;

						cardNumber = Logger.emptyString();
						break;
					default:
						break;
				}
			}
			else
			{
				setTitle("\uc2e0\uc6a9 \uac70\ub798 \ucde8\uc18c");
				if(TerminalSettings.isInstallment(getActivity()))
				{
					addInputItem(new InputItem(20007, "\ud560\ubd80\uac1c\uc6d4", "0개월", 17, 5));
				}
				addInputItem(new InputItem(20005, "\uce74\ub4dc\ubc88\ud638", 17, 3));
				addMessageItem(new MessageItem(1001, 1, "\uacb0\uc81c\ub418\uc5c8\ub358 \uce74\ub4dc \uc815\ubcf4\uac00 \ud544\uc694\ud569\ub2c8\ub2e4."));
			}

			showDatePicker();
			selectInputItem(20001);
		}
		else
		{
            // Cash type 4 manual entry: only amount items, with focus on the amount and the keypad
            // shown.
            setTitle("\uc77c\ubc18\uc601\uc218\uc99d \ucde8\uc18c");
            addInputItem(new InputItem(20003, "\uc2b9\uc778\uae08\uc561", "0원", 17, 5));
            addMessageItem(new MessageItem(1000, 1, "\uc804\ud45c\uc5d0 \ud45c\uc2dc\ub41c \ud569\uacc4 \uae08\uc561\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694."));

            if (TerminalSettings.isService(getActivity()) && TerminalSettings.isServiceDirect(getActivity())) {
                addInputItem(TerminalSettings.getServicePrtName(getActivity()) == 101
                        ? new InputItem(20008, "\ube44\uacfc\uc138\uc561", "0원", 17, 5)	// 봉사료 출력시 명칭
                        : new InputItem(20008, "\ubd09\uc0ac\ub8cc", "0원", 17, 5));
            }

            if (TerminalSettings.isSurtax(getActivity()) && TerminalSettings.isSurtaxDirect(getActivity())) {
                addInputItem(new InputItem(20009, "\ubd80\uac00\uc138", "0원", 17, 5));
            }
            selectInputItem(20003);

            showKeypad();
		}

		// Routes each UI and device event by control type; exceptions are logged and not rethrown,
		// so one failing handler does not end the activity.
		setListener(new ResultListener() {
			@Override
			public void onResult(int iControlType, int iID, int iValue) {
                try {
                    Logger.debug("CANCEL(Activity) Events!!! *************");
                    Logger.debug("iControlType = " + iControlType);
                    Logger.debug("iID = " + iID);
                    Logger.debug("iValue = " + iValue);
                    Logger.debug("getFocusID() = " + getFocusedId());
                    Logger.debug("**************************************");
                    switch (iControlType) {
                        case 31001:
                            procDongleError(iID);
                            break;
                        case 31002:
                            setReadResult(iID, iValue);
                            break;
                        case 31003:
                            procSecureResult(iID);
                            break;
                        case 31005:
                            onKeyPressed(iID, iValue);
                            break;
                        case 31007:
                            onDeviceEvent(iID, iValue);
                            break;
                        case 31009:
                            procDongleCommand(iID);
                            break;
                        default:
                            break;
                    }
                } catch(Exception e)
                {
                    Logger.error(e);
                }
			}
		});
	}

	/**
	 * 다이얼로그 버튼 결과 처리.
	 *
	 * @param iID    눌린 버튼 ID
	 * @param result 다이얼로그 구분 코드
	 */
	public void setReadResult(int iID, int result) {
		// Code 100 with button 10002 ends the screen; code 101 is the start-over question, where
		// 10002 stops the dongle and reopens the date picker and the other button resumes the
		// dongle wait except on cash cancels.
		switch (result) {
			case 100:
				if(iID == 10002)
				{
					saveAndSetBrightness();
				}
				break;
			case 101:
				if(iID == 10002)
				{
					stopDongleComm(5);
					selectInputItem(20001);
                    showDatePicker();
				}
				else
				{
					if(!getExtraString("cancelTranType").equals("cashTranCancel"))
						super.showDongleWait();
				}
				break;
			default:
				break;
		}
	}

	public void onDeviceEvent(int iID, int iValue) {
        // PG stores skip the signature pad on event 19013.
        boolean isPGFlag = (storeInfo.serverType.compareTo("PG") == 0) ? true : false;

        Logger.debug(TAG, "m_isDisalbleDeviceEvent = " + deviceDisabled + ", iID = " + iID);
        // Once deviceDisabled is set, only 19008 gets through.
        if(deviceDisabled != false && iID != 19008)
            return;

		switch(iID){
			case 19003:
			case 19004:
			case 19005:
			// Card-read events show the formatted device value 20006 in the focused item and send;
			// itemSelected also stops session checks in onPause and onResume and makes a later
			// signature send at once.
			case 19006: {
				Logger.logActivity(getActivity());
				InputItem item = getInputItem(getFocusedId());
				if(item != null) {
					item.setValue(Logger.formatCardNumber(getDeviceValue(20006)));
					refreshInputItem(getFocusedId());
					itemSelected = true;
					startTransaction();
				}
			}
			break;
			// 19007 mutes further events and runs the approval handling with saving enabled.
			case 19007:
				deviceDisabled = true;
				procCardInserted(true);
				break;
			case 19008:
				saveAndSetBrightness();
				break;
			case 19013:
				// 19013 shows the signature pad unless the store is PG, a signature is already
				// captured or the amount is within the no-CVM limit; otherwise it waits 60000 ms
				// for the card.
				if(PaymentLinkParams.isEnabled())
				{
					if(isPGFlag == false && signCaptured == false && (PaymentLinkParams.isNoCvmUsing() == false || amount > PaymentLinkParams.getElapsed(getActivity())))
						showSignaturePad();
					else
						startCardReadTimer(60000L);
				}
				else
				{
					if(isPGFlag == false && signCaptured == false && (TerminalSettings.isNoCVMOption(getActivity()) == false || amount > TerminalSettings.getNoCVMAmount(getActivity())))
						showSignaturePad();
					else
						startCardReadTimer(60000L);
				}
				break;
			// 19015 starts the PIN step.
			case 19015: storeFallbackCode(); break;
			default:
				break;
		}
	}

	public void procDongleError(int iID) {
		// Only error 10001 ends the screen; other errors are ignored.
		if (iID == 10001) {
			saveAndSetBrightness();
		}
	}

	public void onKeyPressed(int iID, int iText) {

		InputItem item;
		String strValue;
        String tempValue;

        Logger.logActivity(getActivity());
		// Keys 11000-11009 are digits with the character code in iText; 11010 and 11011 append
		// zeros, 11012 is backspace, 11013 ends the screen and 11014 confirms.
		switch (iID) {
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
				item = getInputItem(getFocusedId());
				if(item != null){
					tempValue = item.getValue();

					// Amount items: the digit is appended to the bare number, more than 999999999
					// is ignored, and the result is reformatted with "원".
					if(getFocusedId() == 20003 || getFocusedId() == 20008 || getFocusedId() == 20009) {     // 금액 입력
						strValue = tempValue.replace("원", Logger.emptyString());
						strValue = Logger.stripFormat(strValue);
						strValue = strValue + (char) iText;
						if (Long.parseLong(strValue) > 999999999L) return;
						strValue = Logger.formatAmount(strValue) + "원";
					}
					else if(getFocusedId() == 20002) {
						// The approval number is capped at 12 characters.
						strValue =  tempValue + (char) iText;
						if (strValue.length() > 12) return;
					}
					else if(getFocusedId() == 20007) {
						// Months keep two digits: "03개월" plus '5' gives "035" = 35, then "00035"
						// is cut to "35개월"; "12개월" plus '5' gives 125, which is ignored.
						strValue = tempValue.replace("개월", Logger.emptyString());
						strValue = strValue + (char) iText;
						if (Long.parseLong(strValue) > 99) return;

						strValue = "00" + strValue;
						strValue = strValue.substring(strValue.length() - 2) + "개월";
					}
					else if(getFocusedId() == 20005 && cashCancelMode == true) { // 식별번호
						// The identifier placeholder is treated as empty; a displayed value over
						// 13 characters rejects further digits.
						if(tempValue.equals("\ubc88\ud638\ub97c \ub20c\ub7ec\uc8fc\uc138\uc694.")) tempValue = Logger.emptyString();

						if(tempValue.length() > 13) {
							showTimedMessage("\ud734\ub300\ud3f0 \ub610\ub294 \uc0ac\uc5c5\uc790 \ubc88\ud638\ub9cc \uc9c1\uc811 \uc785\ub825\uc774 \uac00\ub2a5\ud569\ub2c8\ub2e4.");
							return;
						}

						cardNumber += (char) iText;
						strValue = Logger.formatIdNumber(cardNumber);
					}
					else return;
					item.setValue(strValue);
					refreshInputItem(getFocusedId());
				}
				break;
			case 11010:
				// On the amount item, 11010 appends "00" and 11011 appends "000" through repeated
				// '0' key presses, e.g. "12" becomes "12000".
				if(getFocusedId() == 20003) {
					this.onKeyPressed(11000, 0x30);
					this.onKeyPressed(11000, 0x30);
				}
				break;
			case 11011:
				if(getFocusedId() == 20003) {
					this.onKeyPressed(11000, 0x30);
					this.onKeyPressed(11000, 0x30);
					this.onKeyPressed(11000, 0x30);
				}
				break;
			case 11012: // 백스페이스
				item = getInputItem(getFocusedId());
				if(item != null) {
					strValue = item.getValue();
					if(getFocusedId() == 20003 || getFocusedId() == 20008 || getFocusedId() == 20009) {
						strValue = strValue.replace("원", Logger.emptyString());
						strValue = Logger.stripFormat(strValue);
						if (strValue.length() > 0)
							strValue = strValue.substring(0, strValue.length() - 1);
						strValue = Logger.formatAmount(strValue) + "원";
					}
					else if(getFocusedId() == 20002) {
						if (strValue.length() > 0)
							strValue = strValue.substring(0, strValue.length() - 1);
					}
					else if(getFocusedId() == 20007) {
                        // Backspace on months keeps two digits, e.g. "35개월" becomes "03개월".
                        strValue = strValue.replace("개월", Logger.emptyString());
                        strValue = Logger.stripFormat(strValue);
                        if (strValue.length() > 0)
                            strValue = strValue.substring(0, strValue.length() - 1);

                        strValue = "00" + strValue;
                        strValue = strValue.substring(strValue.length() - 2) + "개월";
                    }
					else if(getFocusedId() == 20005 && cashCancelMode == true) {
						// Backspace trims cardNumber and shows the placeholder again once the
						// display is empty.
						if(!strValue.equals("\ubc88\ud638\ub97c \ub20c\ub7ec\uc8fc\uc138\uc694.")) {
							if (strValue.length() > 0) {
								cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
								strValue = Logger.formatIdNumber(cardNumber);
							}
							if (strValue.length() == 0) strValue = "\ubc88\ud638\ub97c \ub20c\ub7ec\uc8fc\uc138\uc694.";
						}
					}
					else return;
					item.setValue(strValue);
					refreshInputItem(getFocusedId());
				}
				break;
			case 11013: saveAndSetBrightness(); break;
			case 11014: // 입력
				// The confirm key moves focus: the approval number goes to the amount item;
				// installment months are parsed and then fall through to startCardRead.
				if(getFocusedId() == 20002)
				{
					selectInputItem(20003);
					return;
				}
				else if(getFocusedId() == 20007) { // 할부개월
					installmentMonths = Long.parseLong(getInputItem(20007).getValue().replace("개월", Logger.emptyString()));
				}
				else if(getFocusedId() == 20003) { // 승인금액
					tempValue = getInputItem(getFocusedId()).getValue();
					if (tempValue == null)
					{
						return;
					}
					tempValue = Logger.stripFormat(tempValue.replace("원", Logger.emptyString()));

					// A failed amount split keeps focus on the amount item.
					if(!procICCardInsert())
					{
						return;
					}

					Logger.debug("** m_lPreServiceTip = " + preServiceTip);
					Logger.debug("** m_lPreSurtax = " + preSurtax);

					// After the amount, focus goes to the first visible of service (prefilled with
					// its suggestion), surtax, installment and reason (which opens the picker);
					// with no identifier item the transaction is sent, otherwise the code falls
					// through to startCardRead.
					if (TerminalSettings.isServiceDirect(getActivity()) && isEntryVisible(20008)) { // 봉사료 입력
						getInputItem(20008).setValue(Logger.formatAmount(preServiceTip) + "원");
						refreshInputItem(20008);
						selectInputItem(20008);
						return;
					}
					if (TerminalSettings.isSurtaxDirect(getActivity()) && isEntryVisible(20009)) { // 부가세 입력
						getInputItem(20009).setValue(Logger.formatAmount(preSurtax) + "원");
						refreshInputItem(20009);
						selectInputItem(20009);
						return;
					}
					if(isEntryVisible(20007)) // 할부개월
					{
						selectInputItem(20007);
						return;
					}
					if(isEntryVisible(20004)) // 취소사유
					{
						selectInputItem(20004);
						showReasonPicker();
						return;
					}
					if(!isEntryVisible(20005))
					{
						startTransaction();
						return;
					}
				}
				else if(getFocusedId() == 20008) { // 봉사료 입력
					// Confirming the service item reruns the split with the typed value, then
					// follows the same order without the service step.
					if (!procICCardInsert())
						return;

					Logger.debug("** m_lServiceTip = " + serviceTip);
					Logger.debug("** m_lSurtax = " + surtax);

					if (TerminalSettings.isSurtaxDirect(getActivity()) && isEntryVisible(20009)) {
						getInputItem(20009).setValue(Logger.formatAmount(preSurtax) + "원");
						refreshInputItem(20009);
						selectInputItem(20009);
						return;
					}
					if(isEntryVisible(20007))
					{
						selectInputItem(20007);
						return;
					}
					if(isEntryVisible(20004))
					{
						selectInputItem(20004);
						showReasonPicker();
						return;
					}
					if(!isEntryVisible(20005))
					{
						startTransaction();
						return;
					}
				}
				else if(getFocusedId() == 20009) { // 부가세 입력
					if (!procICCardInsert())
						return;

					Logger.debug("** m_lServiceTip = " + serviceTip);
					Logger.debug("** m_lSurtax = " + surtax);

					if(isEntryVisible(20007))
					{
						selectInputItem(20007);
						return;
					}
					if(isEntryVisible(20004))
					{
						selectInputItem(20004);
						showReasonPicker();
						return;
					}
					if(!isEntryVisible(20005))
					{
						startTransaction();
						return;
					}
				}
				else
				{
					// On any other item, typically 20005, the transaction is sent only when the
					// item holds more than one of the two placeholders set by initNfcReader.
					strValue = getInputItem(20005).getValue();
                    if (strValue.equals("\uce74\ub4dc\ub97c \uc77d\ud600\uc8fc\uc138\uc694.") || strValue.equals("\ubc88\ud638\ub97c \ub20c\ub7ec\uc8fc\uc138\uc694."))
						return;
					startTransaction();
					return;
				}
				startCardRead();
				break;
			default:
				break;
		}
	}

    /**
     * 콤보 선택 결과 처리.
     *
     * @param iControlType 결과 코드
     */
	public void procDongleCommand(int iControlType) {

		ArrayList<String> values = getSelectedValues();
		switch (iControlType) {
			case 12000: // 취소
				saveAndSetBrightness();
				break;
			case 12001: // 선택 완료
				if (getFocusedId() == 20001) {
					// A year, month and day selection becomes yyMMdd by dropping the first two
					// year digits; focus then moves to the approval number with the keypad.
					tranDate = values.get(0).substring(2) + values.get(1) + values.get(2);
					getInputItem(20001).setValue(DateUtil.formatCompact("20" + tranDate));
					refreshInputItem(20001);
					selectInputItem(20002);
					hideCombo();
					showKeypad();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onPaymentStatus(String remainCount) {
		// Writes remainCount, with a fixed prefix, into item 20010, which loadDongleInfo adds only
		// on legacy models.
		setInputText(20010, "\ubc27\ub370\ub9ac \uc794\ub7c9 : " + remainCount);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Session handling is switched off before super.onCreate; onPause and onResume use
        // SecurityGuard instead.
        setSessionManaged(false);

		super.onCreate(savedInstanceState);

        super.setCustomBack(true);

		// cashType must be read before loadDongleInfo builds the form from it.
		this.sendDonglePayment();

		this.loadDongleInfo();
		// Store and app identifiers go to CommNative data params after the form is built; 1002 and
		// 1001 (masterkey and workkey) are the keys used by the PIN encryption in
		// storeFallbackCode.
		CommNative.putDataParam(1000, storeInfo.catid);
		CommNative.putDataParam(1005, storeInfo.businessNo);
		CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
		CommNative.putDataParam(2002, getString(R.string.APP_PGM_VER));
		CommNative.putDataParam(2003, getString(R.string.SEC_AUTH_MODEL_NAME));
		CommNative.putDataParam(2004, getString(R.string.SEC_AUTH_MODEL_VER));
		CommNative.putDataParam(1002, storeInfo.masterkey);
		CommNative.putDataParam(1001, storeInfo.workkey);

		Intent intent;
		intent = getIntent();
		// pgFiller is only read later, in startTransaction.
		pgFiller = intent.getStringExtra("pgFiller");
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Session tracking stops once a card event arrived; the first pause resets and registers
        // the session, later pauses refresh it.
        if(!itemSelected) {
            if (!sessionChecked) {
                SecurityGuard.resetSession();
                SecurityGuard.registerActivity(this);
                sessionChecked = true;
            } else
                SecurityGuard.refreshSession();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Result 2 or 3 from verifySession dismisses any open dialog and shows an error alert;
        // other results do nothing.
        if(!itemSelected && true == sessionChecked) {
            int result = SecurityGuard.verifySession(getActivity());
            if (2 == result) { // 세션 만료
                if (null != currentDialog && true == currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
                showAlert(2, "\uc624\ub958", "\uc138\uc158 \uc720\ud6a8 \uc2dc\uac04\uc774 \uc9c0\ub0ac\uc2b5\ub2c8\ub2e4. \ud504\ub85c\uadf8\ub7a8\uc744 \ub2e4\uc2dc \ud638\ucd9c\ud574 \uc8fc\uc138\uc694.");
            } else if (3 == result) { // 잘못된 호출
                if (null != currentDialog && true == currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
                showAlert(2, "\uc624\ub958", "\uc798\ubabb\ub41c \uc811\uadfc \uc785\ub2c8\ub2e4! APP\uc744 \ub2e4\uc2dc \ucf1c \uc8fc\uc138\uc694.");
            }
        }
	}

	public void saveAndSetBrightness()
    {
		if(true == receiptPrinted) return; // 출력 중에는 종료하지 않음

		// With the dongle running, this call only stops it with code 3 and does not finish;
		// otherwise dialogs close, an unset link result (-1) becomes 5, and the activity finishes.
		if(isDongleStartedFlag())
			stopDongleComm(3);
		else{
            dismissAllDialogs();
            if(PaymentLinkParams.isEnabled()) {
                if (PaymentLinkParams.getResultVal() == -1) {
                    PaymentLinkParams.setResultVal(5);
                }

                setResult(RESULT_OK);
            }

            finish();
		}
	}

	public void restoreBrightness(){
		// Unlike saveAndSetBrightness it ignores receiptPrinted and always clears the params and
		// finishes.
		if(isDongleStartedFlag())
		{
			Logger.debug("procFinish - DISCONNECT CHECK !!");
            stopDongleComm(3);
		}

		CommNative.clearTranParam();
        dismissAllDialogs();
        if(PaymentLinkParams.isEnabled()) {
            if (PaymentLinkParams.getResultVal() == -1) {
                PaymentLinkParams.setResultVal(5);
            }

            // In "web" and "pg_web" link modes the return URL is opened with ACTION_VIEW before
            // finishing.
            if (true == PaymentLinkParams.getMode().equals("web") || true == PaymentLinkParams.getMode().equals("pg_web")) {
                Intent intent  = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(PaymentLinkParams.buildReturnUrl()));
                startActivity(intent);
            }

            setResult(RESULT_OK);
        }

		finish();
    }

	public void initNfcReader(){
		// Sets the placeholder that onKeyPressed's confirm and backspace handlers compare against,
		// then focuses item 20005.
		if(cashCancelMode) {
			getInputItem(20005).setValue("\ubc88\ud638\ub97c \ub20c\ub7ec\uc8fc\uc138\uc694.");
		}
		else {
			getInputItem(20005).setValue("\uce74\ub4dc\ub97c \uc77d\ud600\uc8fc\uc138\uc694.");
		}
		refreshInputItem(20005);
		selectInputItem(20005);
	}
}
