/*
 * Takes a card payment either through an external dongle, whose kind comes from
 * PrinterModelHelper's printer type, or through the phone's NFC reader, and reports each outcome
 * to the superclass listener as getListener().onResult codes. startDongleComm or startDongleByType
 * resets the shared transaction state, runs the Bluetooth pairing checks and builds or reuses a
 * DongleProtocol control. The control then calls back into dongleListener, whose handlers parse
 * payloads into deviceValues, check the dongle serial, start the payment and track card insertion
 * and removal. NFC results arrive through the static eventHandler, which reaches this activity
 * through the static instance that onCreate stores. stopDongleComm records a stop type that
 * onDisconnected later reads to decide whether to report a cancel, reconnect or only close
 * dialogs.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dranodex.crypto.NfcReader;
import com.dranodex.secapps.dongle.BleConnector;
import com.dranodex.secapps.dongle.DongleConnection;
import com.dranodex.secapps.dongle.DongleProtocol;
import com.dranodex.secapps.dongle.BluetoothConnection;
import com.dranodex.secapps.dongle.Smtm220DongleControl;
import com.dranodex.secapps.dongle.Smtm230DongleControl;
import com.dranodex.secapps.dongle.Smtm240DongleControl;
import com.dranodex.secapps.dongle.SjDongleControl;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.dialog.BaseDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.CardIconDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.ProgressDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignatureConfirmDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignaturePadDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.TimedMessageDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.ui.BluetoothParingList;
import com.dranodex.secapps.mobileterminalsolution.ui.SpFuncDonglePair;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.util.PermissionUtils;

import java.util.ArrayList;

/**
 * Implements the permission result callback so that the coarse-location request made with code 200
 * in findInputItemAt comes back to onRequestPermissionsResult.
 */
public class DonglePaymentActivity extends InputFormActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String logTag = "f";

    /**
     * Set in onCreate and returned by openSplash. The static eventHandler, the timers and several
     * callbacks reach the live activity only through it, so it points at the most recently created
     * instance.
     */
    private static DonglePaymentActivity instance;
    /**
     * Null until a start method builds one. Its concrete class follows the printer type, and
     * several paths cast it back, so type 13 must hold a Smtm220DongleControl and type 14 a
     * BleConnector.
     */
    protected DongleProtocol dongleControl = null;

    /**
     * The dialog owned by this class, separate from the superclass currentDialog. A dialog with
     * result code 17009 is not cleared by dismissAllDialogs, so it stays until its own button,
     * procCardRemoved or onDestroy closes it.
     */
    private BaseDialog dialog = null;
    /**
     * Back-key action of the latest cancelable dialog; each show method that takes an action
     * overwrites it, and the key listeners read it when the key is released.
     */
    private Runnable cancelAction = null;
    private BaseDialog upgradeDialog = null;
    /**
     * Cleared in onCreate and set by the first firmware check in raiseSecureEvent, so the upgrade
     * offer can appear at most once per activity instance.
     */
    private boolean isPairingChecked = false;
    /**
     * Set only when an upgrade is accepted while PaymentLinkParams is enabled; onDestroy then
     * leaves the dongle session open.
     */
    private boolean isUpgradeDone = false;

    // Handles card read results delivered by the NFC reader library
    private static Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // what 1 with arg1 1 is a finished read, and arg2 1 marks that obj carries card data.
            // what -1 with arg1 -1 is an error whose obj carries the error text.
            if (message.what == 1) {
                if (message.arg1 == 1) {
                    // The 7 s timer set in onNewIntent is cancelled first, so its timeout alert
                    // cannot fire after a result has arrived.
                    if (openSplash().cardReadTimer != null) {
                        openSplash().cardReadTimer.cancel();
                    }
                    openSplash().dismissAllDialogs();
                    if (message.arg2 == 1) {
                        // With a dongle model configured the dongle is stopped with type 5, so
                        // only the NFC read goes on to be reported.
                        if (PrinterModelHelper.getPrinterType(openSplash().getActivity()) != 0) {
                            openSplash().stopDongleComm(5);
                        }
                        // The PAN slot gets a fixed mask of sixteen asterisks while the raw bytes
                        // from obj are kept under 20005. Read type 19004 with option 201 later
                        // makes getEmvTagData answer 64 for CARD TYPE DEC.
                        openSplash().deviceValues.put(20006, "****************");
                        openSplash().deviceValues.put(20005, new String((byte[]) message.obj));
                        openSplash().setReadResult(19004, 201);
                    }
                }
            } else if (message.what == -1 && message.arg1 == -1) {
                if (openSplash().cardReadTimer != null) {
                    openSplash().cardReadTimer.cancel();
                }
                // substring(4) drops the first four characters of the error text before it is
                // shown in the alert.
                String strError = new String((byte[]) message.obj);
                // NFC is blocked for the rest of the transaction. A connected dongle is stopped
                // with type 5; otherwise only the started flag is cleared, since there is nothing
                // to disconnect.
                openSplash().isPayonDisabled = true;
                if (openSplash().buildNavBar()) {
                    openSplash().stopDongleComm(5);
                } else {
                    openSplash().isDongleStarted = false;
                }
                openSplash().showAlert(2, "\uce74\ub4dc \ucc98\ub9ac \uc624\ub958!", strError.substring(4));
            }
        }
    };

    /**
     * Asks whether to upgrade the dongle firmware; raiseSecureEvent calls it for types 15 and 18
     * when Logger.isValidFor accepts the reported version. Yes sets result value 600 and either
     * finishes with RESULT_OK under PaymentLinkParams or opens SpFuncDonglePair with work type 4
     * under request 98765, which onActivityResult answers by finishing. No re-arms the serial
     * check and sends a reset request, so the next 19105 result runs the check again, but with
     * isPairingChecked already true it goes straight on to the payment.
     */
    protected void showFirmwareUpgrade(){
        dismissAllDialogs();
        // Each show method checks isFinishing after clearing dialogs, so that no new dialog is
        // attached to an activity that is closing.
        if (isFinishing()) {
            return;
        }

        // Kept in upgradeDialog rather than dialog, so dismissAllDialogs does not close it; it is
        // not cancelable and only its two buttons end it.
        upgradeDialog = new AlertDialog2(this, 3, "장비 업그레이드", "장비 업그레이드를 하시겠습니까?", "예", "아니요",
                new AlertDialog2.OnButtonClickListener() {
                    @Override
                    public void onPositive(int resultCode) {
                        upgradeDialog.dismiss();
                        PaymentLinkParams.setResultVal(600);
                        if(true == PaymentLinkParams.isEnabled()){
                            isUpgradeDone = true;
                            DonglePaymentActivity.this.setResult(RESULT_OK);
                            finish();
                        }else {
                            Intent intent = new Intent(getActivity(), SpFuncDonglePair.class);
                            intent.putExtra("extraWorkType", String.valueOf(4));
                            startActivityForResult(intent, 98765);
                        }
                    }

                    @Override
                    public void onNegative(int resultCode) {
                        upgradeDialog.dismiss();
                        isDongleSerialCheck = true;
                        refreshDongle();
                    }
                });

        // The result code is only stored on the dialog; both buttons are handled by the anonymous
        // listener above, not by dialogListener.
        upgradeDialog.setResultCode(19017);
        upgradeDialog.setCancelable(false);
        upgradeDialog.show();
    }

    /**
     * One-button alert whose result code decides in dialogListener what the confirm button does;
     * for example 17007 ends in onResult(31007, 19008, 0).
     */
    protected void showDeviceAlert(int iOption, int iResultCode, String strTile, String strMessage) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new AlertDialog2(this, iOption, strTile, strMessage, "확인", null, dialogListener);
        dialog.setResultCode(iResultCode);
        dialog.show();
    }

    protected void showProgressDefault(String msg) {
        showTimerDialog(msg, TimedMessageDialog.DEFAULT_DURATION);
    }

    /**
     * Stops communication with type 7, passing 2000 ms to notifyTransactionNumber, then shows a 2
     * s timed message. The message is skipped while a kept 17009 alert still sits in dialog, since
     * dismissAllDialogs left it there and it must stay visible.
     */
    protected void stopDongleAndShowMessage(String msg) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        stopDongleComm(7, 2000L);
        if (dialog == null || dialog.getResultCode() != 17009) {
            showProcessDialog(msg, 2000L);
        }
    }

    /**
     * Builds a CardIconDialog mode by OR-ing values: 2 for option flag 1 and 4 for option flag 2
     * while a started dongle waits for init, 1 while NFC reading is active and not blocked, 8 for
     * mobile pay or a forced mode. For example a started dongle waiting for init with option flags
     * 1 and 2, NFC active and mobile pay on gives 2 | 4 | 1 | 8 = 15. In fallback with value 4
     * present the mode collapses to 2 with a re-read hint. A mode of zero shows nothing.
     */
    protected void showDongleDialog(boolean blocking) {
        int iMode = 0;
        String defMessage = null;

        // While a control exists the dialog is only shown in statuses 100 and 101, the same
        // statuses that procICCardInsert and sendArqcResultInternal accept.
        if (dongleControl != null) {
            int iDone = dongleControl.getStatus();
            if ((iDone != 100) &&
                    (iDone != 101))
            {
                return;
            }
        }

        if (isDongleStartedFlag()) {
            if (isWaitingInit) {
                if (Logger.hasFlag(transactionOption, 1)) {
                    // Assignment rather than OR, but iMode is still zero at this point so the
                    // result is the same.
                    iMode = 2;
                }
                if (Logger.hasFlag(transactionOption, 2)) {
                    iMode |= 4;
                }
            }
        }

        if (isNfcStarted && !isPayonDisabled) {
            iMode |= 1;
        }

        if (TerminalSettings.isMobilePayUse(getActivity()) || isPayonForced) {
            iMode |= 8;
        }

        if (Logger.hasFlag(iMode, 4)) {
            if (isFallback) {
                iMode = 2;
                defMessage = "IC 오류! 카드를 읽혀주세요.";
            }
        }

        if(0 != iMode){
            // blocking picks a non-cancelable card dialog built with the extra flag; the other
            // form is the plain non-cancelable card dialog.
            if(true == blocking){
                showBlockingProgress(iMode, defMessage);
            }else{
                showSimpleProgress(iMode, defMessage);
            }
        }
    }

    /**
     * Returns whether the dongle control reports a connection, and false when no control exists;
     * the NFC error path and the connect-progress events use it to choose between stopping and
     * waiting.
     */
    protected boolean buildNavBar() {
        if (dongleControl != null) {
            Logger.log("CALL - isDongleConnected(), m_donglecontrolInfo.isDongleConnect() = " + dongleControl.isDongleConnected());
            return dongleControl.isDongleConnected();
        }

        return false;
    }

    protected void updateProgressMessage(String strProgressMsg) {
        // Only a superclass ProgressDialog is updated here; text in a CardIconDialog held in
        // dialog goes through updateProgressText instead.
        if (this.currentDialog != null && this.currentDialog instanceof ProgressDialog) {
            ProgressDialog progressDialog = (ProgressDialog) currentDialog;
            progressDialog.setMessage(strProgressMsg);
        }
    }

    protected boolean isDongleStartedFlag() {
        Logger.log("CALL - isStartDongle(), m_isStartDongle = " + isDongleStarted);
        return isDongleStarted;
    }

    protected void showProgress(String message) {
        showMessage(message, (Runnable) null);
    }

    protected byte[] getSecureData() {
        return secureData;
    }

    protected int getReadType() {
        Logger.log("getReadType() m_iReadType = " + readType);
        return readType;
    }

    protected void updateProgressText(String strProgressMsg){
        // Counterpart of updateProgressMessage for the dialog field. waitDongleInit uses this one
        // when NFC is active, because a cancelable card dialog is showing then.
        if (dialog != null && dialog instanceof CardIconDialog) {
            Logger.log("**** m_smartrodialogInfo = " + dialog);
            Logger.log("**** strProgressMsg = " + strProgressMsg);
            CardIconDialog iconDialog = (CardIconDialog) dialog;

            iconDialog.setMessage(strProgressMsg);
        }
    }

    protected int getReadOption(){
        Logger.log("getReadValue() m_iReadOption = " + readOption);
        return readOption;
    }

    /**
     * Empty hook; raiseSecureEvent calls it with the control's getEmptyValue text for legacy
     * models, so a subclass can override it to react.
     */
    public void onPaymentStatus(String strStatus) {
    }

    /**
     * resumeDongle, pauseDongle and refreshDongle forward to the control and do nothing when no
     * control has been built yet.
     */
    protected void resumeDongle(){
        if(dongleControl != null){
            dongleControl.startSession();
        }
    }

    protected void pauseDongle(){
        if(dongleControl != null){
            dongleControl.sendCancelRequest();
        }
    }

    protected void refreshDongle(){
        if(dongleControl != null){
            dongleControl.sendResetRequest();
        }
    }

    public void disablePayon() {
        isPayonDisabled = true;
    }

    /**
     * Called when the dongle key has expired. With a card inserted outside fallback,
     * cancelTransaction asks for the card to be removed and procCardRemoved later stops
     * communication because isKeyExpired is set; otherwise communication stops now. The expiry is
     * saved in DongleAuthPrefs either way.
     */
    public void onKeyExpired() {
        if(isCardInserted && !isFallback){
            cancelTransaction("키 유효기간이 만료되었습니다. 동글에 삽입된 IC 카드를 제거해 주세요.");
        }else{
            stopDongleAndShowMessage("키 유효기간이 만료되었습니다. 동글과의 통신을 종료 중 입니다...");
        }
        DongleAuthPrefs.setKeyExpired(getActivity(), true);
        isKeyExpired = true;
    }

    /**
     * Handles a key error like onKeyExpired for types 13, 16 and 17. Other dongle types always
     * stop with the message, and with printer type 0 only the expiry flags are set.
     */
    public void handleKeyError() {
        int printerType = PrinterModelHelper.getPrinterType(getActivity());
        if (printerType != 0) {
            switch(printerType){
                case 13 :
                case 16 :
                case 17 :
                    // The early return skips the shared flag setting at the end, so both expiry
                    // flags are set here as well.
                    if(isCardInserted && !isFallback){
                        cancelTransaction("동글 내 암호키 오류로 키교환을 다시 진행합니다. 동글에 삽입된 IC 카드를 제거해 주세요.");
                        DongleAuthPrefs.setKeyExpired(getActivity(), true);
                        isKeyExpired = true;
                        return;
                    }
                    break;
                default :
                    break;
            }
            stopDongleAndShowMessage("동글 내 암호키 오류로 키교환을 다시 진행합니다. 동글과의 통신을 종료 중 입니다...");
        }
        DongleAuthPrefs.setKeyExpired(getActivity(), true);
        isKeyExpired = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String macAddress = null;
        String deviceSimpleName = null;

        // Request 98765 is the SpFuncDonglePair screen opened by showFirmwareUpgrade; its result
        // is ignored and this activity closes.
        if (requestCode == 98765) {
            finish();
            return;
        } else if (100 == requestCode) {
            if (resultCode != RESULT_OK) {
                isPermissionGranted = false;
            } else {
                isPermissionGranted = true;
            }
        } else if(1000 != requestCode){
            // Any request code other than 100, 1000 and 98765 is left to the superclass and does
            // not restart the dongle.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } else {
            // Request 1000 is BluetoothParingList. Only a result extra of 0 counts as a pick, and
            // the chosen name and MAC replace the stored device, even when they are null because
            // nothing was picked.
            if (resultCode != RESULT_OK) {
                isPermissionGranted = false;
            } else {
                int result = data.getIntExtra("result", -1);
                if (result == 0) {
                    deviceSimpleName = data.getStringExtra("name");
                    macAddress = data.getStringExtra("mac");
                    isPermissionGranted = true;
                } else {
                    isPermissionGranted = false;
                }
            }

            this.deviceName = deviceSimpleName;
            this.deviceAddress = macAddress;

            // A successful pick clears isFirstPairing so the next -8 from checkBluetooth keeps
            // this device, and shows the 17017 confirmation whose button restarts the flow through
            // findInputItemAt.
            if (true == isPermissionGranted) {
                isFirstPairing = false;
                showDeviceSelectedDialog();
                return;
            }
        }

        // A refused prompt or a failed pick repeats the last start; procParingFlow then returns at
        // once because isPermissionGranted is false.
        restartDongleComm();
    }

    /**
     * Copies three stored dongle identity values into CommNative data params 5001 to 5003 by
     * index, skipping null or empty values so only stored ones are passed on.
     */
    private void loadDongleInfo() {
        String[] names = { "dongleModelName", "dongleVersion", "dongleSerial" };
        int[] tags = { 5001, 5002, 5003 };

        for (int i = 0; i < names.length; i++) {
            String value = DongleAuthPrefs.getAuthValue(getActivity(), names[i]);
            if (value != null && value.length() > 0) {
                CommNative.putDataParam(tags[i], value);
            }
        }
    }

    /**
     * The 5A value is hex of text. Every "F" in that text is replaced by Logger.emptyString()
     * before it is stored, and a decode failure is only logged.
     */
    private void storePan() {
        String strCardNo = null;

        if (null != dongleControl) {
            // Tag 5A is read from the dongle; without a control nothing is stored and 20006 keeps
            // its previous value.
            strCardNo = dongleControl.getValue("5A");
        }

        if (null != strCardNo) {
            try {
                byte[] cardNoBytes = ByteUtils.hexToBytes(strCardNo);
                deviceValues.put(20006, new String(cardNoBytes).replaceAll("F", Logger.emptyString()));
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Stores tag A4 under 20009; onCode calls it only in fallback, right before reporting read
     * type 19006.
     */
    private void storeFallbackCode() {
        String strFallbackCode = null;

        if (null != dongleControl) {
            strFallbackCode = dongleControl.getValue("A4");
        }

        if (null != strFallbackCode) {
            try {
                deviceValues.put(20009, strFallbackCode);
                Logger.log("FALLBACK CODE [" + deviceValues.get(20009) + "]");
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Returns the instance stored by the latest onCreate, and null before any onCreate has run.
     */
    public static DonglePaymentActivity openSplash() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is stored before initNfcReader, because NFC results come through the static
        // eventHandler, which reaches this activity only through openSplash.
        instance = this;
        isPairingChecked = false;
        // loadDongleInfo runs on each creation so the CommNative params reflect the latest stored
        // dongle identity before any transaction starts.
        initNfcReader();
        loadDongleInfo();
        // storeInfo supplies catid, serverType and the payment keys; several paths dereference it,
        // and startDongleComm returns early when it is null and PaymentLinkParams is off.
        this.storeInfo = (StoreInfo) getIntent().getParcelableExtra("storeInfo");
    }

    @Override
    protected void onDestroy() {
        // The bond receiver is unregistered only while still registered, because the receiver
        // unregisters itself once bonding ends.
        if (true == isReceiverRegistered) {
            unregisterReceiver(bondStateReceiver);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
        // The session is closed after super.onDestroy unless isUpgradeDone was set by an accepted
        // upgrade.
        if (dongleControl != null && !isUpgradeDone) {
            dongleControl.closeSession();
        }
    }

    /**
     * An NFC tag intent is taken only when PAYON is enabled and not disabled, the reader is
     * started, nothing has been read yet, and the dongle flow is active for a startDongleComm
     * transaction (connType 20001).
     */
    @Override
    public void onNewIntent(Intent intent) {
        Logger.log("onNewIntent() **** m_isDisablePAYON = " + isPayonDisabled);
        Logger.log("onNewIntent() **** m_isReadingSuccess = " + isReadingSuccess);
        if ((!isPayonDisabled)
                && (true == (true == PaymentLinkParams.isEnabled() ? PaymentLinkParams.isNfcUsing() : TerminalSettings.isPayonUse(getActivity())))
                && isNfcStarted && !isReadingSuccess && isDongleStarted) {
            if (connType == 20001) {
                if (cardReadTimer != null) {
                    cardReadTimer.cancel();
                }
                openSplash().showProgress("카드 데이터를 읽고 있습니다. 카드를 떼지마세요...");

                // A single 7 s window with one tick at its end bounds the card and key-server
                // wait; on expiry it alerts and stops the library read, and eventHandler cancels
                // it when a result arrives.
                cardReadTimer = new CountDownTimer(7000,7000) {
                    @Override
                    public void onFinish() {
                        openSplash().showAlert(2,"시간 초과!","카드 또는 서버SAM 응답 시간이 초과 되었습니다. 거래를 다시 시도해 주세요.");
                        openSplash().nfcReader.Lib_stopRead();
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };
                cardReadTimer.start();

                // The intent goes to the reader library only after the timer has started, so a
                // result delivered through eventHandler finds the timer to cancel.
                nfcReader.Lib_resolveIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch is disabled only when the activity is not finishing and NFC use is
        // on, mirroring the enable in onResume; brightness is restored on every pause.
        if (!super.isFinishing() && null != nfcReader
                && true == (true == PaymentLinkParams.isEnabled() ? PaymentLinkParams.isNfcUsing() : TerminalSettings.isPayonUse(getActivity()))) {
            nfcReader.Lib_disableForeground(getActivity());
        }
        restoreBrightness();
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 200 is the coarse-location request from findInputItemAt; the outcome is stored
        // in isPermissionGranted and the last start is repeated.
        if(requestCode == 200) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = true;
            } else {
                isPermissionGranted = false;
            }
            restartDongleComm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // NFC use comes from PaymentLinkParams while it is enabled and from the terminal setting
        // otherwise; the same expression guards every other NFC call.
        boolean isNfcUse = true == PaymentLinkParams.isEnabled() ? PaymentLinkParams.isNfcUsing() : TerminalSettings.isPayonUse(getActivity());

        if (null != nfcReader) {
            if (true == isNfcUse) {
                nfcReader.Lib_enableForeground(getActivity());
            }
        }

        // Brightness is raised on each resume and put back in onPause.
        saveAndSetBrightness();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int printerType = PrinterModelHelper.getPrinterType(this);
        // The back-key release is reported to the listener as 31001/10001 for every printer type,
        // before any model-specific handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            super.getListener().onResult(31001, 10001, 0);
        }
        if (printerType != 0) {
            // Type 13 forwards every key event to the dongle control and consumes it, which
            // requires a Smtm220DongleControl; types 16 and 17 swallow keys, leaving only the
            // report above.
            if (printerType == 13) {
                if (dongleControl != null) {
                    ((Smtm220DongleControl) dongleControl).onKeyEvent(event);
                }
                return true;
            }
            if (printerType == 16 || printerType == 17) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Cancels the init timer set by startDongleTimeout; raiseSecureEvent calls it when the first
     * secure result arrives, and startDongleTimeout calls it before making a new timer.
     */
    public void stopDongleInitTimer() {
        if (initTimer != null) {
            Logger.log(logTag, "stopDongleInitTimer !!");
            initTimer.cancel();
            initTimer = null;
        }
    }

    public void stopReadTimer() {
        if (readTimer != null) {
            readTimer.cancel();
            readTimer = null;
        }
    }

    /**
     * Closes the superclass dialog and the dialog field, except that a 17009 alert is left showing
     * and stays in the field.
     */
    public void dismissAllDialogs() {
        super.dismissCurrentDialog();
        if (dialog != null && dialog.getResultCode() != 17009) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * True when dialog holds anything other than a kept 17009 alert, that is something
     * dismissAllDialogs would close.
     */
    public boolean hasActiveDialog() {
        return (dialog != null && dialog.getResultCode() != 17009);
    }

    /**
     * Unlike hasActiveDialog this also counts a kept 17009 alert, but only while it is actually
     * showing.
     */
    protected boolean isAlertShowing() {
        return dialog != null && dialog.isShowing();
    }

    protected void showDongleWait(){
        showDongleDialog(false);
    }

    public DongleProtocol getDongleControl() {
        return dongleControl;
    }

    private void showDeviceSelectedDialog() {
        // Result code 17017 sends the button through dialogListener to findInputItemAt, which
        // falls through to restartDongleComm.
        showDeviceAlert(3, 17017, "기기 선택", "정상 선택되었습니다",
                "계속", null);
    }

    /**
     * Repeats the last start call: 20000 repeats startDongleByType and 20001 repeats
     * startDongleComm with the stored arguments.
     */
    private void restartDongleComm() {
        switch (connType) {
            case 20000:
                startDongleByType(isCardPayment);
                break;
            case 20001:
                startDongleComm(transactionType, transactionOption, transactionAmount, isCardPayment);
                break;
            default:
                break;
        }
    }

    /**
     * Whether Bluetooth, location permission and pairing allow the dongle. While false,
     * procParingFlow returns at once and the start methods show the 17016 alert for Bluetooth
     * models.
     */
    private boolean isPermissionGranted = true;
    /**
     * Name and address of the chosen Bluetooth device, filled by procParingFlow or the pairing
     * list result and passed to the control constructors and setClientIds.
     */
    protected String deviceName = null;
    protected String deviceAddress = null;
    /**
     * True until the user picks a device in the pairing list; while false, a -8 from
     * checkBluetooth reuses the stored device instead of reopening the list.
     */
    private boolean isFirstPairing = true;

    /**
     * Returns true when the start may go on and false when it must stop because a dialog or the
     * pairing list is now showing; the answer arrives later through dialogListener or
     * onActivityResult, which repeat the start. checkBluetooth codes: 0 gives the device, -1, -3
     * and -4 show a one-button unsupported alert, -2 offers to turn Bluetooth on, -5 and -8 open
     * the pairing list, -10 asks for location permission, and any other code stops silently.
     */
    private boolean procParingFlow() {
        if (!isPermissionGranted) {
            return true;
        }

        String[] arrDeviceInfo = new String[2];
        // arrDeviceInfo receives the device name at index 0 and the address at index 1 when ret is
        // 0.
        int ret = BluetoothParingList.checkBluetooth(null, this, this, arrDeviceInfo);
        int printerType = PrinterModelHelper.getPrinterType(getActivity());
        Logger.log(logTag, "procParingFlowExt = " + ret);

        // Any result other than -8 forgets the device and resets isFirstPairing; -8 keeps the
        // stored device only after a pick made in this activity.
        if (-8 != ret) {
            deviceName = null;
            deviceAddress = null;
            isFirstPairing = true;
        } else {
            if (true == isFirstPairing) {
                deviceName = null;
                deviceAddress = null;
            }
        }

        int iOption = 0;
        int iResultCode = 0;
        String errTitle = null;
        String positiveButton = null;
        String negativeButton = null;
        String errMsg = null;
        switch (ret) {
            case 0:
                isPermissionGranted = true;
                deviceName = arrDeviceInfo[0];
                deviceAddress = arrDeviceInfo[1];
                return true;
            case -1:
                iResultCode = 17013;
                iOption = 2;
                errTitle = "블루투스 지원";
                errMsg = "블루투스 미 지원 단말기 입니다";
                positiveButton = "확인";
                break;
            case -2:
                iResultCode = 17014;
                iOption = 3;
                errTitle = "블루투스 꺼짐";
                errMsg = "블루투스를 켜시겠습니까?";
                positiveButton = "켜기";
                negativeButton = "무시";
                break;
            case -3:
                iResultCode = 17013;
                iOption = 2;
                errTitle = "블루투스 지원";
                errMsg = "블루투스 LE 지원 불가 핸드폰입니다";
                positiveButton = "확인";
                break;
            case -4:
                iResultCode = 17013;
                iOption = 2;
                errTitle = "블루투스 지원";
                errMsg = "블투투스 LE 미 지원 OS 입니다";
                positiveButton = "확인";
                break;
            case -8:
            case -5:
                String deviceNameText = PrinterModelHelper.getPrinterDisplayName(this);
                String paringName = PrinterModelHelper.getPrinterShortName(this);
                // Printer type 14 asks the list for Bluetooth type 1, every other type for 0.
                int bluetoothType = (14 == printerType ? 1 : 0);
                Intent intent = new Intent(this, BluetoothParingList.class);
                intent.putExtra("deviceName", deviceNameText);
                intent.putExtra("paringName", paringName);
                intent.putExtra("bluetoothType", bluetoothType);
                // viewType is 0 for -8 and 1 for -5. For -8 after a pick the list is skipped and
                // the stored device is used.
                if (-8 == ret) {
                    intent.putExtra("viewType", 0);
                    if(false == isFirstPairing){
                        isPermissionGranted = true;
                        return true;
                    }
                } else {
                    intent.putExtra("viewType", 1);
                }

                // Returns false so the caller stops; the pick comes back in onActivityResult under
                // request 1000.
                startActivityForResult(intent, 1000);
                return false;
            case -10:
                iResultCode = 17015;
                iOption = 3;
                errTitle = "권한확인필요";
                errMsg = "LE \uc7a5\uce58\ub294 \uc704\uce58 \uad8c\ud560 \ud5c8\uc6a9\uc774 \ud544\uc694\ud569\ub2c8\ub2e4";
                positiveButton = "허용";
                negativeButton = "무시";
                break;
            default:
                return false;
        }

        // Each error case ends in this alert, and its result code drives the buttons; for example
        // -2 gives 17014, whose confirm button asks to enable Bluetooth under request 100.
        showDeviceAlert(iOption, iResultCode, errTitle, errMsg, positiveButton, negativeButton);

        return false;
    }

    protected void stopDongleComm(int iCommStopType){
        stopDongleComm(iCommStopType, 0L);
    }

    /**
     * Shows the IC processing message, appending the no-signature notice unless serverType is PG,
     * then replaces readTimer with one that after timeout ms stops with type 5 and alerts, as long
     * as a control exists. onCode cancels it when the dongle's first result arrives.
     */
    public void startCardReadTimer(long timeout) {
        // storeInfo must be set here; a serverType of PG suppresses the notice.
        boolean isPgStore = storeInfo.serverType.compareTo("PG") == 0;
        String strNoSign = getNoSignatureNotice();
        if ((strNoSign != null) && !isPgStore) {
            showProgress("IC 카드 처리 중 입니다...\n" + strNoSign);
        } else {
            showProgress("IC 카드 처리 중 입니다...");
        }
        stopReadTimer();
        readTimer = new CountDownTimer(timeout, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (openSplash().dongleControl != null) {
                    openSplash().stopDongleComm(5);
                    showAlert(2, "처리 오류!", "동글 응답 시간 초과! 거래를 처음부터 다시 시도해 주세요. (이 증상이 계속되면, 동글 전원을 껐다가 다시 켜 보세요)");
                }
            }
        };

        readTimer.start();
    }

    /**
     * Cancelable timed message that stopDongleAndShowMessage uses after stopping; it replaces
     * whatever was in dialog except a kept 17009 alert.
     */
    protected void showProcessDialog(String message, long duration) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new TimedMessageDialog(this, message, duration);
        dialog.setCancelable(true);
        dialog.show();
    }

    // The dialog always keeps result code 17009 so that it is not dismissed by other dialogs
    protected void showDeviceAlertAndFinish(int iResultCode, int iOption, String strTile, String strMessage) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        if (!isStopped()) {
            // Because dismissAllDialogs keeps a 17009 alert, a second showAlert or
            // showConfirmAlert call is dropped while the first is still showing.
            if (dialog == null) {
                Logger.log("showDeviceAlertAndFinish : " + strMessage);
                dialog = new AlertDialog2(this, iOption, strTile, strMessage, "확인", null, dialogListener);
                dialog.setResultCode(17009);
                dialog.show();
            }
        }
    }

    protected void showDeviceAlert(int iOption, int iResultCode, String strTile, String strMessage, String defInput, String notInput) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new AlertDialog2(this, iOption, strTile, strMessage, defInput, notInput, dialogListener);
        dialog.setResultCode(iResultCode);
        dialog.show();
    }

    /**
     * Starts the payment on the dongle with storeInfo's master and work keys. The first argument
     * is true for types 14, 16, 17 and 18, and for type 13 only when getDeviceInfo parses to at
     * least 100; any other type gives false. For example type 13 reporting 099 parses to 99, falls
     * through to default and sends false.
     */
    private void sendDonglePayment() {
        if (dongleControl == null) {
            Logger.log("CALL sendDonglePayment() - What the m_donglecontrolInfo is NULL!!!");
            return;
        }

        int printerType = PrinterModelHelper.getPrinterType(getActivity());
        boolean isVan = true;

        switch(printerType){
            case 13 :
                Logger.log(" SMT-M220 (FW) : " + dongleControl.getDeviceInfo());
                // Values below 100 fall through into default; getDeviceInfo must be numeric here
                // or parseInt throws.
                if (Integer.parseInt(dongleControl.getDeviceInfo()) >= 100) {
                    break;
                }
            default :
                isVan = false;
                break;
            case 14 :
            case 16 :
            case 17 :
            case 18 :
                break;
        }

        dongleControl.sendPayment(isVan, storeInfo.masterkey, storeInfo.workkey);
    }

    /**
     * Starts a payment read. It resets the transaction state, decides from option value 4 and the
     * settings whether NFC is wanted, starts the NFC reader if the adapter is on, and then, for a
     * configured dongle model, stores the arguments, runs the pairing checks and builds or reuses
     * the model's control. Without a dongle model it shows the NFC wait dialog or an NFC settings
     * alert. Any exception is only logged.
     */
    protected void startDongleComm(int transactionType, int transactionOption,
                                    long transactionAmount, boolean isCardPayment) {
        Logger.log("startDongleComm(" + transactionType + ", " + transactionOption + ", " + transactionAmount + ")");

        try {
            // connType 20001 makes the connect callbacks call waitDongleInit instead of reporting
            // 19000, and lets onNewIntent accept NFC tags.
            connType = 20001;
            resetTransactionState();
            isDongleStarted = true;

            boolean isNfcUse = false;
            int printerType = 0;

            if (true == PaymentLinkParams.isEnabled()) {
                // Option value 4 requests NFC; with PaymentLinkParams the link's flag decides,
                // otherwise the terminal setting.
                if (4 == (transactionOption & 4)) {
                    isNfcUse = PaymentLinkParams.isNfcUsing();
                } else {
                    isNfcUse = false;
                }
            } else {
                isNfcUse = (4 == (transactionOption & 4)) ? TerminalSettings.isPayonUse(getActivity()) : false;
                // With neither NFC, MSR use nor a forced mode there is no reader at all, so a long
                // timed message ends the start.
                if (!isNfcUse && !TerminalSettings.isUsingMSR(getActivity()) && !isPayonForced) {
                    showTimerDialog("동글 사용을 설정 하시거나, PAYON 기능을 활성화 하신 후, 다시 시도해 주세요.", TimedMessageDialog.LONG_DURATION);
                    return;
                }
            }

            if (isNfcUse && !isPayonDisabled) {
                NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // A present but disabled adapter leaves isNfcStarted false, which later leads to
                // the 17010 alert when no dongle model is set.
                if (mNfcAdapter != null) {
                    if (mNfcAdapter.isEnabled()) {
                        // The key server's address is the ConnPayonIP1 setting; its default
                        // depends on whether the OPERATION string is "TEST". The port is fixed.
                        nfcReader.Lib_startRead(Logger.decode(ConnInfoPrefs.getConnInfo(getActivity(), "ConnPayonIP1")), Integer.valueOf("5602"));

                        isNfcStarted = true;
                    }
                } else {
                    printerType = PrinterModelHelper.getPrinterType(getActivity());

                    // A phone without NFC hardware can only continue with a dongle model, so
                    // printer type 0 ends the start here.
                    if (printerType == 0) {
                        isDongleStarted = false;
                        stopDongleAndShowMessage("이 기기에서는 PAYON 사용이 불가능합니다. 동글 사용 설정을 하신 후, 다시 시도해 주세요.");
                        return;
                    }

                    Logger.log("**** DONGLE TYPE " + printerType);
                }
            }

            Logger.log("**** ManageInfo.isDongleUsing(getSuperActivity()) = " + TerminalSettings.isUsingMSR(getActivity()));
            Logger.log("**** ManageInfo.getDongleType(getSuperActivity()) = " + TerminalSettings.getUsingMSRType(getActivity()));
            isWaitingInit = false;
            printerType = PrinterModelHelper.getPrinterType(getActivity());
            if (printerType != 0) {
                // The arguments are kept in fields before procParingFlow, since a paused pairing
                // step resumes through restartDongleComm, which needs them.
                this.transactionType = transactionType;
                this.transactionOption = transactionOption;
                this.transactionAmount = transactionAmount;
                this.isCardPayment = isCardPayment;
                if (!procParingFlow()) {
                    Logger.log(logTag, "procParingFlowExt false !!");
                    return;
                }

                // Option 65536 starts the transaction in fallback mode, which changes the mode
                // chosen by showDongleDialog and the card-removal handling.
                if (true == Logger.hasFlag(this.transactionOption, 65536)) {
                    isFallback = true;
                }

                // Bluetooth models 14, 15, 17 and 18 need isPermissionGranted. If NFC is running
                // the blocking wait dialog lets NFC alone serve the payment; otherwise the 17016
                // retry-or-quit alert is shown.
                if ((14 == printerType) || (15 == printerType) || (17 == printerType) || (18 == printerType)) {
                    if (!isPermissionGranted) {
                        if (isNfcStarted) {
                            isDongleStarted = false;
                            showDongleDialog(true);
                        } else {
                            showDeviceAlert(2, 17016, "결제장치 확인", "결제 장비를 사용할 수 없는 환경입니다", "다시 시도", "종료");
                        }
                        return;
                    }
                }

                // Types 13, 15, 16 and 17 always get a new control, while 14 and 18 keep an
                // existing one, and 14 re-runs init with the current device. With NFC started and
                // a transaction type other than 102 the progress is a cancelable card dialog in
                // mode 1, so the NFC hint stays visible while the dongle connects.
                switch (printerType) {
                    case 13:
                        dongleControl = new Smtm220DongleControl(getActivity(), dongleListener, isCardPayment, false);
                        if (isNfcStarted && 102 != transactionType) {
                            showCancelableProgress(1, "동글을 휴대폰에 연결하시고 전원을 켜 주세요...", cancelRunnable);
                        } else {
                            showMessage("동글을 휴대폰에 연결하시고 전원을 켜 주세요...", cancelRunnable);
                        }
                        break;
                    case 14:
                        if (isNfcStarted && 102 != transactionType) {
                            showCancelableProgress(1, "동글을 연결하고 있습니다...", cancelRunnable);
                        } else {
                            showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                        }
                        BleConnector extraDongle;
                        if (dongleControl == null) {
                            extraDongle = new BleConnector(dongleListener);
                            extraDongle.setClientIds(deviceName, deviceAddress);
                            dongleControl = extraDongle;
                        } else {
                            extraDongle = (BleConnector) dongleControl;
                            extraDongle.setClientIds(deviceName, deviceAddress);
                        }
                        extraDongle.init(this, getActivity());
                        break;
                    case 15:
                        dongleControl = new Smtm230DongleControl(dongleListener, deviceName, deviceAddress);
                        if (isNfcStarted && 102 != transactionType) {
                            showCancelableProgress(1, "동글을 연결하고 있습니다...", cancelRunnable);
                        } else {
                            showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                        }
                        break;
                    case 16:
                        dongleControl = new Smtm240DongleControl(getActivity(), dongleListener, 0);
                        if (isNfcStarted && 102 != transactionType) {
                            showCancelableProgress(1, "동글을 연결하고 있습니다...", cancelRunnable);
                        } else {
                            showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                        }
                        break;
                    case 17:
                        if (isNfcStarted && 102 != transactionType) {
                            showCancelableProgress(1, "동글을 연결하고 있습니다...", cancelRunnable);
                        } else {
                            showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                        }
                        if (null != deviceName && null != deviceAddress) {
                            dongleControl = new Smtm240DongleControl(getActivity(), dongleListener,
                                    1, deviceName, deviceAddress);
                        } else {
                            dongleControl = new Smtm240DongleControl(getActivity(), dongleListener, 1, deviceName, deviceAddress);
                        }
                        break;
                    case 18:
                        if (dongleControl == null) {
                            dongleControl = new SjDongleControl(dongleListener, deviceName, deviceAddress);
                        }
                        if (isNfcStarted && 102 != transactionType) {
                            showCancelableProgress(1, "동글을 연결하고 있습니다...", cancelRunnable);
                        } else {
                            showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                        }
                        break;
                    default:
                        break;
                }

                // The next 19105 result must pass the dongle serial check in raiseSecureEvent.
                isDongleSerialCheck = true;

                // The amount, transaction type and option reach the control through these setters;
                // getStatus is later compared with 102, 100 and 101 by sendArqcResultInternal,
                // showDongleDialog and procICCardInsert.
                dongleControl.setTransactionNumber(transactionAmount);
                dongleControl.setStatus(transactionType);
                dongleControl.setErrorCode(transactionOption);
                dongleControl.setActivity(getActivity());
                // Without PaymentLinkParams a null storeInfo returns before the CAT id is set;
                // with it the link's CAT id is used instead.
                if (!PaymentLinkParams.isEnabled()) {
                    if(null == storeInfo){
                        return;
                    }
                    dongleControl.setTerminalInfo("TermCATID", storeInfo.catid);
                } else {
                    dongleControl.setTerminalInfo("TermCATID", PaymentLinkParams.getCatId());
                }
            } else {
                // Printer type 0 leaves only NFC, so the wait dialog is shown if NFC started;
                // otherwise the 17010 alert, whose buttons open the settings or end the activity.
                if (isNfcStarted) {
                    showDongleWait();
                } else {
                    showDeviceAlert(2, 17010, "NFC 설정 확인 요망!", "NFC가 꺼져있어 PAYON 거래가 불가능합니다.", "NFC 설정가기", "종료");
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Ends dongle communication. The stop type is saved for onDisconnected: flag 2 reports a
     * cancel 19008, flag 8 rebuilds the control and repeats the start, flag 64 only closes
     * dialogs, and flag 16 without 8 shows the power-off alert. Here flag 4 suppresses the
     * disconnect progress text, flag 32 keeps the NFC read and the started flag, and flag 8 keeps
     * the started flag. lTimeout goes to notifyTransactionNumber.
     */
    protected void stopDongleComm(int iCommStopType, long lTimeout) {
        Logger.log("stopDongleComm(" + iCommStopType + ")");
        this.commStopType = iCommStopType;

        try {
            String timeoutMessage = null;
            stopReadTimer();
            if (PrinterModelHelper.getPrinterType(getActivity()) != 0) {
                // The control is only notified while isDongleStarted is true, so once a stop has
                // cleared that flag a further stop leaves the dongle alone.
                if (dongleControl != null && true == isDongleStarted) {
                    if (!Logger.hasFlag(this.commStopType, 4)) {
                        timeoutMessage = "동글 연결을 해제하고 있습니다...";
                        showProgress(timeoutMessage);
                    }
                    dongleControl.notifyTransactionNumber(lTimeout);
                }
            }
            if (!Logger.hasFlag(this.commStopType, 32)) {
                if (true == (true == PaymentLinkParams.isEnabled() ? PaymentLinkParams.isNfcUsing() : TerminalSettings.isPayonUse(getActivity()))) {
                    if (nfcReader != null) {
                        nfcReader.Lib_stopRead();
                    }
                }

                if (isDongleStartedFlag() && !Logger.hasFlag(this.commStopType, 8)) {
                    isDongleStarted = false;
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Sets the control status to the command and sends it: 501 queries the terminal, 502 sends
     * merchantUseData as a query, 503 sends it as a command, and any other value only changes the
     * status.
     */
    protected void sendSecureCommand(int command, String merchantUseData){
        if (dongleControl != null) {
            dongleControl.setStatus(command);
            Logger.log("[command : " + command + "], sendSecureCommand() strSendData [" + merchantUseData + "]");
            if (command == 501) {
                dongleControl.queryTerminal();
            } else if (command == 502) {
                dongleControl.sendQuery(merchantUseData);
            } else if (command == 503) {
                dongleControl.sendCommand(merchantUseData);
            }
        }
    }

    /**
     * Card dialog in the given mode with an optional hint. With an action, releasing the back key
     * runs cancelAction, and the listener returns false so the dialog's own key handling still
     * runs; without one the dialog cannot be cancelled.
     */
    protected void showProgressDialog(int iOption, String side, Runnable action) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new CardIconDialog(this, iOption);
        if (side != null) {
            CardIconDialog cardDialog = (CardIconDialog) dialog;
            cardDialog.setHint(side);
        }

        if (action != null) {
            cancelAction = action;
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                    if (keycode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP && cancelAction != null) {
                            cancelAction.run();
                        }
                    }
                    return false;
                }
            });
        } else {
            dialog.setCancelable(false);
        }

        dialog.show();
    }

    protected void showMessage(String message, Runnable action) {
        // When the superclass ProgressDialog is already up only its text changes and the action is
        // ignored, so the key listener set by the earlier call stays in place.
        if (this.currentDialog != null && this.currentDialog instanceof ProgressDialog) {
            ((ProgressDialog) this.currentDialog).setMessage(message);
            return;
        }

        // Otherwise both dialog slots are cleared, the superclass loading dialog is shown, and it
        // is made cancelable with the back-key action, or non-cancelable when no action is given.
        dismissAllDialogs();
        super.showLoading(message);
        if (action != null) {
            if (this.currentDialog != null) {
                this.currentDialog.setCancelable(true);
                cancelAction = action;
                this.currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                        if (keycode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP && cancelAction != null) {
                                cancelAction.run();
                            }
                        }
                        return false;
                    }
                });
            }
        } else if (this.currentDialog != null) {
            this.currentDialog.setCancelable(false);
        }
    }

    /**
     * Returns the no-signature notice when the no-CVM option is on and the amount is at most the
     * threshold, else null. The threshold is shown in units of 10000 after integer division, so
     * 50000 and 59999 both show 5. The settings come from PaymentLinkParams while it is enabled,
     * else from TerminalSettings.
     */
    private String getNoSignatureNotice() {
        String noSignATMMessage = null;
        long elapsedAmount = 0;
        boolean isCvmOption = false;

        if (true == PaymentLinkParams.isEnabled()) {
            isCvmOption = PaymentLinkParams.isNoCvmUsing();
            elapsedAmount = PaymentLinkParams.getElapsed(getActivity());
        } else {
            isCvmOption = TerminalSettings.isNoCVMOption(getActivity());
            elapsedAmount = TerminalSettings.getNoCVMAmount(getActivity());
        }

        if ((true == isCvmOption)
                && transactionAmount <= elapsedAmount) {
            noSignATMMessage = "* " + (int) (elapsedAmount / 10000) + "만원 이하 무서명 거래입니다";
        }

        return noSignATMMessage;
    }

    /**
     * Error alert path; the kept 17009 code makes its confirm button stop a connected dongle with
     * type 3, or report 19008 when none is connected.
     */
    protected void showAlert(int icon, String title, String message) {
        showDeviceAlertAndFinish(17009, icon, title, message);
    }

    /**
     * Follows the same keep-one rule as showDeviceAlertAndFinish. cancelTransaction uses it for
     * the remove-card prompt, which procCardRemoved closes once the card comes out.
     */
    protected void showConfirmAlert(int confirmType, String title, String message, String confirmMessage) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        if (!isStopped()) {
            if (dialog == null) {
                dialog = new AlertDialog2(this, confirmType, title, message, confirmMessage, null, dialogListener);
                dialog.setResultCode(17009);
                dialog.show();
            }
        }
    }

    /**
     * Shows the list of card applications built in procDongleCommand status 5; a selection goes to
     * menuListener with this result code.
     */
    protected void showAccountSelector(int iResultCode, ArrayList<String> iList) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new ListDialog(this, iList, menuListener);
        dialog.setResultCode(iResultCode);
        dialog.show();
    }

    protected String getDeviceValue(int key) {
        Logger.log("CALL- getDeviceValue(" + key + ")");
        // Never returns null: a missing key gives Logger.emptyString(), so callers can call trim
        // on the result directly.
        if (deviceValues.get(key) != null) {
            return deviceValues.get(key);
        }
        return Logger.emptyString();
    }

    /**
     * Sends the cardholder verification result to the dongle only while a card is inserted; after
     * a removal the transaction stops with type 5 and an alert. Without a control only the
     * progress text changes.
     */
    protected void sendCVMResult(String strResult) {
        Logger.log("CALL - sendCVMResult(" + strResult + ")");
        Logger.log("sendCVMResult() m_isCardInserted = " + isCardInserted);
        Logger.log("sendCVMResult() m_isSendARQCResult = " + isArqcSending);
        showProgress("\uace0\uac1d \ud655\uc778 \uc815\ubcf4 \uc804\uc1a1 \uc911 ...");
        if (dongleControl != null) {
            if (isCardInserted) {
                dongleControl.sendCommand(strResult);
            } else {
                stopDongleComm(5);
                showAlert(1, "거래 오류!", "카드가 제거 되었습니다. 처음부터 다시 시도해 주세요.");
            }
        }
    }

    /**
     * initTimer waits for the dongle init answer, readTimer bounds IC processing and cardReadTimer
     * bounds an NFC read; each is cancelled before it is replaced.
     */
    private CountDownTimer initTimer = null;
    private CountDownTimer readTimer = null;
    private CountDownTimer cardReadTimer = null;

    /**
     * 20000 for startDongleByType and 20001 for startDongleComm; it selects what restartDongleComm
     * and a flag-8 reconnect repeat, and whether a connection reports 19000 or waits for init.
     */
    private int connType = 20001;
    /**
     * Last value given to stopDongleComm, read by onDisconnected; it holds 17 before any stop has
     * happened.
     */
    protected int commStopType = 17;

    private long transactionAmount = 0;
    private boolean isCardPayment = false;

    private NfcReader nfcReader = null;

    /**
     * Values gathered during a transaction, keyed by number: 20002 serial, 20005 and 20006 card
     * data, 20007 hex data block, 20009 fallback code, 20010 version text, 20011 display message,
     * plus the fields of the record that starts with byte 51. resetTransactionState creates or
     * clears it, so it is null until a start method runs.
     */
    private SparseArray<String>	deviceValues = null;
    /**
     * Raw data from status 3000 of types 15 and 18, returned by getSecureData.
     */
    private byte[] secureData = null;

    /**
     * True while a start is active; stopDongleComm clears it unless its stop type says to keep it,
     * and onNewIntent accepts tags only while it is set.
     */
    private boolean isDongleStarted = false;
    /**
     * Set by waitDongleInit; lets showDongleDialog add the values for option flags 1 and 2.
     */
    private boolean isWaitingInit = false;
    /**
     * Set once the NFC reader started in startDongleComm; it picks the cancelable card dialogs and
     * makes the wait dialog a fallback when the dongle is unavailable.
     */
    private boolean isNfcStarted = false;
    private boolean isPayonForced = false;

    /**
     * Set by the first onCode result, after which later onCode results are ignored and
     * cancelRunnable no longer cancels.
     */
    protected boolean isIcReceivedArqc = false;
    /**
     * Guards the final 19007 report so it is sent once per transaction.
     */
    private boolean isResultSent = false;
    /**
     * Set from outside through setTransactionRunningFlag; while true, connect and disconnect
     * events and the cancel action are ignored.
     */
    private boolean isTransactionRunning = false;
    /**
     * Set by setReadResult, so only the first read result of a transaction is reported.
     */
    private boolean isReadingSuccess = false;
    /**
     * Blocks NFC handling; set once a dongle card result, card insert or error arrives, or through
     * disablePayon.
     */
    private boolean isPayonDisabled = false;
    private boolean isFallback = false;
    private boolean isCardInserted = false;
    private boolean isDongleSerialCheck = false;
    /**
     * True from sendTransactionRequest until onResult; while it is set a disconnect reports a
     * decline 101 instead of stopping.
     */
    private boolean isArqcSending = false;
    private boolean isKeyExpired = false;
    /**
     * Set by cancelTransaction; onCode then ignores results and procCardRemoved closes the prompt
     * and stops with type 3.
     */
    private boolean isCommStopped = false;

    private int transactionType = 0;
    private int transactionOption = 0;
    private int readType = 0;
    private int readOption = 0;

    /**
     * Values saved by saveAndSetBrightness and written back by restoreBrightness.
     */
    private int autoBrightnessMode = 0;
    private int autoBrightness = 0;
    private float windowBrightness = 0.0f;

    private boolean isReceiverRegistered = false;

    protected StoreInfo storeInfo = null;

    /**
     * Back-key action of the connect and card dialogs. It cancels only while no transaction runs,
     * no first dongle result has arrived and no result was sent; later presses do nothing.
     */
    protected Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isTransactionRunning && !isIcReceivedArqc && !isResultSent) {
                dismissAllDialogs();
                stopDongleAndShowMessage("\uac70\ub798\uac00 \ucde8\uc18c \ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
            }
        }
    };

    /**
     * Registered when a type 14 control reports status 300. Bonded tells the control the device is
     * ready and unbonded reports an error; either way it unregisters itself and clears
     * isReceiverRegistered, so onDestroy does not unregister it again. Other states, such as
     * bonding in progress, are ignored.
     */
    final private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int bondState = Integer.MIN_VALUE;
            int prevBondState = Integer.MIN_VALUE;

            if (null != action && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                if (BluetoothDevice.BOND_BONDED == bondState) {
                    isReceiverRegistered = false;
                    unregisterReceiver(bondStateReceiver);
                    Logger.log(logTag, "onReceive - Paired");
                    dongleControl.notifyDeviceReady();
                } else if (BluetoothDevice.BOND_NONE == bondState) {
                    isReceiverRegistered = false;
                    unregisterReceiver(bondStateReceiver);
                    Logger.log(logTag, "onReceive - Unpaired");
                    dongleControl.notifyDeviceError();
                }
            }
        }
    };

    private ListDialog.ItemSelectedListener menuListener = new ListDialog.ItemSelectedListener() {
        @Override
        public void onItemSelected(int iResultCode, int selected) {
            // Result code 17008 comes from the application list; the selected index is sent to the
            // dongle and a 60 s read timer starts.
            if (iResultCode == 17008) {
                dongleControl.sendStatusCode(selected);
                startCardReadTimer(60000L);
            }
        }
    };

    private AlertDialog2.OnButtonClickListener dialogListener = new AlertDialog2.OnButtonClickListener() {
        @Override
        public void onPositive(int iResultCode) {
            // Confirm-button routing by result code: 17000 stops with type 9, 17009 stops a
            // connected dongle with type 3, 17012 stops with type 7 and then reports 19008, 17010
            // opens system settings and finishes, 17011 sets result 997, 17013 to 17017 go to
            // findInputItemAt with button 10002, and other codes are reported as 31002/10002.
            // 17007, and 17009 or 17012 without a connected dongle, end in onResult(31007, 19008,
            // 0).
            if (iResultCode != 17007) {
                if (iResultCode == 17000) {
                    stopDongleComm(9);
                    return;
                }

                if (iResultCode == 17009 || iResultCode == 17012) {
                    if (dongleControl != null && dongleControl.isDongleConnected()) {
                        if (iResultCode != 17012) {
                            stopDongleComm(3);
                            return;
                        }
                        stopDongleComm(7);
                    }
                } else if (iResultCode == 17010) {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    finish();
                    return;
                } else if (iResultCode == 17011) {
                    PaymentLinkParams.setResultVal(997);
                    setResult(RESULT_OK);

                    // With PaymentLinkParams the activity shows one more dialog before exiting;
                    // otherwise it finishes at once.
                    if (true == PaymentLinkParams.isEnabled()) {
                        showDialogThenExit(1, "잠깐!", "초기화가 완료되었습니다. 다시 시작해 주세요.");
                        return;
                    }
                    finish();
                    return;
                } else if (17013 <= iResultCode && 17017 >= iResultCode) {
                    try {
                        findInputItemAt(10002, iResultCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    getListener().onResult(31002, 10002, iResultCode);
                    return;
                }
            }

            getListener().onResult(31007, 19008, 0);
        }

        @Override
        public void onNegative(int iResultCode) {
            // With NFC usable the dongle is stopped with type 37 and the NFC wait dialog shown, so
            // the payment can go on by NFC; otherwise the stop uses type 3.
            if (iResultCode == 17000) {
                if (isNfcStarted && !isPayonDisabled) {
                    stopDongleComm(37);
                    showDongleWait();
                } else {
                    stopDongleComm(3);
                }
            } else if (iResultCode == 17010 || iResultCode == 17011) {
                PaymentLinkParams.setResultVal(997);
                getListener().onResult(31007, 19008, 0);
            } else if (17013 <= iResultCode && 17016 >= iResultCode) {
                try {
                    findInputItemAt(10003, iResultCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                getListener().onResult(31002, 10003, iResultCode);
            }
        }
    };

    /**
     * Signature confirmation outcome: approve reports 19009 and cancel reports 19008, both under
     * 31007.
     */
    private SignatureConfirmDialog.ConfirmListener securityListener = new SignatureConfirmDialog.ConfirmListener() {
        @Override
        public void onApprove(int iResultCode) {
            getListener().onResult(31007, 19009, 0);
        }

        @Override
        public void onCancel(int iResultCode) {
            getListener().onResult(31007, 19008, 0);
        }
    };

    /**
     * Parses a raw secure payload from onPayload. Statuses 96 to 98 carry ASCII text that must
     * start with 00; 98 just reports 19102, while 96 and 97 store the serial and a length-prefixed
     * data block as hex, then report 19100 or 19101. Status -128 carries a binary record: first
     * byte 51 with result 1 or -20 is split into fixed fields, first byte 50 reports 19103 or
     * 19104 by its second byte, and anything else is ignored. Malformed text or an unknown result
     * stops the dongle with type 5 and an alert.
     */
    private void procSecureEvent(int iStatus, Object payload) {
        // Field table for the record starting with byte 51: keys and widths pair by position, and
        // key 0 means skip. From offset 2 the fields cover bytes 2-13 (20008), 14-17 (20003),
        // 18-27 (20002), 28-37 (skipped) and 38-50 (20010), 51 bytes in all.
        int[] itemIndex = {20008, 20003, 20002, 0, 20010};
        int[] itemLength = {12, 4, 10, 10, 13};
        int index = 2;
        int current = 0;
        int secureType;

        if (iStatus != -128) {
            switch (iStatus) {
                case 96:
                case 97:
                case 98: {
                    byte[] bytes = (byte[]) payload;
                    String strData = new String(bytes);
                    Logger.logBytes("procSecureEvent() - " + iStatus, bytes);
                    if (strData.startsWith("00")) {
                        if (iStatus == 98) {
                            secureType = 19102;
                            break;
                        }
                        // Bytes 4 to 13 (ten bytes) are stored under 20002. The serial check in
                        // raiseSecureEvent compares against this same key.
                        if (bytes.length >= 14) {
                            deviceValues.put(20002, ByteUtils.bytesToString(bytes, 4, 10));
                        }

                        // Payload length is given as four ASCII digits at offset 14, data follows at 18
                        int pos = 18;
                        int dataLength = -1;
                        if (strData.length() >= pos) {
                            try {
                                dataLength = Integer.parseInt(strData.substring(14, 18));
                            } catch (NumberFormatException e) {
                                Logger.logError(e);
                            }
                        }
                        // For example a 25-byte reply whose offsets 14-17 read 0007 gives
                        // dataLength 7, which fits in 25 - 18, so bytes 18-24 are copied; 0008
                        // would exceed that and abort. Unparsable digits leave -1 and also abort.
                        if (dataLength < 0 || dataLength > bytes.length - pos) {
                            stopDongleComm(5);
                            showAlert(1, "\ub3d9\uae00 \uc624\ub958!", "\uc8c4\uc1a1\ud569\ub2c8\ub2e4. \ub3d9\uae00 \ucc98\ub9ac \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc774 \uba54\uc2dc\uc9c0\uac00 \ubc18\ubcf5\ub41c\ub2e4\uba74, \uad6c\uc785\ucc98\uc5d0 \ubb38\uc758\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
                            return;
                        }
                        byte[] dataBytes = new byte[dataLength];
                        while (current < dataLength) {
                            dataBytes[current] = bytes[pos];
                            current++;
                            pos++;
                        }
                        try {
                            // The block is stored as hex text under 20007 for the listener to
                            // fetch after the 19100 or 19101 report.
                            deviceValues.put(20007, ByteUtils.bytesToHex(dataBytes));
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                        if (iStatus == 96) {
                            secureType = 19100;
                            break;
                        }
                        if (iStatus == 97) {
                            secureType = 19101;
                            break;
                        }
                        return;
                    }
                    stopDongleComm(5);
                    showAlert(1, "\ub3d9\uae00 \uc624\ub958!", "\uc8c4\uc1a1\ud569\ub2c8\ub2e4. \ub3d9\uae00 \ucc98\ub9ac \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc774 \uba54\uc2dc\uc9c0\uac00 \ubc18\ubcf5\ub41c\ub2e4\uba74, \uad6c\uc785\ucc98\uc5d0 \ubb38\uc758\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
                    return;
                }
                default:
                    return;
            }
        } else {
            byte[] bytes = (byte[]) payload;
            if (bytes[0] == 51) {
                byte result = bytes[1];
                if (result == 1 || result == -20) {
                    int length;
                    // Fields are taken while bytes remain; a short record truncates the field it
                    // reaches and stops. For example 30 bytes fill 20008, 20003 and 20002, then
                    // the skipped field gets 2 bytes and the loop ends at offset 30, leaving 20010
                    // unset.
                    for (; current < itemIndex.length && index < bytes.length; index += length, current++) {
                        if (itemLength[current] + index > bytes.length) {
                            length = bytes.length - index;
                        } else {
                            length = itemLength[current];
                        }
                        if (itemIndex[current] != 0) {
                            deviceValues.put(itemIndex[current], ByteUtils.bytesToString(bytes, index, length));
                        }
                    }
                    // -20 goes straight to raiseSecureEvent with isSignRequest true. That flag
                    // reaches sendArqcResultInternal as its card-insert argument.
                    if (result == -20) {
                        raiseSecureEvent(19105, true);
                        return;
                    }
                    // Result 1 goes through procSecureResult, so the card-insert argument reaching
                    // sendArqcResultInternal is false.
                    procSecureResult(19105);
                    return;
                }
                stopDongleComm(5);
                showAlert(1, "\ub3d9\uae00 \uc624\ub958!", "\uc8c4\uc1a1\ud569\ub2c8\ub2e4. \ub3d9\uae00 \ucc98\ub9ac \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc774 \uba54\uc2dc\uc9c0\uac00 \ubc18\ubcf5\ub41c\ub2e4\uba74, \uac00\uae4c\uc6b4 \uad6c\uc785\ucc98\uc5d0 \ubb38\uc758\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
                return;
            }
            if (bytes[0] != 50) {
                return;
            }
            // A second byte of 0 gives 19103 and any other value 19104.
            secureType = bytes[1] == 0 ? 19103 : 19104;
        }
        procSecureResult(secureType);
    }

    /**
     * Raises a secure event with the sign-request flag false.
     */
    private void procSecureResult(int secureType) {
        raiseSecureEvent(secureType, false);
    }

    /**
     * Central handler for secure results. Transaction type 102 ends the flow with 19001. The first
     * 19105 after a start checks the dongle serial against the stored one; a match may offer a
     * firmware upgrade once for types 15 and 18 and then starts the payment, while a mismatch or a
     * missing stored serial clears the pairing authorisation and stops. Every other result is
     * forwarded to the listener as 31007 with the secure type.
     */
    private void raiseSecureEvent(int secureType, boolean isSignRequest) {
        String data = null;
        int printerType = PrinterModelHelper.getPrinterType(getActivity());

        Logger.log("CALL:raiseSecureEvent() iSecureType = " + secureType);
        Logger.log("CALL:raiseSecureEvent() m_isOnDongleSerialCheck = " + isDongleSerialCheck);
        Logger.log("CALL:raiseSecureEvent() m_iTranType = " + transactionType);

        // 동글 펌웨어 버전 저장
        switch(printerType){
            // Types 13, 16 and 17 store the reported firmware text on every secure result, so
            // getDeviceInfo must return text for them here.
            case 16 :
            case 17 :
            case 13 :
                DongleAuthPrefs.saveAuthValue(getActivity(), "dongleFirmwareVersion", dongleControl.getDeviceInfo().trim());
                break;
            default :
                break;
        }

        if (transactionType == 102) {
            stopDongleInitTimer();
            stopDongleComm(5);
            getListener().onResult(31007, 19001, 0);

        } else if (secureType == 19105 && isDongleSerialCheck) {
            // The serial check runs once per start. startDongleComm and the upgrade dialog's
            // negative button set the flag again.
            stopDongleInitTimer();

            isDongleSerialCheck = false;
            data = DongleAuthPrefs.getAuthValue(getActivity(), "dongleSerial").trim();
            String currSerialNumV1 = getDeviceValue(20002).trim();
            if(true == PrinterModelHelper.isLegacyModel(this)){
                String tagName = dongleControl.getEmptyValue();
                if(0 < tagName.length()){
                    onPaymentStatus(tagName);
                }
            }

            // An empty stored serial never matches, so an unregistered dongle always takes the
            // other branch with the no-registration message.
            if (data.length() > 0 && data.equals(currSerialNumV1)) {
                boolean isChecking = (15 == printerType || 18 == printerType);

                if((true == isChecking) && (false == isPairingChecked)){
                    String deviceVersion = getDeviceValue(20010).trim();
                    isPairingChecked = true;
                    if(true == Logger.isValidFor(deviceVersion, printerType)){
                        showFirmwareUpgrade();
                        return;
                    }
                }

                sendArqcResultInternal(isSignRequest);
            } else {
                if (PaymentLinkParams.isEnabled()) {
                    // Under PaymentLinkParams the caller receives result value 500 with RESULT_OK
                    // before communication stops.
                    PaymentLinkParams.setResultVal(500);
                    DonglePaymentActivity.this.setResult(RESULT_OK);
                }
                TerminalSettings.setDonglePairAuth(getActivity(),false);

                String toastMessage = "";
                if (data.length() > 0) {
                    toastMessage = "현재 동글 정보와 기 인증된 동글 정보가 불 일치 합니다";
                } else {
                    toastMessage = "인증된 동글 정보가 없습니다";
                }
                stopDongleAndShowMessage(toastMessage);
            }
        } else {
            getListener().onResult(31007, secureType, 0);
        }
    }

    /**
     * For status 102 reports 19001 and closes dialogs. Otherwise it starts the payment, then
     * either handles the inserted card at once when isCardInsert is set and the status is 100 or
     * 101, or shows the wait dialog for the next card event.
     */
    private void sendArqcResultInternal(boolean isCardInsert) {
        if (dongleControl != null) {
            if (102 == dongleControl.getStatus()) {
                getListener().onResult(31007, 19001, 0);
                dismissAllDialogs();
            } else {
                Logger.log(logTag, "CARD INSERTED : " + isCardInsert);
                sendDonglePayment();
                if (isCardInsert && (dongleControl.getStatus() == 100 || dongleControl.getStatus() == 101)) {
                    procICCardInsert();
                } else {
                    showDongleWait();
                }
            }
        }
    }

    /**
     * The first read wins: later reads are ignored until resetTransactionState clears
     * isReadingSuccess. For example an NFC read stored as 19004/201 blocks the 19005 that a later
     * dongle result would report.
     */
    private void setReadResult(int iAction, int iResultCode) {
        if (!isReadingSuccess) {
            readType = iAction;
            readOption = iResultCode;
            isReadingSuccess = true;
            Logger.logActivity(getActivity());
            getListener().onResult(31007, iAction, iResultCode);
        }
    }

    /**
     * Runs only with option flag 2 and an inserted card, and clears isCardInserted afterwards. The
     * stop is skipped in fallback, while an ARQC result is being sent and while the transaction
     * runs. Otherwise an expired key stops with a renewal message, a cancelTransaction prompt is
     * closed and stop type 3 used, and any other removal stops with type 5 and an alert.
     */
    private void procCardRemoved() {
        if (Logger.hasFlag(transactionOption, 2)) {
            if (isCardInserted) {
                if ((!isFallback && !isArqcSending) && !isTransactionRunning) {
                    if (isKeyExpired) {
                        stopDongleComm(5);
                        stopDongleAndShowMessage("암호키를 갱신하겠습니다. 동글 통신을 종료합니다...");
                    } else if(isCommStopped){
                        // Only a kept 17009 dialog is closed here; the remove-card prompt from
                        // cancelTransaction carries that code.
                        if(dialog.getResultCode() == 17009){
                            dialog.dismiss();
                            dialog = null;
                        }
                        stopDongleComm(3);
                    } else {
                        stopDongleComm(5);
                        showAlert(1, "거래 오류!", "카드가 제거 되었습니다. 처음부터 다시 시도해 주세요.");
                    }
                }

                isCardInserted = false;
            }
        }
    }

    /**
     * Clears the per-transaction state at each start; isFallback, isCardInserted, isPayonDisabled
     * and isNfcStarted keep their values across this reset.
     */
    private void resetTransactionState() {
        if (null != deviceValues) {
            deviceValues.clear();
        } else {
            deviceValues = new SparseArray<String>();
        }
        isIcReceivedArqc = false;
        isResultSent = false;
        readType = 0;
        isReadingSuccess = false;
        isDongleSerialCheck = false;
        isArqcSending = false;
    }

    /**
     * Handles a dongle processing error code. -19 sets link result 500 under PaymentLinkParams,
     * marks the key expired in DongleAuthPrefs and stops with a message. -14 only stops with type
     * 3. -29 and -12 show an unusable-card alert and any other code a general card error; both
     * then block NFC and stop with type 5.
     */
    private void procDongleError(int iCredential) {
        switch (iCredential) {
            case -19:
                if (PaymentLinkParams.isEnabled()) {
                    PaymentLinkParams.setResultVal(500);
                    setResult(RESULT_OK);
                }
                stopDongleComm(5);
                DongleAuthPrefs.setKeyExpired(getActivity(), true);
                dismissAllDialogs();
                stopDongleAndShowMessage("\ub3d9\uae00\uc5d0 \uc554\ud638\ud0a4\uac00 \uc5c6\uc5b4, \uac31\uc2e0\uc744 \uc9c4\ud589\ud569\ub2c8\ub2e4. \ub3d9\uae00\uacfc\uc758 \ud1b5\uc2e0\uc744 \uc885\ub8cc \uc911 \uc785\ub2c8\ub2e4...");
                return;
            case -14:
                stopDongleComm(3);
                return;
            case -29:
            case -12:
                showAlert(1, "카드 처리 오류!", "사용 할 수 없는 카드 입니다. 다른 카드로 다시 시도해 주세요.");
                isPayonDisabled = true;
                break;
            default:
                isPayonDisabled = true;
                showAlert(1, "카드 처리 오류!", "카드 처리 중 오류가 발생되었습니다. 거래를 다시 시도해 주세요.");
                break;
        }

        stopDongleComm(5);
    }

    /**
     * Maps onFailure statuses: -64 card removed, -63 card inserted, 1 cancels the read timer and
     * reports 19013, 2 shows a mode-4 card dialog with a hint and starts the payment for types 16
     * and 17, 3 switches to fallback and shows the wait dialog, 5 lists the card applications, 6
     * shows a mode-2 card dialog with a hint. Other statuses are ignored.
     */
    private void procDongleCommand(int iStatus) {
        switch (iStatus) {
            case -64:
                procCardRemoved();
                break;
            case -63:
                procICCardInsert();
                break;
            case 1:
                stopReadTimer();
                getListener().onResult(31007, 19013, 0);
                break;
            case 2: {
                showSimpleProgress(4, "IC \ub85c \uac70\ub798\ud574 \uc8fc\uc138\uc694. ");
                int printerType = PrinterModelHelper.getPrinterType(getActivity());
                if (printerType == 16 || printerType == 17) {
                    sendDonglePayment();
                }
                break;
            }
            case 3:
                isFallback = true;
                stopReadTimer();
                showDongleWait();
                break;
            case 5: {
                ArrayList<String> list = new ArrayList<>();
                String[] applications = dongleControl.getTagNames();
                // Each application name is labelled: CASH IC, compared trimmed and upper-cased,
                // gets its own label and the others a shared prefix. The list keeps getTagNames
                // order, so the selected index maps back to the dongle's order.
                for (String application : applications) {
                    list.add(application.trim().toUpperCase().equals("CASH IC") ? "\ud604\uae08 - \ud604\uae08 IC"
                            : "\uc2e0\uc6a9 - " + application);
                }
                showAccountSelector(17008, list);
                break;
            }
            case 6:
                showSimpleProgress(2, "\uce74\ub4dc\ub97c \ub2e4\uc2dc \uc77d\ud600\uc8fc\uc138\uc694.");
                break;
            default:
                break;
        }
    }

    /**
     * Only display code 6 is handled: the message is stored under 20011 and reported as 19015,
     * closing any dialog except the signature pad first.
     */
    private void procDisplayMessage(int iDisplay, String strMessage) {
        if (iDisplay == 6) {
            if (dialog != null && !(dialog instanceof SignaturePadDialog)) {
                dismissAllDialogs();
            }
            deviceValues.put(20011, strMessage);
            getListener().onResult(31007, 19015, 0);
        }
    }

    public void setTransactionRunningFlag(boolean flag) {
        isTransactionRunning = flag;
    }

    /**
     * Callbacks from the dongle control. Payloads go to procSecureEvent, failure codes to
     * procDongleCommand and processing errors to procDongleError, while onData switches on the
     * printer type because each model reports different status numbers.
     */
    private DongleConnection.DongleCallback dongleListener =  new DongleConnection.DongleCallback() {
        @Override
        public void onConnected() {
            int printerType = PrinterModelHelper.getPrinterType(getActivity());
            Logger.log("OnICDongleEvents() - OnDongleConnected");
            // A connect during a running transaction is ignored.
            if (isTransactionRunning) {
                Logger.log("OnICDongleEvents() - OnDongleConnected ** Now transaction. exit.");
                return;
            }

            Logger.log("OnICDongleEvents() : m_isStartDongle - " + isDongleStarted);
            Logger.log("OnICDongleEvents() : m_iConnType - " + connType);
            // Type 15 is sent sendAbort on each connect before the rest of the handling.
            if(printerType == 15 && null != dongleControl) {
                Logger.log("OnICDongleEvents() : CHAGE PAYMENT MODE!! ");
                dongleControl.sendAbort();
            }

            if (isDongleStarted) {
                // After startDongleByType a connect is reported as 19000; a payment start waits
                // for the init answer instead.
                if (connType != 20001) {
                    getListener().onResult(31007, 19000, 0);
                } else {
                    waitDongleInit();
                }
            }
        }

        @Override
        public void onPayload(int iRawStatus, Object payload) {
            Logger.log("OnICDongleEvents() - OnDongleSecureEvent(" + iRawStatus + ", " + payload + ")");
            DonglePaymentActivity.this.procSecureEvent(iRawStatus, payload);
        }

        @Override
        public void onData(int iStatus, Object data) {
            Logger.log("OnICDongleEvents() - OnDongleOtherEvent(" + iStatus + ", " + data + ")");
            int printerType = PrinterModelHelper.getPrinterType(getActivity());
            switch (printerType) {
                // Type 13 events: 200 card inserted, 201 card removed, 202 progress text appended
                // to the waiting message, 203 connected, 204 and 206 disconnected, and 205 waits
                // for init again while not connected.
                case 13:
                    if(null == dongleControl){
                        return;
                    }
                    switch (iStatus) {
                        case 200:
                            procICCardInsert();
                            break;
                        case 201:
                            procCardRemoved();
                            break;
                        case 202:
                            if (!openSplash().buildNavBar()) {
                                if (openSplash().currentDialog instanceof ProgressDialog) {
                                    ProgressDialog progressDialog = (ProgressDialog) currentDialog;
                                    progressDialog.setMessage("동글을 휴대폰에 연결하시고 전원을 켜 주세요..." + (String) data);
                                    return;
                                }
                                if (openSplash().dialog instanceof CardIconDialog) {
                                    CardIconDialog cardDialog = (CardIconDialog) dialog;
                                    cardDialog.setMessage("동글을 휴대폰에 연결하시고 전원을 켜 주세요..." + (String) data);
                                }
                            }
                            break;
                        case 203:
                            if (connType != 20001) {
                                getListener().onResult(31007, 19000, 0);
                            } else {
                                waitDongleInit();
                            }
                            break;
                        case 204:
                        case 206:
                            // A disconnect while the ARQC result is out reports a decline 101
                            // instead of stopping.
                            if (isArqcSending) {
                                getListener().onResult(31007, 19007, 101);
                                isResultSent = true;
                            } else {
                                stopDongleAndShowMessage("\uae30\uae30 \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uac70\ub798\ub97c \uc885\ub8cc\ud569\ub2c8\ub2e4.");
                            }
                            break;
                        case 205:
                            if (dongleControl != null && !dongleControl.isDongleConnected()) {
                                waitDongleInit();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Types 15 and 18: 3000 hands raw data to secureData and reports 19014, 3001 shows
                // a kept confirm alert, and 3002 reports the send progress from
                // BluetoothConnection as 19016.
                case 15:
                case 18:
                    if(null == dongleControl){
                        return;
                    }
                    switch (iStatus) {
                        case 3000:
                            secureData = (byte[]) data;
                            getListener().onResult(31007, 19014, 0);
                            break;
                        case 3001:
                            showConfirmAlert(2, "\ub4f1\ub85d\ub41c \ub3d9\uae00\uc5c6\uc74c!",
                                    "\ub4f1\ub85d(\ud398\uc5b4\ub9c1\ub41c) \uae30\uae30\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.",
                                    "\uc885\ub8cc");
                            break;
                        case 3002:
                            getListener().onResult(31007, 19016, BluetoothConnection.getSendProgress());
                            break;
                        default:
                            break;
                    }
                    break;
                // Type 14 handles 200, 201, 205 and 206 as type 13 does; 207 to 210 stop with a
                // message, 300 registers the bond receiver and 301 stops with type 9.
                case 14:
                    if(null == dongleControl){
                        return;
                    }
                    switch (iStatus) {
                        case 200:
                            procICCardInsert();
                            break;
                        case 201:
                            procCardRemoved();
                            break;
                        case 205:
                            if (dongleControl != null && !dongleControl.isDongleConnected()) {
                                waitDongleInit();
                            }
                            break;
                        case 206:
                            if (isArqcSending) {
                                getListener().onResult(31007, 19007, 101);
                                isResultSent = true;
                            } else {
                                stopDongleAndShowMessage("\uae30\uae30 \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uac70\ub798\ub97c \uc885\ub8cc\ud569\ub2c8\ub2e4.");
                            }
                            break;
                        case 207:
                            stopDongleAndShowMessage("\uac70\ub798 \ucc98\ub9ac \ud0c0\uc784 \ubc1c\uc0dd! \ub2e4\uc2dc \uac70\ub798\ud574 \uc8fc\uc138\uc694");
                            break;
                        case 208:
                            stopDongleAndShowMessage("\uc218\uc2e0\ub41c \ub370\uc774\ud130 \uc624\ub958 \ubc1c\uc0dd! \ub2e4\uc2dc \uac70\ub798\ud574\uc8fc\uc138\uc694");
                            break;
                        case 209:
                            stopDongleAndShowMessage("\ub370\uc774\ud130 \uc804\uc1a1 \uc624\ub958! \ub2e4\uc2dc \uac70\ub798\ud574\uc8fc\uc138\uc694");
                            break;
                        case 210:
                            stopDongleAndShowMessage("\ucc98\ub9ac \uc911 \uc624\ub958 \ubc1c\uc0dd! \ub2e4\uc2dc \uac70\ub798\ud574\uc8fc\uc138\uc694");
                            break;
                        case 300:
                            registerReceiver(bondStateReceiver,
                                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                            isReceiverRegistered = true;
                            break;
                        case 301:
                            stopDongleComm(9);
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                case 17: {
                    // Types 16 and 17 deliver a Message whose arg2 carries the detail; it is cast
                    // before the null check, so data must be a Message for these types.
                    Message message = (Message) data;
                    if(null == dongleControl){
                        return;
                    }
                    switch (iStatus) {
                        case 5007:
                        case 5009:
                            break;
                        case 5028:
                            showConfirmAlert(2, "\ub4f1\ub85d\ub41c \ub3d9\uae00\uc5c6\uc74c!",
                                    "\ub4f1\ub85d(\ud398\uc5b4\ub9c1\ub41c) \uae30\uae30\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.",
                                    "\uc885\ub8cc");
                            break;
                        case 5001:
                        case 5014:
                            if (connType != 20001) {
                                getListener().onResult(31007, 19000, 0);
                            } else {
                                waitDongleInit();
                            }
                            break;
                        case 5002:
                        case 5015:
                            if (isArqcSending) {
                                getListener().onResult(31007, 19007, 101);
                                isResultSent = true;
                            } else {
                                stopDongleAndShowMessage("\uae30\uae30 \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uac70\ub798\ub97c \uc885\ub8cc\ud569\ub2c8\ub2e4.");
                            }
                            break;
                        // The failure message is chosen by arg2: -1, -2 or any other value.
                        case 5011: {
                            String errorMessage = new String();
                            if (message.arg2 == -1) {
                                errorMessage = "\uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc778\ud130\ub7fd\ud2b8\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
                            } else if (message.arg2 == -2) {
                                errorMessage = "\uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \ubaa8\ubc14\uc77c\uc785\ub2c8\ub2e4.";
                            } else {
                                errorMessage = "\uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \uc7ac \uc2dc\ub3c4 \ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
                            }
                            stopDongleAndShowMessage(errorMessage);
                            break;
                        }
                        // The waiting dialog shows arg2 as a percentage: the format with %d%s
                        // turns arg2 40 into (40%/100%).
                        case 5012:
                            if (!openSplash().buildNavBar()) {
                                if (openSplash().currentDialog instanceof ProgressDialog) {
                                    ProgressDialog progressDialog = (ProgressDialog) currentDialog;
                                    progressDialog.setMessage("\ub3d9\uae00\uc744 \uc790\ub3d9 \uc5f0\uacb0 \uc911\uc785\ub2c8\ub2e4.\n\ub3d9\uae00\uc744 \uc81c\uac70\ud558\uc9c0 \ub9c8\uc138\uc694.\n\ub3d9\uae00\uc774 \uc5f0\uacb0 \ub418\uc9c0 \uc54a\uc558\uc73c\uba74 \uc5f0\uacb0\ud574\uc8fc\uc138\uc694.."
                                            + String.format("\n(%d%s/100%s)", Integer.valueOf(message.arg2), "%", "%"));
                                    return;
                                }
                                if (openSplash().dialog instanceof CardIconDialog) {
                                    CardIconDialog cardDialog = (CardIconDialog) dialog;
                                    cardDialog.setMessage("\ub3d9\uae00\uc744 \uc790\ub3d9 \uc5f0\uacb0 \uc911\uc785\ub2c8\ub2e4.\n\ub3d9\uae00\uc744 \uc81c\uac70\ud558\uc9c0 \ub9c8\uc138\uc694.\n\ub3d9\uae00\uc774 \uc5f0\uacb0 \ub418\uc9c0 \uc54a\uc558\uc73c\uba74 \uc5f0\uacb0\ud574\uc8fc\uc138\uc694.."
                                            + String.format("\n(%d%s/100%s)", Integer.valueOf(message.arg2), "%", "%"));
                                }
                            }
                            break;
                        // By arg2: 1 shows a mode-4 card dialog, 2 switches to fallback as
                        // procDongleCommand status 3 does, and 4 handles an inserted card.
                        case 5013:
                            if (message.arg2 == 1) {
                                showProgressDialog(4, "\ub2e4\ub978 \uce74\ub4dc\ub85c \uacb0\uc81c \uc694\ub9dd.", cancelRunnable);
                            } else if (message.arg2 == 2) {
                                isFallback = true;
                                stopReadTimer();
                                showDongleWait();
                            } else if (message.arg2 == 4) {
                                procICCardInsert();
                            }
                            break;
                        case 5050:
                            showProgressDialog(4, "IC \uce74\ub4dc\ub97c \ub2e4\uc2dc \uc0bd\uc785\ud558\uc138\uc694.", cancelRunnable);
                            break;
                        // By arg2: 1 and 2 treat the card as inserted, 3 and 8 stop as an invalid
                        // transaction, 4 and 7 ask for a swipe, 5 reports a swipe read failure,
                        // and any other value an IC recognition failure.
                        case 5051:
                            switch (message.arg2) {
                                case 1:
                                case 2:
                                    procICCardInsert();
                                    break;
                                case 3:
                                case 8:
                                    stopDongleComm(5);
                                    showAlert(1, "\uc798\ubabb\ub41c \uac70\ub798 \uc785\ub2c8\ub2e4.!", "\ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
                                    break;
                                case 4:
                                case 7:
                                    showProgressDialog(2, "MS로 읽혀주세요.", cancelRunnable);
                                    break;
                                case 5:
                                    stopDongleComm(5);
                                    showAlert(1, "거래 오류!", "MSR \ub9ac\ub529 \uc2e4\ud328. \ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
                                    break;
                                default:
                                    stopDongleComm(5);
                                    showAlert(1, "거래 오류!", "IC \uc778\uc2dd \uc2e4\ud328. \ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
                                    break;
                            }
                            break;
                        // The listed negative arg2 values ask for a swipe, 1 is accepted with no
                        // action, and any other value stops with an IC failure alert.
                        case 5058:
                            switch (message.arg2) {
                                case -13:
                                case -12:
                                case -11:
                                case -10:
                                case -9:
                                case -8:
                                case -6:
                                case -5:
                                case -3:
                                case -1:
                                    showProgressDialog(2, "MS로 읽혀주세요.", cancelRunnable);
                                    break;
                                case 1:
                                    break;
                                default:
                                    stopDongleComm(5);
                                    showAlert(1, "거래 오류!", "IC \uc778\uc2dd \uc2e4\ud328. \ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
                                    break;
                            }
                            break;
                        // Only arg2 -2 is handled: communication stops with type 5 and a low-power
                        // alert.
                        case 5100:
                            if (message.arg2 == -2) {
                                stopDongleComm(5);
                                showAlert(1, "\ub9ac\ub354\uae30 Low Power!!", "\ub9ac\ub354\uae30\ub97c \ucda9\uc804 \ud6c4 \uac70\ub798\ub97c \uc2dc\ub3c4\ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // First dongle result of a transaction. The read timer is cancelled first. After
        // cancelTransaction only NFC is blocked. Otherwise the PAN is stored; 20 marks the card
        // inserted and reports 19005, and -128 reports 19003, or 19006 with the fallback code in
        // fallback. Any other code reports nothing but still sets isIcReceivedArqc, so later
        // results are ignored.
        @Override
        public void onCode(int iCredential) {
            Logger.log("OnICDongleEvents() - OnDongleEMV1stGENACResult(" + iCredential + ")");

            if (readTimer != null) {
                readTimer.cancel();
            }

            if (isCommStopped) {
                isPayonDisabled = true;
                return;
            }

            if (!isIcReceivedArqc) {
                isPayonDisabled = true;
                storePan();
                int iCode = 0;
                switch (iCredential) {
                    case 20:
                        isCardInserted = true;
                        setReadResult(19005, 0);
                        break;
                    case -128:
                        iCode = 19003;
                        if (isFallback) {
                            storeFallbackCode();
                            iCode = 19006;
                        }
                        setReadResult(iCode, 0);

                        break;
                }

                isIcReceivedArqc = true;
            }
        }

        // Second result from the dongle: clears isArqcSending and reports 19007 with 100 for
        // online approval or 101 otherwise, once per transaction.
        @Override
        public void onResult(boolean isOnline) {
            Logger.log("OnICDongleEvents() - OnDongleEMV2ndGENACResult (isApproval - " + isOnline + ")");

            isArqcSending = false;
            if (!isResultSent) {
                getListener().onResult(31007, 19007, (isOnline) ? 100 : 101);
                isResultSent = true;
            }
        }

        @Override
        public void onMessage(int iDisplay, String strMessage) {
            Logger.log("OnICDongleEvents() - OnDongleCVMCallBack(" + iDisplay + ")");
            procDisplayMessage(iDisplay, strMessage);
        }

        // Checks run in order: an NFC read already reported as 19004 ignores the disconnect unless
        // the stop type has flag 2, a running transaction ignores it, and a pending ARQC reports
        // 101. Before the first dongle result the 17007 power-off alert shows when flag 16 is set
        // without 8, otherwise dialogs close. Then flag 2 reports 19008, flag 8 drops the control
        // and repeats the last start before starting a new session, and flag 64 closes dialogs.
        @Override
        public void onDisconnected() {
            Logger.log("OnICDongleEvents() - OnDongleDisconnected : m_iCommStopType = " + commStopType);
            Logger.log("OnICDongleEvents() - OnDongleDisconnected : m_isICReceiveARQC = " + isIcReceivedArqc);

            if (isReadingSuccess && readType == 19004) {
                Logger.log("OnICDongleEvents() - OnDongleDisconnected ** Already card readed. (RF)");
                if (!Logger.hasFlag(commStopType, 2)) {
                    return;
                }
            }

            if (isTransactionRunning) {
                Logger.log("OnICDongleEvents() - OnDongleDisconnected ** Now transaction. exit.");
                return;
            }

            if (isArqcSending) {
                getListener().onResult(31007, 19007, 101);
                isResultSent = true;
                return;
            }

            if (!isIcReceivedArqc) {
                if(Logger.hasFlag(commStopType, 16)
                        && false == Logger.hasFlag(commStopType, 8)) {
                    showDeviceAlert(2, 17007, "동글 전원 꺼짐!",
                            "동글 연결이 해제되었습니다. 거래를 진행하시려면 동글을 연결하셔서 다시 시도해 주세요.");
                }else{
                    dismissAllDialogs();
                }
            }

            if (Logger.hasFlag(commStopType, 2)) {
                dismissAllDialogs();
                getListener().onResult(31007, 19008, 0);
            } else if (Logger.hasFlag(commStopType, 8)) {
                dismissAllDialogs();
                if(dongleControl != null) {
                    dongleControl.closeSession();
                }
                // dongleControl is nulled before the restart so the start method builds a fresh
                // control rather than reusing the closed one.
                dongleControl = null;

                switch (connType) {
                    case 20000:
                        startDongleByType(true);
                        break;
                    case 20001:
                        startDongleComm(transactionType, transactionOption, transactionAmount, true);
                        break;
                    default:
                        break;
                }

                if(dongleControl != null) {
                    dongleControl.startSession();
                }
            } else if (Logger.hasFlag(commStopType, 64)) {
                dismissAllDialogs();
            }
        }

        @Override
        public void onFailure(int iStatus) {
            Logger.log("OnICDongleEvents() - OnDongleCallBack(" + iStatus + ")");
            DonglePaymentActivity.this.procDongleCommand(iStatus);
        }

        @Override
        public void onProgress(int iError) {
            Logger.log("OnICDongleEvents() - OnDongleProcError(" + iError + ")");

            // Codes 0 and 1 are not treated as errors; any other code goes to procDongleError.
            if (iError != 0) {
                if (iError != 1) {
                    procDongleError(iError);
                }
            }

        }

        @Override
        public void onConnectFailed() {
            Logger.log("OnICDongleEvents() - OnDongleConnectFail");

            // Both branches show the 17000 retry alert and only the second button label differs;
            // dialogListener then keeps NFC going when it is usable.
            if (isNfcStarted && !isPayonDisabled && 102 != transactionType) {
                showDeviceAlert(2, 17000,"동글 연결 실패!",
                        "동글 연결에 실패하였습니다. 다시 시도할까요? (전원이 켜져있는지 다시 확인해 주세요!)", "재시도", "페이온 사용");
            } else {
                showDeviceAlert(2, 17000,"동글 연결 실패!",
                        "동글 연결에 실패하였습니다. 다시 시도할까요? (전원이 켜져있는지 다시 확인해 주세요!)", "재시도", "거래 중단");
            }
        }
    };

    public void setPayonForced(boolean isForced) {
        isPayonForced = isForced;
    }

    /**
     * Passes the flag to the control's setSticky; nothing happens before a control exists.
     */
    protected void setDongleMode(boolean isVanModel2) {
        if (dongleControl != null) {
            dongleControl.setSticky(isVanModel2);
        }
    }

    /**
     * Non-cancelable card dialog built with the extra flag; showDongleDialog uses it for blocking
     * waits.
     */
    protected void showBlockingProgress(int iOption, String side) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new CardIconDialog(this, iOption, true);
        if (side != null) {
            CardIconDialog cardDialog = (CardIconDialog) dialog;
            cardDialog.setHint(side);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends the host's issuer script, response code and auth code for the dongle's second
     * decision. With isSendARQCResult true and no card, a decline 101 is reported at once; with
     * false the result is marked sent, so the dongle's own onResult will not report again. No
     * control or a send already in progress stops here; otherwise the request is sent and
     * isArqcSending stays set until onResult.
     */
    protected void sendArqcResult(String strIssuerScript, String strRespCode, String strAuthCode, boolean isSendARQCResult) {
        if(PrinterModelHelper.getPrinterType(getActivity()) != 0) {

            Logger.log("sendARQCResult() m_isCardInserted = " + isCardInserted);
            Logger.log("sendARQCResult() m_isSendARQCResult = " + isArqcSending);
            if (true == isSendARQCResult) {
                if (!isCardInserted) {
                    getListener().onResult(31007, 19007, 101);
                    isResultSent = true;
                    return;
                }

                showProgress("카드를 인증 중 입니다. 카드를 뽑지 마시고 잠시 기다려 주세요...");
                if ((dongleControl == null || isArqcSending)) {
                    return;
                }
            } else {
                isResultSent = true;
                if (!isCardInserted || (dongleControl == null || isArqcSending)) {
                    return;
                }
            }

            dongleControl.sendTransactionRequest(strIssuerScript, strRespCode, strAuthCode, isSendARQCResult);
            isArqcSending = true;
        }
    }

    /**
     * Returns an EMV tag value from the dongle, never null: missing values become
     * Logger.emptyString(), and some empty tags get defaults.
     */
    protected String getEmvTagData(String tag) {
        String result;
        String tagCode = tag;

        // Tag 57 is requested from the dongle as D2, while the defaults below still test the tag
        // name the caller gave.
        if (tag.equals("57")) {
            tagCode = "D2";
        }

        if (dongleControl != null) {
            result = dongleControl.getValue(tagCode);
        } else {
            result = null;
        }

        if (result == null) {
            result = Logger.emptyString();
        }

        if (tag.equals("5F34") && result.length() <= 0) {
            result = "00";
        }

        if (tag.equals("9F53") && result.length() <= 0) {
            result = "0000";
        }

        if (tag.equals("9F41") && result.length() <= 0) {
            result = "0000";
        }

        if (tag.equals("9F1E") && result.length() <= 0) {
            result = storeInfo.catid;
        }

        // Tag 99 starting with A1 is cut to characters 2-17; for example A1 followed by 16 digits
        // and more returns just those 16 digits. The value must then be at least 18 characters
        // long.
        if (result.length() > 2) {
            if (tag.equals("99")) {
                if (result.substring(0, 2).equals("A1")) {
                    result = new String(result).substring(2, 18);
                }
            }
        }

        // CARD TYPE DEC falls back to 64 only for an NFC read, that is read type 19004 with option
        // 201 as set by eventHandler.
        if (tag.equals("CARD TYPE DEC") && result.length() <= 0) {
            if (getReadType() == 19004) {
                if (getReadOption() == 201) {
                    result = String.valueOf(64);
                }
            }
        }

        Logger.log("getEMVTagData(" + tag + ") Result length [" + result.length() + "]");

        return result;
    }

    /**
     * Only with PaymentLinkParams and the write-settings permission: saves the system brightness,
     * its mode and the window brightness, turns automatic mode off and sets system brightness 250
     * and a window brightness of 2.5. Errors are only logged.
     */
    private void saveAndSetBrightness(){
        if(PaymentLinkParams.isEnabled()) {
            if(!PermissionUtils.checkWriteSettingsPermission(this)){
                return;
            }

            try {
                autoBrightness = Settings.System.getInt(getContentResolver(), "screen_brightness");
                autoBrightnessMode = Settings.System.getInt(getContentResolver(), "screen_brightness_mode");

                WindowManager.LayoutParams params = getWindow().getAttributes();
                windowBrightness = params.screenBrightness;
                params.screenBrightness = 2.5F;
                getWindow().setAttributes(params);

                if(autoBrightnessMode >= 1){
                    Settings.System.putInt(getContentResolver(),"screen_brightness_mode", 0);
                }
                Settings.System.putInt(getContentResolver(),"screen_brightness",250);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Writes back the values saved by saveAndSetBrightness under the same two conditions; the mode
     * is written back whether or not it was changed.
     */
    private void restoreBrightness(){
        try {
            Logger.log("*********************** m_iAutoBrightValue = " + autoBrightnessMode);
            Logger.log("*********************** m_iAutoBrightnessValue = " + autoBrightness);
            Logger.log("*********************** m_fAutoWindowBrightness = " + windowBrightness);
            if(PaymentLinkParams.isEnabled()) {

                if(!PermissionUtils.checkWriteSettingsPermission(this)){
                    return;
                }

                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = windowBrightness;
                getWindow().setAttributes(params);

                Settings.System.putInt(getContentResolver(),"screen_brightness_mode",autoBrightnessMode);
                Settings.System.putInt(getContentResolver(),"screen_brightness",autoBrightness);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }

    }

    /**
     * Creates the NFC reader only when NFC use is on, so nfcReader stays null otherwise; the other
     * NFC calls are guarded by the same setting or by a null check.
     */
    private void initNfcReader(){
        if (true == (true == PaymentLinkParams.isEnabled() ? PaymentLinkParams.isNfcUsing() : TerminalSettings.isPayonUse(getActivity()))) {
            nfcReader = new NfcReader(eventHandler);
            nfcReader.Lib_setFilter(this);
        }
    }

    /**
     * Handles alert buttons from dialogListener, with 10002 for the confirm button and 10003 for
     * the other. 17014 confirm asks to enable Bluetooth under request 100 and 17015 confirm asks
     * for coarse location under request 200; both return and continue in the result callbacks, and
     * declining either clears isPermissionGranted. 17016 quit sets result 997 and finishes, while
     * retry sets the flag. Every other case, 17013 and 17017 included, repeats the last start.
     */
    public void findInputItemAt(int buttonIndex, int type) {
        if (type == 17014) {
            if(buttonIndex == 10002){
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
                return;
            }
            isPermissionGranted = false;
        } else if (type == 17015) {
            if(buttonIndex == 10002){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                return;
            }else{
                isPermissionGranted = false;
            }
        } else if(type == 17016){
            if(buttonIndex != 10002){
                PaymentLinkParams.setResultVal(997);
                DonglePaymentActivity.this.setResult(RESULT_OK);
                finish();
                return;
            }

            isPermissionGranted = true;
        }

        restartDongleComm();
    }

    /**
     * Marks communication as stopped and cancels the read timer. With a card inserted a kept
     * confirm asks for its removal, and procCardRemoved then stops with type 3; without a card
     * communication stops straight away.
     */
    public void cancelTransaction(String strMessage){
        isCommStopped = true;
        stopReadTimer();
        if(isCardInserted){
            showConfirmAlert(3, "카드 제거 요망!",strMessage,"카드를 이미 뺐습니다!!");
        }else{
            stopDongleAndShowMessage("통신을 종료하고 있습니다. 잠시 기다려 주세요...");
        }
    }

    /**
     * Non-cancelable card dialog with an optional hint; showDongleDialog uses it for non-blocking
     * waits and procDongleCommand for its prompts.
     */
    protected void showSimpleProgress(int iOption, String side) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new CardIconDialog(this, iOption);
        if (side != null) {
            CardIconDialog cardDialog = (CardIconDialog) dialog;
            cardDialog.setHint(side);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses the constructor taking the hint and mode together, unlike showProgressDialog; with an
     * action the back key runs cancelAction, otherwise the dialog cannot be cancelled.
     */
    protected void showCancelableProgress(int iOption, String side, Runnable action) {
        dismissAllDialogs();
        if (isFinishing()) {
            return;
        }

        dialog = new CardIconDialog(this, side, iOption);

        if (action != null) {
            cancelAction = action;
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                    if (keycode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP && cancelAction != null) {
                            cancelAction.run();
                        }
                    }
                    return false;
                }
            });
        } else {
            dialog.setCancelable(false);
        }

        dialog.show();
    }

    /**
     * Connects a dongle without a payment: connType 20000 makes the connect callbacks report
     * 19000. Only the card-payment flag is stored and the NFC reader is not started. Bluetooth
     * models without permission get the 17016 alert. Once a control exists it is given the
     * activity and CAT id, and storeInfo must be set when PaymentLinkParams is off.
     */
    protected void startDongleByType(boolean isCardPayment) {
        try {
            connType = 20000;
            resetTransactionState();
            isDongleStarted = true;
            isWaitingInit = false;
            this.isCardPayment = isCardPayment;
            int printerType = PrinterModelHelper.getPrinterType(this);
            if (!procParingFlow()) {
                Logger.log(logTag, "procParingFlowExt false !!");
                return;
            }

            if ((14 == printerType) || (15 == printerType) || (17 == printerType) || (18 == printerType)) {
                if (!isPermissionGranted) {
                    isDongleStarted = false;
                    showDeviceAlert(2, 17016, "장치연결 확인", "장비를 연결할 수 없는 환경입니다", "다시 시도", "종료");
                    return;
                }
            }

            // Unlike startDongleComm, an existing control is reused for every model. Model 14
            // re-runs init even when the control is reused.
            switch (printerType) {
                case 13:
                    if (dongleControl == null) {
                        dongleControl = new Smtm220DongleControl(getActivity(), dongleListener, true, false);
                    }
                    showMessage("동글을 휴대폰에 연결하시고 전원을 켜 주세요...", cancelRunnable);
                    break;
                case 14:
                    if (dongleControl == null) {
                        BleConnector extraDongle = new BleConnector(dongleListener);
                        extraDongle.setClientIds(deviceName, deviceAddress);
                        extraDongle.init(this, getActivity());
                        dongleControl = extraDongle;
                    } else {
                        BleConnector extraDongle = (BleConnector) dongleControl;
                        extraDongle.setClientIds(deviceName, deviceAddress);
                        extraDongle.init(this, getActivity());
                    }
                    showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                    break;
                case 15:
                    if (dongleControl == null) {
                        dongleControl = new Smtm230DongleControl(dongleListener, deviceName, deviceAddress);
                    }
                    showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                    break;
                case 16:
                    if (dongleControl == null) {
                        dongleControl = new Smtm240DongleControl(getActivity(), dongleListener, 0);
                    }
                    showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                    break;
                case 17:
                    showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                    if (dongleControl == null) {
                        if (null != deviceName && null != deviceAddress) {
                            dongleControl = new Smtm240DongleControl(getActivity(), dongleListener, 1, deviceName, deviceAddress);
                        } else {
                            dongleControl = new Smtm240DongleControl(getActivity(), dongleListener, 1, deviceName, deviceAddress);
                        }
                    }
                    break;
                case 18:
                    if (dongleControl == null) {
                        dongleControl = new SjDongleControl(dongleListener, deviceName, deviceAddress);
                    }
                    showMessage("동글을 연결하고 있습니다...", cancelRunnable);
                    break;
                default:
                    break;
            }
            if (printerType != 0) {
                dongleControl.setActivity(getActivity());
                if (!PaymentLinkParams.isEnabled()) {
                    dongleControl.setTerminalInfo("TermCATID", storeInfo.catid);
                } else {
                    dongleControl.setTerminalInfo("TermCATID", PaymentLinkParams.getCatId());
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Marks the init wait, updates the card dialog when NFC is active or the progress dialog
     * otherwise, and arms the model's init timeout; without a control the transaction stops with a
     * message.
     */
    private void waitDongleInit() {
        isWaitingInit = true;
        if (dongleControl != null) {
            if (isNfcStarted) {
                updateProgressText("동글 초기화 응답을 기다리고 있습니다...");
            } else {
                updateProgressMessage("동글 초기화 응답을 기다리고 있습니다...");
            }
            startDongleTimeout(PrinterModelHelper.getPrinterType(getActivity()));
        } else {
            stopDongleAndShowMessage("동글 이상으로 거래가 중단 되었습니다. 다시 시도해 주세요.");
        }
    }

    /**
     * Handles an inserted IC card. With option flag 2 and a connected control in status 100 or 101
     * it leaves fallback, marks the card and blocks NFC. If no dongle result has arrived yet, a
     * non-PG store without a no-signature notice reports 19013 at once; otherwise a 30 s read
     * timer shows the processing text. With only option flag 1 a swipe prompt is shown instead.
     */
    private void procICCardInsert() {
        Logger.log(" ** procICCardInsert() - m_isCardInserted = " + isCardInserted);
        Logger.log(" ** procICCardInsert() - m_isFallback = " + isFallback);
        if (Logger.hasFlag(transactionOption, 2)) {
            if (dongleControl.isDongleConnected()
                    && (dongleControl.getStatus() == 100 || dongleControl.getStatus() == 101)) {
                isFallback = false;
                isCardInserted = true;
                isPayonDisabled = true;

                if (!isIcReceivedArqc) {
                    boolean isRooPage = (storeInfo.serverType.compareTo("PG") == 0) ? true : false;
                    if (!isRooPage && getNoSignatureNotice() == null) {
                        stopReadTimer();
                        getListener().onResult(31007, 19013, 0);
                    } else {
                        startCardReadTimer(30000L);
                    }
                }
            }
        } else if (Logger.hasFlag(transactionOption, 1)) {
            showProgressDialog(2, "MS로 읽혀주세요.", cancelRunnable);
        }
    }

    /**
     * Arms the wait for the dongle's init answer per printer type, cancelling any earlier timer
     * first; raiseSecureEvent cancels it when the first secure result arrives.
     */
    public void startDongleTimeout(int printerType) {
        stopDongleInitTimer();

        if (13 == printerType) {
            dongleControl.sendResetRequest();
            // Type 13: a reset request plus a 10 s timer whose end asks the control to check the
            // init timeout itself.
            initTimer = new CountDownTimer(10000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    dongleControl.checkInitTimeout();
                }
            };
        } else if (14 == printerType) {
            dongleControl.sendResetRequest();

            // Type 14: a reset request, then after 5 s without an answer a stop with type 9.
            initTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    Logger.log(logTag, "[RESET] M220 BLE DONGLE INFO");
                    stopDongleComm(9);
                }
            };
        } else if(16 == printerType) {
            // Type 16 only sends the reset and arms no timer, so initTimer stays null after the
            // cancel above.
            dongleControl.sendResetRequest();
            return;
        }else{
            // Other types: a 10 s timer that sends a reset request on each 5 s tick and stops with
            // type 9 when it runs out.
            initTimer = new CountDownTimer(10000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    dongleControl.sendResetRequest();
                }

                @Override
                public void onFinish() {
                    stopDongleComm(9);
                }
            };
        }

        initTimer.start();
    }
}
