/*
 * Runs the E1 bonus-use payment screen as a chain of callbacks. onCreate calls procCardRemoved,
 * which prepares the input items and routes screen events to handleKeyInput, onAmountEvent and
 * procDongleCommand. A card read or the expiry choice calls startTransaction. It gets a PIN first,
 * then fills CommNative transaction parameters and connects an InquiryController. On success,
 * showDeviceSelectedDialog either waits for a second dongle step (key 19007) or calls
 * handleResult, which saves records and prints through procParingFlow. The shared busy,
 * pinEntered, encPin and needSecondDongle flags carry state between these steps, and
 * onPause/onResume check the SecurityGuard session until a transaction starts.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.util.DesEncryptor;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.mobileterminalsolution.AmountInputActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.dialog.PinPadDialog;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.SecurityGuard;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity.InputItem;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.InquiryController;

import java.util.ArrayList;

public class Point extends AmountInputActivity {
    private static String TAG = "Point";

    /** PIN 입력 여부 */
    private boolean pinEntered = false;

    /** 거래 시작 여부 */
    private boolean finished = false;

    /** 2nd AC 동글 처리 대기 여부 */
    private boolean needSecondDongle = false;

    /** 전문 처리 중 여부 */
    private boolean busy = false;

    /** 암호화된 PIN */
    private String encPin = null;

    /** onPause 호출 여부 */
    private boolean wasPaused = false;

    /**
     * Loaded from TerminalSettings for "E1" and copied into item 51009 only when non-empty.
     */
    private String bonusInfo = "";

    /** 비밀번호 입력창 표시 */
    private void showPinPad() {
        hideKeypad();
        super.dismissAllDialogs();

        // Replaces any open dialog; currentDialog is the same field onResume dismisses when the
        // session check fails.
        currentDialog = new PinPadDialog(this, 6,
                new PinPadDialog.PinPadListener() {
                    @Override
                    public void onCancelled(int type) {
                        //취소하면 초기화면으로 이동
                        waitDongleInit();
                    }

                    @Override
                    public void onPinEntered(int type, String pin) {
                        int printer_type = PrinterModelHelper.getPrinterType(Point.this);
                        // Printer types 16 and 17 send the PIN as plain length-plus-hex text;
                        // every other type sends it through RandomKeyEncryptPIN.
                        if (printer_type != 16 && printer_type != 17) {
                            String lenPin = String.format("%02d", pin.length());

                            // Example: PIN "1234" gives lenPin "04" and tmpPin "1234FFFFFFFFFFFF";
                            // plainPin is 18 chars, and its first 16, "041234FFFFFFFFFF", are
                            // encrypted. Digits past the fourteenth are lost by this cut.
                            String tmpPin = (pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
                            String plainPin = lenPin + tmpPin;

                            encPin = CommNative.RandomKeyEncryptPIN(
                                    CommNative.getDataParamOrEmpty(1002),
                                    CommNative.getDataParamOrEmpty(1001),
                                    getDeviceValue(20011), plainPin.substring(0, 16));
                        } else {
                            // 길이 + PIN 문자의 HEX 값
                            String strGoodsInfo = String.format("%02d", pin.length());
                            encPin = strGoodsInfo;

                            // Example: PIN "12" becomes "02" + "31" + "32" = "023132", each char's
                            // byte value in two hex digits.
                            for (int idx = 0; idx < pin.length(); idx++) {
                                encPin += String.format("%02X", (byte) pin.charAt(idx));
                            }
                        }

                        sendCVMResult(encPin);
                    }
                });
        ((PinPadDialog) currentDialog).setTitle("비밀번호를 입력해주세요.");
        currentDialog.show();

    }

    /** 유효기간 년/월 선택 화면 표시 */
    private void getNoSignatureNotice() {
        ArrayList<ArrayList<String>> comboItems = new ArrayList<ArrayList<String>>();
        ArrayList<String> yearItems = new ArrayList<String>();
        // Gives 21 entries, from the current year to twenty years on, each four-digit year cut to
        // its last two digits.
        for (int yy = DateUtil.currentYear(); yy <= DateUtil.currentYear() + 20; yy++)
            yearItems.add(String.valueOf(yy).substring(2));
        comboItems.add(yearItems);

        ArrayList<String> monthItems = new ArrayList<String>();
        for (int mm = 1; mm <= 12; mm++)
            monthItems.add(String.format("%02d", mm));
        comboItems.add(monthItems);

        hideKeypad();
        // Item 1000 is focused just before this is called from onAmountEvent, and
        // procDongleCommand acts only while that item has focus.
        showCombo("유효기간 년/월을 선택해주세요.", comboItems);
    }

    /** 거래 성공 후 영수증 출력 */
    private void procParingFlow() {
        // busy is set before printing and is not cleared on either outcome, so only key 19008
        // still reaches handleKeyInput.
        busy = true;
        // "N" in tran param 23042 skips printing and shows an alert built from tran params 23040
        // and 23041.
        if (CommNative.getTranParamOrEmpty(23042).equals("N"))
        {
            procCardInserted(true);
            showAlert(2, CommNative.getTranParamOrEmpty(23040),
                    Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));

            return;
        }

        // Both outcomes call procCardInserted(true) first; success returns to the start screen,
        // and an error shows the error code and points to the reprint menu.
        ReceiptPrinter receiptPrinter = new ReceiptPrinter(this, deviceName, deviceAddress, new ReceiptPrinter.PrintCallback() {
            @Override
            public void onComplete() {
                procCardInserted(true);
                waitDongleInit();
            }

            @Override
            public void onError(int errorCode) {
                procCardInserted(true);
                showAlert(2, "프린트 출력 오류!",
                        "프린트 출력 도중 오류가 발생하였습니다. [전표 재인쇄] 메뉴를 통해 다시 시도해 주세요. (오류 코드:" + errorCode + ")");
            }
        }, storeInfo);
        receiptPrinter.startPrint();
    }

    /** 거래 응답 수신 후 처리 */
    private void showDeviceSelectedDialog() {
        // resCmd and tranCode are used only for logging and for sendArqcResult on the deferred
        // path.
        String resCmd = CommNative.getTranParamOrEmpty(23033);
        String tranCode = CommNative.getTranParamOrEmpty(20022);

        if (19005 == getReadType()) {
            boolean need2ndACDongle = restartDongleComm();
            Logger.log(TAG, "goTransactionAfterProcessing : RES - [" + resCmd + "] , need2ndACDongle - " + need2ndACDongle);
            // Deferred case: the ARQC result is sent, and busy is cleared so key 19007 can get
            // through handleKeyInput and finish the result later.
            if (true == need2ndACDongle) {
                sendArqcResult(resCmd, tranCode, CommNative.getTranParamOrEmpty(20025), true);
                needSecondDongle = true;
                busy = false;
                return;
            }
        }

        // Normal case: the result is handled at once with first = true, and dongle communication
        // is stopped.
        busy = true;
        handleResult(true);
        stopDongleComm(5);
    }

    /** 2nd AC 동글 처리가 필요한지 확인 */
    private boolean restartDongleComm() {
        if (19005 != getReadType())
            return false;

        String resCmd = super.getEmvTagData("RES_CMD_TYPE");
        // True only for read type 19005, EMV tag RES_CMD_TYPE equal to "32", and printer type 13.
        if (true == resCmd.equals("32") &&
                13 == PrinterModelHelper.getPrinterType(getActivity()))
            return true;

        return false;
    }

    /** PIN 입력 후 거래 파라미터를 설정하고 거래 시작 */
    private void startTransaction() {
        // The first call shows a PIN pad; its callback sets pinEntered and calls this method
        // again, which then takes the else branch. Cancelling returns to the start screen without
        // sending anything.
        if (!pinEntered) {
            this.currentDialog = new PinPadDialog(this, 6,
                    new PinPadDialog.PinPadListener() {
                        @Override
                        public void onCancelled(int type) {
                            //취소하면 초기화면으로 이동
                            waitDongleInit();
                        }

                        @Override
                        public void onPinEntered(int type, String pin) {
                            pinEntered = true;
                            String strEnc = DesEncryptor.decryptWithDes(pin);
                            encPin = strEnc;
                            startTransaction();
                        }
                    });

            this.currentDialog.show();

        } else {
            CommNative.initTranParam(66);
            CommNative.putTranParam(23025, "E0");
            CommNative.putTranParam(23058, "S");
            CommNative.putTranParam(23001, "00");

            // EMV tag "57" must be non-empty; otherwise handleKeyError runs, a payment-link result
            // of 500 is set when links are enabled, and no request is sent.
            if (!procDisplayMessage(23013, "57")) {
                super.handleKeyError();
                if (PaymentLinkParams.isEnabled())
                    PaymentLinkParams.setResultVal(500);
                return;
            }
            CommNative.putIntTranParam(23053, 1);
            CommNative.putTranParam(23054, super.getDeviceValue(20006));

            // DF50 값으로 동글 E2E 정보 설정, 설정하지 못하면 프린터 설정값 적용
            int rsa_yn = 0;
            String strGoodsCode = super.getEmvTagData("DF50");
            if (strGoodsCode != null && 31 < strGoodsCode.length()) {
                try {
                    // Hex chars 0–23 decode to 12 bytes for data param 2005, and chars 24–31
                    // decode to 4 bytes for data param 2006.
                    byte[] temp = ByteUtils.hexToBytes(strGoodsCode.substring(0, 24));
                    Logger.log("[INFO] DONGLE E2E INFO 1 : " + new String(temp));

                    int printerType = PrinterModelHelper.getPrinterType(this);
                    if ((13 == printerType || 14 == printerType) &&
                            !new String(temp).equals("####SMT-M220"))
                        rsa_yn = 1;

                    if (rsa_yn == 0) {
                        CommNative.putDataParam(2005, new String(temp));
                        byte[] temp2 = ByteUtils.hexToBytes(strGoodsCode.substring(24, 32));
                        Logger.log("[INFO] DONGLE E2E INFO 1 : " + new String(temp2));
                        CommNative.putDataParam(2006, new String(temp2));
                    }
                } catch (Exception e) {
                    rsa_yn = 1;
                    Logger.log("[EXCEPTION] SET DONGLE E2E INFO : " + e.getLocalizedMessage());
                }
            } else rsa_yn = 1;

            if (1 == rsa_yn)
                PrinterModelHelper.applyPrinterParams(this);


            CommNative.putTranParam(23003, String.valueOf(super.getSupplyAmount()));

            CommNative.putTranParam(23019, encPin);
            CommNative.putTranParam(23047, "01");

            if (19005 == super.getReadType() || 19003 == super.getReadType() ||
                    19006 == super.getReadType()) {
                // Only read types 19003, 19005 and 19006 set tran param 23057: "CP" when
                // dongleControl exists and is supported, otherwise two spaces.
                CommNative.putTranParam(23057,
                        null != dongleControl && true == dongleControl.isSupported() ? "CP" : "  ");
            }

            // Blocks key input and stops the dongle before connecting; each of the three callbacks
            // clears the running flag again.
            busy = true;
            stopDongleComm(5);
            setTransactionRunningFlag(true);

            needSecondDongle = false;
            // The stored transaction counter is incremented, and the returned serial number goes
            // to connect with the store's server type.
            int tranSerialNo = StoreInfoDao.incrementTranCountOf(getApplicationContext(),
                    storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);

            new InquiryController(this, new InquiryController.TransactionCallback() {
                @Override
                public void onSuccess() {
                    setTransactionRunningFlag(false);
                    showDeviceSelectedDialog();
                }

                @Override
                public void onFailure() {
                    Logger.log("POINT - OnCommError!");
                    setTransactionRunningFlag(false);
                    waitDongleInit();
                }

                @Override
                public void onCancel() {
                    Logger.log("POINT - OnCommConnectionFailed!");
                    setTransactionRunningFlag(false);
                    waitDongleInit();
                }
            }).connect(storeInfo.serverType, tranSerialNo);
        }
    }


    /** 거래 정보 저장 */
    private void releaseTerminal(StoreInfo storeInfo) {
        // Called only from handleResult on a "00" result with first set; it clears the saved R
        // data before saving the transaction info and sign record.
        TransactionRData.clearRData(getActivity());
        TranPrefs.saveTranInfo(getActivity());
        SignRecords.saveSignRecord(getActivity(), storeInfo);
    }

    /** PARAM 값이 있으면 거래 파라미터에 설정하고 성공여부를 리턴 */
    private boolean procDisplayMessage(int iID, String majorCode) {
        // An empty tag value writes nothing and returns false, which stops startTransaction.
        String strVal = super.getEmvTagData(majorCode);
        if (0 < strVal.length()) {
            CommNative.putTranParam(iID, strVal);
            return true;
        }
        return false;
    }

    /** 거래 결과 처리 */
    private void handleResult(boolean first) {

        // "00" in tran param 23033 leads to record saving and receipt printing; any other value
        // clears the saved R data and shows a rejection alert.
        if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
            setTransactionRunningFlag(true);
            procCardInserted(false);
            // Both callers in this class pass true, so each successful result saves its records
            // once before printing.
            if (true == first) releaseTerminal(storeInfo);

            procParingFlow();
        } else   // 거래 오류 발생시
        {
            TransactionRData.clearRData(getActivity());

            // "XZ" also calls onKeyExpired and sets a payment-link result of 500, and the
            // rejection alert is still shown.
            if (CommNative.getTranParamOrEmpty(23033).equals("XZ")) //Cancel 동작이면
            {
                super.onKeyExpired();
                if (PaymentLinkParams.isEnabled())
                    PaymentLinkParams.setResultVal(500);
            }
            showAlert(1, "거래가 거절되었습니다.",
                    Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
        }
    }

    /** 카드번호 입력 화면 초기화 및 이벤트 리스너 등록 */
    public void procCardRemoved() {
        setCardMessage("카드번호");
        // With payment links enabled, payment is confirmed at once and the amount fields are left
        // alone; otherwise the amount is reset, 51001 gets focus and the bonus info is prefilled.
        if (PaymentLinkParams.isEnabled())
            super.confirmPayment(100, 1);
        else {
            resetAmount();
            selectInputItem(51001);
            bonusInfo = TerminalSettings.getBounsItemInfo(this, "E1");
            if (bonusInfo.length() > 0) getInputItem(51009).setValue(bonusInfo);
        }

        // Event 31007 goes to key input, 31008 to amount events and 31009 to dongle commands;
        // other codes are ignored, and any exception is logged rather than passed up.
        setEventListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int eventCode, int iID, int selected) {
                try {
                    switch (eventCode) {
                        case 31007:
                            handleKeyInput(iID, selected);
                            break;

                        case 31008:
                            onAmountEvent(iID, selected);
                            break;

                        case 31009:
                            procDongleCommand(iID);
                            break;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
    }

    /** 버튼 입력 이벤트 처리 */
    public void handleKeyInput(int iID, int selected) {
        if (busy && iID != 19008) return;

        InputItem item = null;
        switch (iID) {
            case 19013:
                startCardReadTimer(60000L);
                break;

            // For a card read, the card number formatted from device value 20006 fills the focused
            // item; with no focused item, nothing starts.
            case 19003:
            case 19004:
            case 19005:
            case 19006:
                Logger.logActivity(getActivity());

                item = getInputItem(getFocusedId());
                if (item != null) {
                    item.setValue(Logger.formatCardNumber(getDeviceValue(20006)));
                    refreshInputItem(getFocusedId());
                    finished = true;
                    startTransaction();
                }
                break;

            case 19007:
                // Acts only while the second-dongle result deferred by showDeviceSelectedDialog is
                // pending.
                if (true == needSecondDongle) {
                    busy = true;
                    stopDongleComm(5);
                    handleResult(true);
                }
                break;

            case 19015:
                showPinPad();
                break;

            case 19008:
                waitDongleInit();
                break;
        }
    }

    /** 동글 명령 처리 */
    public void procDongleCommand(int iID) {
        // Commands are ignored unless the expiry item 1000 has focus.
        if (getFocusedId() != 1000)
            return;

        switch (iID) {
            case 12000:
                waitDongleInit();
                break;

            case 12001:
                // The expiry is shown masked, and the combo is closed before the transaction
                // starts.
                getInputItem(1000).setValue("**년/**월");
                refreshInputItem(1000);
                hideCombo();
                startTransaction();
                break;
        }
    }

    /** 금액 입력 이벤트 처리 */
    public void onAmountEvent(int iID, int selected) {
        Logger.log("procInAmtEvent() iID = " + iID);
        switch (iID) {
            case 51000:
                // Without key-in credit, payment is confirmed with mode 1. With it and a running
                // dongle, the expiry entries and combo are shown. With it but no dongle, payment
                // is forced with mode 6.
                if (!TerminalSettings.isKeyinCredit(getActivity())) {
                    hideKeypad();
                    super.confirmPayment(100, 1);
                } else {
                    //키인신용기능 사용 단말기만 키인. 동글 있음/없음 체크
                    if (super.isDongleStartedFlag()) {
                        showEntry(1000);
                        showEntry(2000);
                        selectInputItem(1000);
                        getNoSignatureNotice();
                    } else {
                        //동글 없음
                        selectInputItem(51005);
                        super.setPayonForced(true);
                        super.confirmPayment(100, 6);
                    }
                }
                break;
            case 51003:
                resetAmount();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSessionManaged(false);
        isWonCurrency = false;

        super.onCreate(savedInstanceState);

        setTitle("E1 보너스 사용");
        // Builds the initial screen state and registers the event listener when the activity is
        // created.
        procCardRemoved();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!finished) {
            if (!wasPaused) {
                SecurityGuard.resetSession();
                SecurityGuard.registerActivity(this);
                wasPaused = true;
            } else
                SecurityGuard.refreshSession();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Result 2 (session expired) and result 3 (invalid access) each close any open dialog and
        // show an error; other results do nothing.
        if (!finished && true == wasPaused) {
            int result = SecurityGuard.verifySession(this.getActivity());
            switch (result) {
                case 2:
                    if (null != this.currentDialog && true == this.currentDialog.isShowing())
                        this.currentDialog.dismiss();
                    showAlert(2, "오류", "세션 유효 시간이 지났습니다. 프로그램을 다시 호출해 주세요.");
                    break;

                case 3:
                    if (null != this.currentDialog && true == this.currentDialog.isShowing())
                        this.currentDialog.dismiss();
                    showAlert(2, "오류", "잘못된 접근 입니다! APP을 다시 켜 주세요.");
                    break;
            }
        }
    }
}
