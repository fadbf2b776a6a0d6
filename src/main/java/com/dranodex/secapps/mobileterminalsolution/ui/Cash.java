/*
 * Runs a receipt transaction for one store. onCreate sets tranType from PaymentLinkParams when the
 * payment link is on, or from the launching intent otherwise. It then loads store keys and app
 * identifiers into CommNative, and procCardRemoved sets up input and the event listener. A number
 * typed in, entered on the PIN pad or taken from the link, or a card read, leads to
 * showDeviceSelectedDialog, which fills the CommNative transaction parameters. It then contacts
 * the server through InquiryController or, for tranType 3, marks the result approved locally.
 * procParingFlow then acts on result field 23033 by saving and printing or by showing an alert.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.AmountInputActivity;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.dialog.PinPadDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.InquiryController;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

public class Cash extends AmountInputActivity {
    private static final String TAG = "Cash";
    /**
     * Types 1, 2 and 4 get the cash-receipt title and 3 the plain-receipt title (see onCreate).
     * Type 3 skips the server call, and type 4 sends a fixed number instead of a customer's.
     */
    private int tranType = 0;
    /**
     * Customer identifier sent in field 23013 for types 1 and 2; set from the keypad, the PIN pad
     * or the link parameters.
     */
    private String customerNo = null;
    /**
     * Optional text sent in 23068 only to PG servers, only for types 1 and 2, and only when
     * non-empty.
     */
    String pgFiller = null;

    private void restartInput() {
        super.sendDonglePayment();
    }

    private void showPinDialog() {
        hideKeypad();
        // The PIN is stored only if an input item has focus, and only then does the transaction
        // start; cancelling goes back to waiting for the dongle.
        PinPadDialog dlg = new PinPadDialog(this, 13, new PinPadDialog.PinPadListener() {
            @Override
            public void onPinEntered(int reason, String pin) {
                InputFormActivity.InputItem item = getInputItem(getFocusedId());
                if (item != null) {
                    customerNo = pin;
                    item.setValue(Logger.formatIdNumber(pin));
                    Cash.this.refreshInputItem(getFocusedId());
                    showDeviceSelectedDialog();
                }
            }
                    @Override
                    public void onCancelled(int reason) {
                        waitDongleInit();
                    }
        });

        // Type 2 asks for a business number; every other type asks for a phone number.
        dlg.setTitle(tranType == 2 ? "사업자 번호를 입력하세요." : "휴대폰 번호를 입력하세요.");
        dlg.show();
    }

    /**
     * Called only after the transaction has run, from the InquiryController success callback or
     * directly for tranType 3, so result field 23033 is already set.
     */
    private void procParingFlow() {

        String message = "";
        int iResultCode = 1;

        // Approved: transaction details are saved before printing, so they are kept even if
        // printing fails.
        if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
            setTransactionRunningFlag(true);

            procCardInserted(false);

            TranPrefs.saveTranInfo(getActivity());

            // Plain receipts (type 3) keep a signature record only when the terminal setting asks
            // for it.
            if (tranType != 3 || TerminalSettings.isCashReceiptSave(getActivity()) == true) {
                SignRecords.saveSignRecord(getActivity(), storeInfo);
            }

            // Any value but "N" in 23042 prints. Both print callbacks end the flow themselves, so
            // the method returns here and skips the alert at the end.
            if (CommNative.getTranParamOrEmpty(23042).equals("N") == false) {
                ReceiptPrinter printer = new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
                    @Override
                    public void onComplete() {
                        procCardInserted(true);
                        waitDongleInit();
                    }

                    @Override
                    public void onError(int errorCode) {
                        procCardInserted(true);
                        String title = "프린트 출력 오류!";
                        String message = "프린트 출력 도중 오류가 발생하였습니다. [전표 재인쇄] 메뉴를 통해 다시 시도해 주세요. (오류 코드:" + errorCode + ")";
                        showAlert(2, title, message);
                    }
                }, storeInfo);

                printer.startPrint();
                return;
            }

            // Approved with no printing: the alert uses code 2 and takes its title from 23040.
            procCardInserted(false);
            iResultCode = 2;
            message = CommNative.getTranParamOrEmpty(23040);

        } else if (CommNative.getTranParamOrEmpty(23033).equals("XZ")) {
            // On "XZ" the key is treated as expired; the link result becomes 500 and no alert is
            // shown.
            super.onKeyExpired();

            if (PaymentLinkParams.isEnabled())
                PaymentLinkParams.setResultVal(500);

            return;
        } else {
            message = "거래가 거절되었습니다.";
        }

        // The title is the message chosen above and the body the formatted text of 23041; code 1
        // marks a rejection, 2 an approval without printing.
        showAlert(iResultCode, message, Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
    }


    /**
     * Shows no dialog itself: it builds the request in CommNative and starts it. initTranParam(1)
     * first clears earlier parameters, so each call sends only what is set here.
     */
    private void showDeviceSelectedDialog() {
        String fldVal = null;
        hideKeypad();
        CommNative.initTranParam(1);

        switch (tranType) {
            case 1:
            case 4:
                CommNative.putTranParam(23020, "0");
                break;
            case 2:
                CommNative.putTranParam(23020, "1");
                break;
            case 3:
                CommNative.putTranParam(23020, "F");
                break;
        }


        if(tranType == 1 || tranType == 2)
        {
            // Any read type but 19003 sends customerNo with 23001 "02". 19003 instead sends EMV
            // tag 57 and device value 20006 and applies the printer settings.
            if (getReadType() != 19003) {
                CommNative.putTranParam(23001, "02");
                String value = customerNo;
                CommNative.putTranParam(23013, value);

                // PG servers get 23065 "1" and 23053 3; other servers get "0" and 0.
                if(storeInfo.serverType.compareTo("PG")==0){
                    CommNative.putTranParam(23065, "1");
                    CommNative.putIntTranParam(23053, 3);

                    if(pgFiller!=null && pgFiller.length()>0)
                    {
                        CommNative.putTranParam(23068, pgFiller);
                    }
                }else{
                    CommNative.putTranParam(23065, "0");
                    CommNative.putIntTranParam(23053, 0);
                }

            } else {
                CommNative.putTranParam(23001, "00");
                CommNative.putTranParam(23013, super.getEmvTagData("57"));
                CommNative.putIntTranParam(23053, 1);

                String value = super.getDeviceValue(20006);
                CommNative.putTranParam(23054, value);

                PrinterModelHelper.applyPrinterParams(this);
            }
        }else
        {
            if(tranType == 4)
            {
                if(storeInfo.serverType.compareTo("PG")==0){
                    CommNative.putTranParam(23065, "1");
                    CommNative.putIntTranParam(23053, 3);
                }else {
                    CommNative.putTranParam(23065, "0");
                    CommNative.putIntTranParam(23053, 0);
                }

                CommNative.putTranParam(23001, "02");
                // Type 4 always sends this fixed number, so customerNo is not used.
                String value = "0100001234";
                CommNative.putTranParam(23013, value);
            }
        }

        // Supply, tip, VAT and total go in as plain decimal strings; for example, a total of 11000
        // becomes "11000" in 23003.
        long deviceType = super.getSupplyAmount();
        fldVal = String.valueOf(deviceType);
        CommNative.putTranParam(23004, fldVal);
        long nfcInit = super.getTipAmount();
        fldVal = String.valueOf(nfcInit);
        CommNative.putTranParam(23006, fldVal);
        long nRestoreVal = super.getVatAmount();
        fldVal = String.valueOf(nRestoreVal);
        CommNative.putTranParam(23005, fldVal);
        long nSaveVal = super.getTotalAmount();
        fldVal = String.valueOf(nSaveVal);
        CommNative.putTranParam(23003, fldVal);
        if (PaymentLinkParams.isEnabled()) {
            // The link code is sent with an "FRP" prefix only when the link is on and the code is
            // non-empty.
            if(Logger.getLinkCode(getActivity()).length()>0){
                CommNative.putTranParam(23047, "FRP" + Logger.getLinkCode(getActivity()));
            }
        }


        setTransactionRunningFlag(true);

        // Every type but 3 goes to the server. The store's transaction count is incremented first
        // and the new value is passed to connect. All three callbacks clear the running flag, but
        // only success goes on to procParingFlow.
        if (tranType != 3) {
            int tranCount = StoreInfoDao.incrementTranCountOf(getApplicationContext(), storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);
            InquiryController controller = new InquiryController(this, new InquiryController.TransactionCallback() {
                @Override
                public void onSuccess() {
                    setTransactionRunningFlag(false);
                    procParingFlow();
                }

                @Override
                public void onFailure() {
                    setTransactionRunningFlag(false);
                    waitDongleInit();
                }

                @Override
                public void onCancel() {
                    setTransactionRunningFlag(false);
                    waitDongleInit();
                }
            });

            controller.connect(storeInfo.serverType, tranCount);
        } else {
            // Type 3 makes no server call: it stamps the current time as yyMMddHHmmss in 23011 and
            // sets 23033 to "00", so procParingFlow takes its approval branch.
            String value = DateUtil.format("yyMMddHHmmss");
            CommNative.putTranParam(23011, value);
            value = "00";
            CommNative.putTranParam(23033, value);
            procParingFlow();
        }
    }


    /**
     * Prepares entry for a new transaction and registers the listener that routes screen 31002 to
     * onKeyEvent, 31007 to handleKeyInput and 31008 to onAmountEvent.
     */
    public void procCardRemoved() {
        if (tranType == 3 || tranType == 4)
            selectInputItem(51005);
        if (PaymentLinkParams.isEnabled()) {

            // With the link on, a non-empty link cash id, or type 4, which needs none, skips user
            // input and starts the transaction at once. Otherwise the user is prompted and input
            // restarts.
            if (PaymentLinkParams.getCashId().length() > 0 || tranType == 4) {
                customerNo = PaymentLinkParams.getCashId();
                showDeviceSelectedDialog();
            } else {
                setCardMessage("식별번호");
                showKeypad();
                setCardEntryMode(true);
                showEntry(51005);

                restartInput();
            }
        } else {
            setCardMessage("식별번호");
            showKeypad();
            setCardEntryMode(true);
            selectInputItem(51001);
        }

        setEventListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int screenId, int command, int extra) {
                try {
                    switch (screenId) {
                        case 31002:
                            onKeyEvent(command, extra);
                            break;
                        case 31007:
                            handleKeyInput(command, extra);
                            break;
                        case 31008:
                            onAmountEvent(command, extra);
                            break;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        });
    }

    /**
     * The three listed codes are logged first. 19003 with a focused item shows the formatted
     * device value 20006 and starts the transaction; 19008 goes back to waiting for the dongle.
     */
    public void handleKeyInput(int command, int extra) {
        switch (command) {
            case 19003:
            case 19005:
            case 19004:
                Logger.logActivity(getActivity());
                break;
        }

        if (command == 19003) {
            InputFormActivity.InputItem item = getInputItem(getFocusedId());
            if (item != null) {
                item.setValue(Logger.formatCardNumber(getDeviceValue(20006)));
                refreshInputItem(getFocusedId());

                showDeviceSelectedDialog();
            }
        } else {
            if (command == 19008) {
                waitDongleInit();
            }
        }
    }

    public void onKeyEvent(int command, int data) {
        // Only data 100001 is acted on: command 10002 opens the PIN pad, and any other command
        // restarts input.
        if (data == 100001) {

            if (command == 10002) {
                showPinDialog();
            } else {
                restartInput();
            }

        }
    }

    public void onAmountEvent(int iID, int data) {
        Logger.log("procInAmtEvent() iID = " + iID);
        Logger.log("procInAmtEvent() m_iCashTranType = " + tranType);
        Logger.log("super.getKeyInNumber().length() = " + super.getKeyInNumber().length());

        switch (iID) {
            case 51000:
                // Types 1 and 2 need a number of at least 10 characters: a 9-digit entry restarts
                // input, while a 10-digit one becomes customerNo. Types 3 and 4 start without one.
                if (tranType != 3 && tranType != 4) {
                    if (super.getKeyInNumber().length() < 10) {
                        restartInput();
                        return;
                    }
                    customerNo = super.getKeyInNumber();
                    showDeviceSelectedDialog();
                } else {
                    showDeviceSelectedDialog();
                }
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String cashType = null;
        super.setInstallmentEnabled(false);
        super.onCreate(savedInstanceState);

        if (PaymentLinkParams.isEnabled()) {
            // Link cash types 0, 1, 2 and 3 map to tranType 1, 2, 4 and 3; any other value leaves
            // tranType 0, and a non-numeric one makes parseInt throw.
            switch (Integer.parseInt(PaymentLinkParams.getCashType())) {
                case 0:
                    tranType = 1;
                    break;
                case 1:
                    tranType = 2;
                    break;
                case 2:
                    tranType = 4;
                    break;
                case 3:
                    tranType = 3;
                    break;
            }
        } else {
            cashType = getIntent().getStringExtra("extraCashType");
            // The extra is a decimal string such as "2", as CashTypeSelect.startCash puts it.
            tranType = Integer.parseInt(cashType);
        }

        setTitle(tranType == 3 ? "일반영수증 발급" : "현금영수증 발급");

        // storeInfo must be set by now. Its ids and keys and the app identifiers from string
        // resources are loaded into CommNative before any transaction.
        CommNative.putDataParam(1000, storeInfo.catid);
        CommNative.putDataParam(1005, storeInfo.businessNo);
        CommNative.putDataParam(2001, this.getString(com.dranodex.secapps.mobileterminalsolution.R.string.INITIAL_SN));
        CommNative.putDataParam(2002, this.getString(com.dranodex.secapps.mobileterminalsolution.R.string.APP_PGM_VER));
        CommNative.putDataParam(2003, this.getString(com.dranodex.secapps.mobileterminalsolution.R.string.SEC_AUTH_MODEL_NAME));
        CommNative.putDataParam(2004, this.getString(com.dranodex.secapps.mobileterminalsolution.R.string.SEC_AUTH_MODEL_VER));
        CommNative.putDataParam(1002, storeInfo.masterkey);
        CommNative.putDataParam(1001, storeInfo.workkey);
        // Read before procCardRemoved, which on the link path can start a transaction at once.
        pgFiller = getIntent().getStringExtra("pgFiller");
        procCardRemoved();
    }

}
