/*
 * Runs a credit-card approval screen on top of AmountInputActivity. Device and input events arrive
 * through the listener installed in procCardRemoved and are routed to handleKeyInput,
 * procInAmtEvent or procDongleCommand, and card reads and key-in both lead to startTransaction.
 * startTransaction decides whether a signature, confirmation or PIN step is needed, re-entering
 * itself from dialog callbacks until the flags it checks are set, then fills CommNative tran
 * params from the read type and EMV tags and sends the request through InquiryController. The
 * reply flows through goTransactionAfterProcessing and handleResult into receipt printing or a
 * rejection alert, with an extra exchange with the dongle for read type 19005 on some printer
 * types. The boolean fields are state shared by these callbacks, and onCreate must load the store
 * data params before any PIN encryption or request is made.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.AmountInputActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.PinPadDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignatureConfirmDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignaturePadDialog;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity.ResultListener;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity.InputItem;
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
 * Handles credit card transaction flow.
 * Manages dongle communication, signature capture, card data processing.
 */
public class Credit extends AmountInputActivity {

    private static String TAG = "Credit";

    // --- State flags ---
    private boolean           cardDataReady       = false;
    /**
     * Set by the SignatureConfirmDialog callback so the next startTransaction pass skips the
     * confirm step.
     */
    private boolean           confirmDone         = false;
    /**
     * Set once the PIN pad in startTransaction returns, so the next pass skips that step.
     */
    private boolean           pinDone             = false;
    /**
     * Set when the signature pad from showSignaturePad is cancelled; startTransaction then cancels
     * instead of sending.
     */
    private boolean           transactionCancelled = false;
    /**
     * True while the showSignaturePad dialog is open; getNoSignatureNotice skips its PIN pad while
     * it is set.
     */
    private boolean           dialogShown         = false;
    /**
     * Records that a PIN was asked for, so a signature completed later is followed by the PIN
     * step.
     */
    private boolean           pinRequested        = false;
    /**
     * Set when a card read event fills the card number; it also stops the SecurityGuard session
     * checks in onPause and onResume.
     */
    private boolean           selectionMade       = false;
    /**
     * True after the ARQC result was sent back for a second AC; the final result is then handled
     * on device event 19007.
     */
    private boolean           needRetry           = false;
    private boolean           firstAttempt        = true;
    /**
     * While true, handleKeyInput ignores every device event except 19008.
     */
    private boolean           deviceEventDisabled = false;

    // --- Card data ---
    private String            expiryYearMonth     = null;
    /**
     * Card number and expiry reported by a signature pad; sent as params 21002 and 21007 when a
     * signature is preferred.
     */
    private String            cardNumber          = null;
    private String            cardExpiry          = null;
    /**
     * Holds the last PIN block built by getNoSignatureNotice before it is passed to sendCVMResult.
     */
    private String            encryptedPin        = null;

    // --- Session lifecycle ---
    private boolean           lifecycleHookSet    = false;
    /**
     * Optional intent extra read in onCreate; sent as param 23068 only on PG servers and only when
     * it is non-empty.
     */
    String                    pgFiller            = null;

    /**
     * Shows signature pad dialog.
     */
    private void showSignaturePad() {
        // Returns early when a signature pad is already on screen, so a repeated event does not
        // stack a second one.
        if (currentDialog != null) {
            final Class<?> dialogClass = currentDialog.getClass();
            if (SignaturePadDialog.class == dialogClass && true == currentDialog.isShowing()) {
                return;
            }
        }
        // Any other open dialog is closed first so only the signature pad receives input.
        super.dismissAllDialogs();
        Logger.logActivity(getActivity());
        currentDialog = new SignaturePadDialog(
                this,
                Logger.formatAmount(getTotalAmount()) + " 원",
                new SignaturePadDialog.SignListener() {
                    @Override
                    public void onCancel(int methodId) {
                        // The cancel flag makes the next startTransaction call cancel the
                        // transaction as well.
                        transactionCancelled = true;
                        cancelTransaction("거래가 취소 되었습니다. IC 카드를 제거해 주세요.");
                    }

                    @Override
                    public void onSigned(int methodId, String pCardNum, String pExpirydate) {
                        // Stores the card data the pad reports and clears dialogShown, the only
                        // place it is cleared, so the PIN pad may now be shown.
                        cardDataReady = true;
                        cardNumber    = pCardNum;
                        cardExpiry    = pExpirydate;
                        dialogShown   = false;

                        // After a card read the transaction starts at once; if a PIN was requested
                        // first, the PIN step runs next; otherwise the code waits up to 60 seconds
                        // for the card.
                        if (selectionMade) {
                            startTransaction();
                        } else if (pinRequested) {
                            getNoSignatureNotice();
                        } else {
                            startCardReadTimer(60000L);
                        }
                    }
                });

        currentDialog.show();
        // Marked after show() so getNoSignatureNotice does not open a PIN pad over the signature
        // pad.
        dialogShown = true;
    }

    /**
     * Requests the PIN (a fixed encrypted PIN for PG) and sends it as the CVM result.
     */
    private void getNoSignatureNotice() {
        // PG servers never show a PIN pad; a fixed PIN value is sent straight as the CVM result.
        if (storeInfo.serverType.compareTo("PG") == 0) {
            final int printerType = PrinterModelHelper.getPrinterType(this);

            // Printer types 16 and 17 take the value as is; every other type gets it encrypted
            // through CommNative.
            if (printerType == 16 || printerType == 17) {
                encryptedPin = "041234";
            } else {
                final String keyIndex = "00";
                final String workingKey = "A943124BFCF7C4FB";
                final String sessionKeyStr = "0000000000000000";
                final String padPatternStr = "041234FFFFFFFFFF";
                encryptedPin = CommNative.RandomKeyEncryptPIN(keyIndex, workingKey, sessionKeyStr, padPatternStr);
            }

            sendCVMResult(encryptedPin);
            return;
        }

        // While the signature pad is showing, no PIN pad is opened here; pinRequested below makes
        // the signature callback call this method again.
        if (dialogShown == false) {
            hideKeypad();
            super.dismissAllDialogs();

            final Credit self = this;
            currentDialog = new PinPadDialog(this, 6, new PinPadDialog.PinPadListener() {
                @Override
                public void onCancelled(int methodId) {
                    // Cancelling the PIN pad returns the dongle to its waiting state without
                    // sending a CVM result.
                    waitDongleInit();
                }

                @Override
                public void onPinEntered(int methodId, String pPin) {
                    final String m_strPlainPin;
                    final int printerType = PrinterModelHelper.getPrinterType((Activity) self);

                    // For types 16 and 17 the block is the two-digit length followed by the hex of
                    // each character, e.g. PIN "1234" gives "04" plus "31323334", so "0431323334".
                    if (printerType == 16 || printerType == 17) {
                        m_strPlainPin = String.format("%02d", pPin.length());
                        encryptedPin = m_strPlainPin;
                        for (int j = 0; j < pPin.length(); j++) {
                            byte ch = (byte) pPin.charAt(j);
                            encryptedPin += String.format("%02X", ch);
                        }
                    } else {
                        // For other types the PIN is padded with F and cut to 16 characters, e.g.
                        // "987654" gives "06" + "987654FFFFFFFFFF", which substring(0, 16) trims
                        // to "06987654FFFFFFFF" before encryption.
                        String m_strPlainPin2 = String.format("%02d", pPin.length());
                        m_strPlainPin = m_strPlainPin2 + (pPin + "FFFFFFFFFFFFFFFF").substring(0, 16);
                        Logger.log("*** MASTERKEY INDEX = " + CommNative.getDataParamOrEmpty(1002));
                        // The key index (data param 1002) and working key (1001) come from
                        // storeInfo in onCreate, so this only works after onCreate has run.
                        encryptedPin = CommNative.RandomKeyEncryptPIN(
                                CommNative.getDataParamOrEmpty(1002),
                                CommNative.getDataParamOrEmpty(1001),
                                getDeviceValue(20011),
                                m_strPlainPin.substring(0, 16));
                    }

                    sendCVMResult(encryptedPin);
                }
            });

            ((PinPadDialog) currentDialog).setTitle("비밀번호를 입력해주세요.");

            currentDialog.show();
        }
        // Set even when the pad was skipped, so a signature finished later still leads back here.
        pinRequested = true;
    }

    /**
     * Builds the two-column year/month picker for key-in expiry; the chosen pair is read back in
     * procDongleCommand on command 12001.
     */
    private void procParingFlow() {
        final ArrayList<ArrayList<String>> dataList = new ArrayList<>();
        final ArrayList<String> yearList = new ArrayList<>();

        // 21 years from the current one, inclusive; substring(2) keeps the last two digits of the
        // four-digit year.
        for (int t = DateUtil.currentYear(); t <= DateUtil.currentYear() + 20; t++) {
            yearList.add(String.valueOf(t).substring(2));
        }
        dataList.add(yearList);

        final ArrayList<String> monthList = new ArrayList<>();
        for (int t = 1; t <= 12; t++) {
            monthList.add(String.format("%02d", t));
        }
        dataList.add(monthList);

        hideKeypad();
        showCombo("유효기간 년/월을 선택해주세요.", dataList);
    }

    /**
     * Returns whether to show device selected dialog.
     * @return true (always shows dialog)
     */
    private boolean showDeviceSelectedDialog() {
        return true;
    }

    /**
     * True only when the "CARD TYPE DEC" tag parses to 48; a missing or empty tag gives false, and
     * a non-numeric one throws NumberFormatException. startTransaction uses it to pick the confirm
     * dialog.
     */
    private boolean restartDongleComm() {
        String key = getEmvTagData("CARD TYPE DEC");
        if (key != null && key.length() > 0) {
            final int ct = Integer.parseInt(key);
            if (ct == 48) return true;
        }
        return false;
    }

    /**
     * True only when tag "66" equals "01"; startTransaction uses it to pick the PIN pad step.
     */
    private boolean isSignatureRequired() {
        String key = getEmvTagData("66");
        if (key.length() > 0 && key.equals("01")) {
            return true;
        }
        return false;
    }

    /**
     * Builds terminal info string.
     */
    private String buildTerminalInfo() {
        // Field order is fixed by the concatenation; e.g. tag 66 "01", masterkey "03" and card
        // type 64 give "SDRF MP03MEN08" followed by model name, model version and printer code.
        final StringBuilder sb = new StringBuilder();
        sb.append("SD");
        sb.append("RF");
        sb.append(" ");

        String key66 = getEmvTagData("66");
        // When tag 66 is null the letter is left out and every later field shifts one character
        // left.
        if (key66 != null) {
            sb.append(key66.equals("01") ? "M" : "P");
        }

        sb.append("P").append(storeInfo.masterkey);

        final String abr = getEmvTagData("CARD TYPE DEC");
        String cardAbr = " ";
        // Throws NumberFormatException when the card type tag is empty or not a number.
        final int ct = Integer.parseInt(abr);
        switch (ct) {
            case 16: case 17: case 18: case 19:
            case 20: case 21: case 22: case 23: case 24:
                cardAbr = "V";
                break;
            case 32: case 33:
                cardAbr = "P";
                break;
            case 64:
                cardAbr = "M";
                break;
            // Card types not listed keep a single space in this position.
            default:
                break;
        }

        sb.append(cardAbr);
        sb.append("EN08");
        sb.append(getString(R.string.SEC_AUTH_MODEL_NAME));
        sb.append(getString(R.string.SEC_AUTH_MODEL_VER));
        sb.append(PrinterModelHelper.getPrinterModelCode(getActivity()));
        return sb.toString();
    }

    private void processPrint() {
        // Device events are blocked during printing; only 19008 still gets through.
        deviceEventDisabled = true;
        final String bPrint = CommNative.getTranParamOrEmpty(23042);

        // Any value other than "N", including an empty or missing param, prints a receipt.
        if (bPrint.equals("N") == false) {
            final ReceiptPrinter printHelper = new ReceiptPrinter(
                    this, deviceName, deviceAddress,
                    new ReceiptPrinter.PrintCallback() {
                        @Override
                        public void onComplete() {
                            // After a successful print the card-inserted handling runs and the
                            // dongle goes back to waiting for the next card.
                            procCardInserted(true);
                            waitDongleInit();
                        }

                        @Override
                        public void onError(int printResult) {
                            // On error the dongle is not re-initialised; the alert shows the
                            // printer result code and points to the reprint menu.
                            procCardInserted(true);
                            showAlert(2, "프린트 출력 오류!",
                                    "프린트 출력 도중 오류가 발생하였습니다. "
                                    + "[전표 재인쇄] 메뉴를 통해 다시 시도해 주세요. (오류 코드:" + printResult + ")");
                        }
                    }, storeInfo);
            printHelper.startPrint();
        } else {
            // With printing turned off, the server's title (23040) and message (23041) are shown
            // instead.
            procCardInserted(true);
            showAlert(2,
                    CommNative.getTranParamOrEmpty(23040),
                    Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
        }
    }

    /**
     * Clears the stored transaction data and saves the transaction and signature records.
     */
    private void clearSessionData() {
        // Runs only on approval: the stored R-data is cleared before the transaction and signature
        // records are saved.
        TransactionRData.clearRData(getActivity());
        TranPrefs.saveTranInfo(getActivity());
        SignRecords.saveSignRecord(getActivity(), storeInfo);
    }

    /**
     * Param 23033 holds the server response code, passed back to the dongle when a second AC is
     * needed.
     */
    private void goTransactionAfterProcessing() {
        String res = CommNative.getTranParamOrEmpty(23033);
        if (getReadType() == 19005) {
            final boolean need2ndACDongle = needSecondAcDongle();
            Logger.log(TAG, "goTransactionAfterProcessing : RES - [" + res + "] , need2ndACDongle - " + need2ndACDongle);
            firstAttempt = false;
            // The dongle finishes the card exchange first; handleResult then runs from
            // handleKeyInput on event 19007 because needRetry is set.
            if (true == need2ndACDongle) {
                sendArqcResult(res, null, null, true);
                needRetry = true;
                return;
            }
        }
        // Without a second AC, device events are blocked and the result is handled at once with
        // printing.
        deviceEventDisabled = true;
        handleResult(true);
    }

    /**
     * True only for read type 19005 when the printer type is 16 or 17, or when RES_CMD_TYPE is
     * "32" and the printer type is 13; every other case returns false.
     */
    private boolean needSecondAcDongle() {
        final boolean ret = false;

        final int printerType = PrinterModelHelper.getPrinterType(getActivity());
        String value = "";

        if (getReadType() != 19005) {
            return ret;
        }

        if (16 == printerType || 17 == printerType) {
            return true;
        } else {
            value = super.getEmvTagData("RES_CMD_TYPE");
            if (value.equals("32")) {
                if (13 == printerType) {
                    return true;
                }
            }
        }
        return ret;
    }

    /**
     * Re-entered from each dialog callback after it sets its flag, so each call either shows the
     * next CVM dialog or builds and sends the request.
     */
    private void startTransaction() {
        int bPG = 0;

        if (storeInfo.serverType.compareTo("PG") == 0) {
            bPG = 1;
        }

        // A cancelled signature pad cancels the transaction on the next pass instead of sending
        // it.
        if (true == transactionCancelled) {
            cancelTransaction("거래가 취소 되었습니다. IC 카드를 제거해 주세요.");
            return;
        }

        // 1 means a signature is collected. E.g. with payment link off, the no-CVM option on, a
        // limit of 50000 and a total of 30000, the second branch gives 0; a total of 60000 gives
        // 1.
        int bSignPref = 1;
        if (true == PaymentLinkParams.isEnabled()) {
            if (false == PaymentLinkParams.isNoCvmUsing()
                    || super.getTotalAmount() > PaymentLinkParams.getElapsed(getActivity())) {
                bSignPref = 1;
            } else {
                bSignPref = 0;
            }
        } else {
            if (true == TerminalSettings.isNoCVMOption(getActivity())
                    && super.getTotalAmount() <= TerminalSettings.getNoCVMAmount(getActivity())) {
                bSignPref = 0;
            } else {
                bSignPref = 1;
            }
        }
        // For IC reads (19005) without CVM, a card whose tag 84 starts with the listed value and
        // whose 4-character tag 5F28 is not "0410" is forced back to needing a signature.
        if (0 == bSignPref && 19005 == super.getReadType()) {
            String strEmv = super.getEmvTagData("84");
            if (strEmv.length() >= 14 && strEmv.substring(0, 14).compareTo("A0000003330101") == 0) {
                strEmv = super.getEmvTagData("5F28");
                if (4 == strEmv.length()) {
                    if (false == strEmv.equals("0410")) {
                        bSignPref = 1;
                    }
                }
            }
        }

        // PG servers never collect a signature, whatever the amount rules decided.
        if (1 == bPG) {
            bSignPref = 0;
        }

        // showDeviceSelectedDialog returns true, so this branch runs whenever a signature is
        // preferred and no card data is stored yet; the later branches are only reached once
        // cardDataReady is set.
        if (1 == bSignPref && true == showDeviceSelectedDialog()
                && false == cardDataReady) {

            // Returns without re-showing when a signature pad is already open.
            if (currentDialog != null) {
                final Class<?> dialogClass = currentDialog.getClass();
                if (SignaturePadDialog.class == dialogClass) {
                    if (true == currentDialog.isShowing()) {
                        return;
                    }
                }
            }
            super.dismissAllDialogs();
            Logger.log("------ CALL SING WINDOW -----------");

            // The dialog is only created here; the show() at the end of the method displays it.
            currentDialog = new SignaturePadDialog(
                    this,
                    Logger.formatAmount(getTotalAmount()) + " 원",
                    new SignaturePadDialog.SignListener() {
                        @Override
                        public void onCancel(int methodId) {
                            waitDongleInit();
                        }

                        @Override
                        public void onSigned(int methodId, String pCardNum, String pExpirydate) {
                            cardDataReady = true;
                            cardNumber    = pCardNum;
                            cardExpiry    = pExpirydate;
                            // cardDataReady is now true, so the re-entered call moves past this
                            // branch.
                            startTransaction();
                        }
                    });
        } else if (1 == bSignPref && true == restartDongleComm() && false == confirmDone) {
            currentDialog = new SignatureConfirmDialog(
                    this,
                    new SignatureConfirmDialog.ConfirmListener() {
                        @Override
                        public void onApprove(int methodId) {
                            confirmDone = true;
                            startTransaction();
                        }

                        @Override
                        public void onCancel(int methodId) {
                            waitDongleInit();
                        }
                    });
        } else if (1 == bSignPref && true == isSignatureRequired() && false == pinDone) {
            currentDialog = new PinPadDialog(
                    this, 6, new PinPadDialog.PinPadListener() {
                        @Override
                        public void onCancelled(int methodId) {
                            waitDongleInit();
                        }

                        @Override
                        public void onPinEntered(int methodId, String pPin) {
                            pinDone = true;
                            startTransaction();
                        }
                    });
        } else {
            // Set when the EMV tags of the card are sent with the request
            boolean addEmvTags = false;

            // The read type chooses the param set size passed to initTranParam and the entry
            // fields; 19003, 19005 and 19006 need tag 57 or the request is not sent.
            switch (super.getReadType()) {
                case 19003:
                    CommNative.initTranParam(16);
                    CommNative.putTranParam(23001, "00");

                    // procDisplayMessage copies tag 57 into 23013; if it is empty, the key error
                    // path runs, a linked payment gets result 500, and nothing is sent.
                    if (procDisplayMessage(23013, "57")) {
                        CommNative.putIntTranParam(23053, 1);
                    } else {
                        super.handleKeyError();
                        if (PaymentLinkParams.isEnabled()) {
                            PaymentLinkParams.setResultVal(500);
                        }
                        return;
                    }
                    break;

                case 19004:
                    // Read option 201 takes the card data from device value 20005 instead of tag
                    // 57.
                    if (super.getReadOption() == 201) {
                        CommNative.initTranParam(16);
                        CommNative.putTranParam(23001, "0D");
                        CommNative.putTranParam(23013, super.getDeviceValue(20005));
                        CommNative.putIntTranParam(23053, 2);
                        CommNative.putTranParam(23048, buildTerminalInfo());
                    } else {
                        final int ct = Integer.parseInt(super.getEmvTagData("CARD TYPE DEC"));
                        // Card types 20, 23, 48 and 98 get the larger param set and the EMV tag
                        // block.
                        if (ct == 20 || ct == 23 || ct == 48 || ct == 98) {
                            CommNative.initTranParam(96);
                            CommNative.putTranParam(20001, "05100010");
                            CommNative.putTranParam(20019, "0710");
                            addEmvTags = true;
                        } else {
                            CommNative.initTranParam(16);
                            CommNative.putTranParam(23048, buildTerminalInfo());
                        }
                        CommNative.putTranParam(23001, "0D");
                        CommNative.putTranParam(23013, super.getEmvTagData("57"));
                    }
                    break;

                case 19005:
                    // 19005 always uses the larger param set, adds a date-time code, and sends tag
                    // 99 as param 23019.
                    CommNative.initTranParam(96);
                    CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());
                    CommNative.putTranParam(23001, "01");
                    CommNative.putTranParam(20001, "05100010");

                    if (procDisplayMessage(23013, "57")) {
                        CommNative.putTranParam(20019, "0510");
                        CommNative.putIntTranParam(23053, 1);
                        CommNative.putTranParam(23019, super.getEmvTagData("99"));
                        addEmvTags = true;
                    } else {
                        super.handleKeyError();
                        if (PaymentLinkParams.isEnabled()) {
                            PaymentLinkParams.setResultVal(500);
                        }
                        return;
                    }
                    break;

                case 19006:
                    // A 6-hex-character DF63 decodes to 3 bytes; if the first byte is neither 50
                    // nor 54 the smaller set (16) is used, otherwise the larger (96). A missing
                    // tag, another length or a decode exception also give 96.
                    boolean retBool = false;
                    String SvcCodeStr = getEmvTagData("DF63");
                    if (SvcCodeStr != null && false == SvcCodeStr.isEmpty()
                            && 6 == SvcCodeStr.length()) {
                        try {
                            byte[] key = ByteUtils.hexToBytes(SvcCodeStr);
                            if (key != null && 3 == key.length
                                    && (byte) 50 != key[0]
                                    && (byte) 54 != key[0]) {
                                retBool = false;
                            } else {
                                retBool = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            retBool = true;
                        }
                    } else {
                        retBool = true;
                    }

                    if (true == retBool) {
                        CommNative.initTranParam(96);
                    } else {
                        CommNative.initTranParam(16);
                    }
                    CommNative.putTranParam(23026, DateUtil.currentDateTimeCode());

                    CommNative.putTranParam(23001, "00");
                    CommNative.putTranParam(20000, "00");
                    CommNative.putTranParam(20001, "05200010");
                    CommNative.putTranParam(20006, "0000");
                    CommNative.putTranParam(20014, CommNative.getDataParamOrEmpty(2000));
                    if (procDisplayMessage(23013, "57")) {
                        CommNative.putTranParam(20019, "9010");
                        CommNative.putIntTranParam(23053, 1);
                        // The variable is reused for device value 20009; on printer type 13 a
                        // value of "E3" is sent as "02".
                        SvcCodeStr = super.getDeviceValue(20009);
                        final int printerType = PrinterModelHelper.getPrinterType(this);
                        if (13 == printerType) {
                            if (0 != SvcCodeStr.length()) {
                                if (true == SvcCodeStr.equals("E3")) {
                                    SvcCodeStr = "02";
                                }
                            }
                        }
                        CommNative.putTranParam(23052, SvcCodeStr);
                    } else {
                        super.handleKeyError();
                        if (PaymentLinkParams.isEnabled()) {
                            PaymentLinkParams.setResultVal(500);
                        }
                        return;
                    }
                    break;

                default:
                    CommNative.initTranParam(16);
                    CommNative.putTranParam(23001, "00");

                    // Key-in entry: dashes are removed from the card number and the chosen expiry
                    // is appended, e.g. "1234-5678-9012-3456" with "2703" gives
                    // "1234567890123456=2703".
                    CommNative.putTranParam(23013, getInputItem(51005).getValue().replace("-", Logger.emptyString()) + "=" + expiryYearMonth);

                    // The entry mode in 23053 is 3 on PG servers and 0 otherwise.
                    if (1 == bPG) {
                        CommNative.putIntTranParam(23053, 3);
                    } else {
                        CommNative.putIntTranParam(23053, 0);
                    }
                    break;
            }

            // Device value 20006 is sent for every read type.
            CommNative.putTranParam(23054, super.getDeviceValue(20006));

            // The cryptogram and terminal tags are copied one to one into params 20000 to 20018.
            if (addEmvTags) {
                CommNative.putTranParam(20000, super.getEmvTagData("5F34"));
                CommNative.putTranParam(20002, super.getEmvTagData("9F26"));
                CommNative.putTranParam(20003, super.getEmvTagData("9F27"));
                CommNative.putTranParam(20004, super.getEmvTagData("9F10"));
                CommNative.putTranParam(20005, super.getEmvTagData("9F37"));
                CommNative.putTranParam(20006, super.getEmvTagData("9F36"));
                CommNative.putTranParam(20007, super.getEmvTagData("95"));
                CommNative.putTranParam(20008, super.getEmvTagData("9A"));
                CommNative.putTranParam(20009, super.getEmvTagData("9C"));
                CommNative.putTranParam(20010, super.getEmvTagData("82"));
                CommNative.putTranParam(20011, super.getEmvTagData("9F34"));
                CommNative.putTranParam(20012, super.getEmvTagData("9F33"));
                CommNative.putTranParam(20013, super.getEmvTagData("9F35"));
                CommNative.putTranParam(20014, super.getEmvTagData("9F1E"));
                CommNative.putTranParam(20015, super.getEmvTagData("9F53"));
                CommNative.putTranParam(20016, super.getEmvTagData("84"));
                CommNative.putTranParam(20017, super.getEmvTagData("9F08"));
                CommNative.putTranParam(20008, super.getEmvTagData("9A"));
                CommNative.putTranParam(20018, super.getEmvTagData("9F41"));
            }

            // DF50 may carry printer identity data from the dongle, used in place of the locally
            // applied printer params.
            String temp = super.getEmvTagData("DF50");
            boolean reSetPrinterParam = true;

            // Needs at least 32 hex characters: the first 24 decode to 12 bytes of text and the
            // next 8 to 4 bytes.
            if (temp != null && 31 < temp.length()) {
                final byte key[];
                final String m_strPrinterInfo = temp;
                try {
                    key = ByteUtils.hexToBytes(m_strPrinterInfo.substring(0, 24));
                    Logger.log("[INFO] DONGLE E2E INFO 1 : " + new String(key));
                    final int printerType = PrinterModelHelper.getPrinterType(this);

                    // Types 13 and 14 use the dongle data only when it matches the expected model
                    // string; every other type always uses it.
                    if ((13 == printerType) || (14 == printerType)) {
                        if (new String(key).equals("####SMT-M220")) {
                            reSetPrinterParam = false;
                        }
                    } else {
                        reSetPrinterParam = false;
                    }

                    // When the dongle data is used, it is written to data params 2005 and 2006 in
                    // place of the local printer params.
                    if (reSetPrinterParam == false) {
                        CommNative.putDataParam(2005, new String(key));

                        final byte key2[] = ByteUtils.hexToBytes(m_strPrinterInfo.substring(24, 32));
                        Logger.log("[INFO] DONGLE E2E INFO 1 : " + new String(key2));
                        CommNative.putDataParam(2006, new String(key2));
                    }
                } catch (Exception e) {
                    // A decode failure falls back to the local printer params.
                    Logger.log("[EXCEPTION] SET DONGLE E2E INFO : " + e.getLocalizedMessage());
                    reSetPrinterParam = true;
                }
            }

            // Runs when DF50 is short or missing, when the model did not match, or after an
            // exception.
            if (true == reSetPrinterParam) {
                PrinterModelHelper.applyPrinterParams(this);
            }

            // Card data from the signature pad is sent only when a signature is preferred; flag
            // 21006 tells the request which case applies.
            if (1 == bSignPref) {
                CommNative.putIntTranParam(21006, 1);
                CommNative.putTranParam(21002, cardNumber);
                CommNative.putTranParam(21007, cardExpiry);
            } else {
                CommNative.putIntTranParam(21006, 0);
            }

            // Amounts are sent as decimal strings, with today's date as yyMMdd.
            CommNative.putTranParam(23002, String.valueOf(super.getInstallmentMonths()));
            CommNative.putTranParam(23004, String.valueOf(super.getSupplyAmount()));
            CommNative.putTranParam(23006, String.valueOf(super.getTipAmount()));
            CommNative.putTranParam(23005, String.valueOf(super.getVatAmount()));
            CommNative.putTranParam(23011, DateUtil.format("yyMMdd"));
            CommNative.putTranParam(23003, String.valueOf(super.getTotalAmount()));

            // The link code, prefixed with "FRP", is added only for non-PG linked payments with a
            // non-empty code.
            if (0 == bPG) {
                if (true == PaymentLinkParams.isEnabled()) {
                    if (Logger.getLinkCode(getActivity()).length() > 0) {
                        CommNative.putTranParam(23047, "FRP" + Logger.getLinkCode(getActivity()));
                    }
                }
            }

            // For chip and card-read types, "CP" is sent when the dongle control reports support,
            // otherwise two spaces.
            if ((19005 == super.getReadType()) || (19003 == super.getReadType()) || (19006 == super.getReadType())) {
                CommNative.putTranParam(23057, (dongleControl != null) &&
                        (true == dongleControl.isSupported()) ? "CP" : "  ");
            }

            // When no second AC will follow, the dongle link is stopped now and device events are
            // blocked; otherwise it stays open for sendArqcResult.
            if (needSecondAcDongle() == false) {
                deviceEventDisabled = true;
                stopDongleComm(5);
            }

            setKeepScreenOn(true);

            // Cleared before each send so a stale flag cannot trigger handleResult on event 19007.
            needRetry = false;

            if (1 == bPG) {
                CommNative.putTranParam(23065, "1");
                if (pgFiller != null && pgFiller.length() > 0) {
                    CommNative.putTranParam(23068, pgFiller);
                }
            }

            // The store's transaction counter is incremented and the returned value is the serial
            // number used for this request.
            final int serialNum = StoreInfoDao.incrementTranCountOf(
                    getApplicationContext(), storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);

            // Success goes on to result handling; a communication error or failed connection
            // returns the dongle to waiting, with no alert.
            new InquiryController(this, new InquiryController.TransactionCallback() {
                @Override
                public void onSuccess() {
                    setKeepScreenOn(false);
                    goTransactionAfterProcessing();
                }

                @Override
                public void onFailure() {
                    Logger.log("CREDIT - OnCommError!");
                    setKeepScreenOn(false);
                    waitDongleInit();
                }

                @Override
                public void onCancel() {
                    Logger.log("CREDIT - OnCommConnectionFailed!");
                    setKeepScreenOn(false);
                    waitDongleInit();
                }
            }).connect(storeInfo.serverType, serialNum);

            // Returning here keeps the show() below for the dialog branches only.
            return;
        }

        // Displays whichever CVM dialog the branches above created.
        currentDialog.show();
    }

    /**
     * Copies a card data tag into a tran param field if it has a value.
     * Returns true if the field was found and copied, false otherwise.
     */
    private boolean procDisplayMessage(int destField, String srcTag) {
        // Returns false and writes nothing when the tag value is empty.
        String value = getEmvTagData(srcTag);
        if (value.length() > 0) {
            CommNative.putTranParam(destField, value);
            return true;
        }
        return false;
    }

    /**
     * "00" in 23033 means approved; printYn controls whether session data is cleared and records
     * saved before printing.
     */
    private void handleResult(boolean printYn) {
        if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
            setTransactionRunningFlag(true);
            procCardInserted(false);
            if (true == printYn) {
                clearSessionData();
            }
            processPrint();
        } else {
            // On rejection the dongle link is stopped if still running and the stored R-data is
            // cleared.
            if (isDongleStartedFlag() == true) {
                stopDongleComm(5);
            }
            TransactionRData.clearRData(getActivity());
            // "XZ" triggers the key-expired handling and sets a linked payment's result to 500
            // before the rejection alert.
            if (CommNative.getTranParamOrEmpty(23033).equals("XZ")) {
                super.onKeyExpired();
                if (true == PaymentLinkParams.isEnabled()) {
                    PaymentLinkParams.setResultVal(500);
                }
            }
            showAlert(1, "거래가 거절되었습니다.",
                    Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
        }
    }

    /**
     * Resets the screen for the next card and installs the event listener that feeds every handler
     * below.
     */
    public void procCardRemoved() {
        setCardMessage("카드번호");

        // A linked payment confirms its preset amount at once; otherwise the amount is reset and
        // the card number field selected.
        if (PaymentLinkParams.isEnabled()) {
            super.confirmPayment(100, 6);
        } else {
            resetAmount();

            // With key-in enabled, an expiry field with id 1000 is added for the year/month
            // picker.
            if (TerminalSettings.isKeyinCredit(getActivity())) {
                setCardEntryMode(true);
                addInputItem(new InputItem(1000, "유효기간",
                                "선택해 주세요.", 17, 3),
                        true);
            }

            selectInputItem(51001);
        }

        // Message types 31007, 31008 and 31009 are routed to device events, amount input events
        // and picker commands; others are ignored.
        setEventListener(new ResultListener() {
            @Override
            public void onResult(int msgType, int arg1, int arg2) {
                try {
                    switch (msgType) {
                        case 31007:
                            handleKeyInput(arg1, arg2);
                            break;
                        case 31008:
                            procInAmtEvent(arg1, arg2);
                            break;
                        case 31009:
                            procDongleCommand(arg1);
                            break;
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed so one failing event does not stop later
                    // ones.
                    Logger.logException(e);
                }
            }
        });
    }

    public void handleKeyInput(int eventType, int value) {
        int bPG = 0;
        if (storeInfo.serverType.compareTo("PG") == 0) {
            bPG = 1;
        }
        Logger.log("procDeviceEvent - [ID : " + eventType +
                "], [iValue : " + value +
                "], [m_isDisalbleDeviceEvent : "
                + deviceEventDisabled);

        // While device events are blocked, every event except 19008 is dropped.
        if ((true == deviceEventDisabled)
                && (eventType != 19008)) {
            return;
        }

        switch (eventType) {
            case 19003:
            case 19004:
            case 19005:
            case 19006:
                Logger.logActivity(getActivity());
                // Card read events fill the focused field with the formatted card number and start
                // the transaction; with no focused item nothing happens.
                InputItem item = getInputItem(getFocusedId());
                if (item != null) {
                    item.setValue(Logger.formatCardNumber(getDeviceValue(20006)));
                    refreshInputItem(getFocusedId());
                    selectionMade = true;
                    startTransaction();
                }
                break;

            case 19007:
                // Runs only after goTransactionAfterProcessing sent a second-AC result, to finish
                // the pending transaction.
                if (true == needRetry) {
                    deviceEventDisabled = true;
                    handleResult(true);
                }
                break;

            case 19008:
                // Event 19008 re-initialises the dongle when events are enabled and goes to IC
                // insert handling when they are blocked.
                if (false == deviceEventDisabled) {
                    waitDongleInit();
                } else {
                    procICCardInsert();
                }
                break;

            case 19013:
                // When a signature is needed for the amount, card data is not yet stored and the
                // server is not PG, the signature pad opens first; otherwise a 60-second card read
                // timer starts.
                if (true == PaymentLinkParams.isEnabled()) {
                    if (0 == bPG) {
                        if (false == cardDataReady) {
                            if (false == PaymentLinkParams.isNoCvmUsing()
                                    || super.getTotalAmount() > PaymentLinkParams.getElapsed(getActivity())) {
                                showSignaturePad();
                                return;
                            }
                        }
                    }
                } else {
                    if (0 == bPG) {
                        if (false == cardDataReady) {
                            if (false == TerminalSettings.isNoCVMOption(getActivity())
                                    || super.getTotalAmount() > TerminalSettings.getNoCVMAmount(getActivity())) {
                                showSignaturePad();
                                return;
                            }
                        }
                    }
                }
                startCardReadTimer(60000L);
                break;

            case 19015:
                // Event 19015 starts the PIN step.
                getNoSignatureNotice();
                break;
        }
    }

    public void procDongleCommand(int sCmd) {
        // Picker commands are ignored unless the expiry field (1000) has focus.
        if (getFocusedId() != 1000) {
            return;
        }

        switch (sCmd) {
            case 12001:
                final ArrayList<String> lst = getSelectedValues();
                // Joins the two picker columns, e.g. year "27" and month "03" give "2703", used
                // later in the key-in request.
                expiryYearMonth =
                        lst.get(0)
                                + lst.get(1);

                // The field shows a masked text, not the chosen date.
                getInputItem(1000).setValue("**년/**월");
                refreshInputItem(1000);

                hideCombo();

                startTransaction();
                break;

            case 12000:
                // Command 12000 leaves the picker and returns the dongle to waiting.
                waitDongleInit();
                break;
        }
    }

    public void procInAmtEvent(int evtType, int value) {
        Logger.log("procInAmtEvent() iID = " + evtType);
        switch (evtType) {
            case 51003:
                resetAmount();
                break;

            case 51000: {
                // Without key-in the keypad is just hidden before the amount is confirmed.
                if (!TerminalSettings.isKeyinCredit(getActivity())) {
                    hideKeypad();
                } else {
                    // With the dongle running, key-in shows the entry fields and the expiry picker
                    // and returns before confirmPayment.
                    if (super.isDongleStartedFlag()) {
                        showEntry(1000);
                        showEntry(2000);

                        selectInputItem(1000);
                        expiryYearMonth = null;
                        procParingFlow();
                        return;
                    }

                    // Without the dongle, key-in focuses the card number field and forces the
                    // payment flag before confirming.
                    selectInputItem(51005);
                    super.setPayonForced(true);
                }

                // Confirms the entered amount with the same arguments as linked payments use in
                // procCardRemoved.
                super.confirmPayment(100, 6);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the flag is set before the parent's setup runs.
        setSessionManaged(false);

        super.onCreate(savedInstanceState);
        setTitle("신용카드 거래승인");

        // Sets up the fields and event listener before the store data params are loaded below.
        procCardRemoved();
        // Store and app identity go into native data params; 1002 and 1001 are the key index and
        // key used by getNoSignatureNotice.
        CommNative.putDataParam(1000, storeInfo.catid);
        CommNative.putDataParam(1005, storeInfo.businessNo);
        CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
        CommNative.putDataParam(2002, getString(R.string.APP_PGM_VER));
        CommNative.putDataParam(2003, getString(R.string.SEC_AUTH_MODEL_NAME));
        CommNative.putDataParam(2004, getString(R.string.SEC_AUTH_MODEL_VER));
        CommNative.putDataParam(1002, storeInfo.masterkey);
        CommNative.putDataParam(1001, storeInfo.workkey);

        // May be null when the caller passed no extra; startTransaction checks this before use.
        pgFiller = getIntent().getStringExtra("pgFiller");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before a card is read, the first pause registers this activity with SecurityGuard and
        // later pauses refresh the session.
        if (!selectionMade) {
            if (!lifecycleHookSet) {
                SecurityGuard.resetSession();
                SecurityGuard.registerActivity(this);
                lifecycleHookSet = true;
            } else {
                SecurityGuard.refreshSession();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the session only once the hook exists and no card has been read yet.
        if (!selectionMade && true == lifecycleHookSet) {
            int statusCode = SecurityGuard.verifySession((Context) getActivity());
            // Status 2 shows an expired-session alert and status 3 a wrong-access alert, each
            // after closing any open dialog; other codes do nothing.
            switch (statusCode) {
                case 2:
                    if ((currentDialog != null) && (true == currentDialog.isShowing())) {
                        currentDialog.dismiss();
                    }
                    showAlert(2, "오류",
                            "세션 유효 시간이 지났습니다. 프로그램을 다시 호출해 주세요.");
                    break;

                case 3:
                    if ((currentDialog != null) && (true == currentDialog.isShowing())) {
                        currentDialog.dismiss();
                    }
                    showAlert(2, "오류",
                            "잘못된 접근 입니다! APP을 다시 켜 주세요.");
                    break;
            }
        }
    }
}
