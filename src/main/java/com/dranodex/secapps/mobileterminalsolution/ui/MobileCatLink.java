/*
 * Runs one payment transaction for an outside caller and returns its outcome through setResult.
 * After a security check, startLinkCheck parses the launching intent through PaymentLinkParams and
 * checks its mandatory fields. It then fills the native data params and starts the transaction
 * screen that matches the transaction type, using request code 98765. A result value of 500 defers
 * finishing: a 3.5-second timer sets finishReserved and may start dongle pairing, and the next
 * onResume completes the result, in web mode by opening a return URL. The static instance and
 * startHandler let the security check's callback continue the flow on the current activity.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.StorePrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionCounter;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

public class MobileCatLink extends InputFormActivity {

    /**
     * Set in onCreate before super.onCreate, so startHandler can reach the newest activity.
     * openSplash simply returns it.
     */
    private static MobileCatLink instance;

    public static MobileCatLink openSplash() {
        return instance;
    }

    /**
     * Passed to checkSecurity in onCreate and onResume. Any message it receives runs
     * startLinkCheck on the current instance.
     */
    private static Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            openSplash().startLinkCheck();
        }
    };

    /**
     * Set only by keyWaitTimer. Once true, onResume finalizes the result and finishes.
     */
    private boolean finishReserved = false;
    /**
     * A one-shot wait whose interval equals its total, so onTick does no work. Its 3500 ms matches
     * the timer dialog shown for result 500.
     */
    private CountDownTimer keyWaitTimer = new CountDownTimer(3500, 3500) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The flag is set before the dongle checks. So even with printer type 0 or no main
            // store, the next onResume still finalizes.
            finishReserved = true;
            int dongleType = PrinterModelHelper.getPrinterType(getActivity());
            if (dongleType != 0) {
                StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
                StoreInfo storeInfo = dao.findMainStoreInfo();
                dao.close();
                if (storeInfo == null) return;

                Intent intent1 = new Intent(getApplicationContext(), SpFuncDonglePair.class);
                intent1.putExtra("storeInfo", storeInfo);
                intent1.putExtra("dongleType", dongleType);
                intent1.putExtra("extraWorkType", String.valueOf(2));
                MobileCatLink.this.startActivity(intent1);
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////
    // TR Param 구성
    /////////////////////////////////////////////////////////////////////////////////////////
    private void buildNavBar() {
        // Clears the native data params, then writes the terminal identity. The serial number
        // falls back to the link code when it is empty.
        CommNative.clearDataParam();

        String termCode = StorePrefs.getSerialNo(getActivity());
        if (termCode.length() == 0)
            termCode = Logger.getLinkCode(getActivity());
        CommNative.putDataParam(2000, termCode);
        CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
        CommNative.putDataParam(2002, getString(R.string.APP_PGM_VER));
        CommNative.putDataParam(2003, getString(R.string.SEC_AUTH_MODEL_NAME));
        CommNative.putDataParam(2004, getString(R.string.SEC_AUTH_MODEL_VER));

        PrinterModelHelper.applyPrinterParams(getActivity());
        // Only when saved RData is valid are the stored values also sent. Key 3005 gets "98765",
        // the same value as the request code in launchNextScreen.
        if (TransactionRData.isRDataValid(getActivity()) == true) {
            CommNative.putDataParam(3005, "98765");
            CommNative.putDataParam(3004, TransactionRData.getRDataSave(getActivity()));
            CommNative.putDataParam(3002, TransactionRData.getRDataAppDate(getActivity()));
            CommNative.putDataParam(3000, TransactionRData.getRDataAppNo(getActivity()));
            CommNative.putDataParam(3001, TransactionRData.getRDataBnsAppNo(getActivity()));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // 파라미터 검사 및 거래수행 단계
    /////////////////////////////////////////////////////////////////////////////////////////
    private void startLinkCheck() {
        addMessageItem(new MessageItem(2000, 3, "연동 거래가 진행되고 있습니다."));
        // The enabled state lives in PaymentLinkParams. A later startLinkCheck call from
        // startHandler therefore skips this block and only adds the message and version items, so
        // no second transaction is started.
        if (PaymentLinkParams.isEnabled() == false) {
            if (PaymentLinkParams.parseIntent(getActivity()) == true) {
                String missingKey = PaymentLinkParams.checkMandatory();
                // An empty string means every mandatory field is present. Otherwise it is the
                // missing key's name, which starts the error text.
                if (missingKey.length() == 0) {
                    String linkMode = PaymentLinkParams.getMode();
                    addInputItem(new InputItem(1000, "연결모드", linkMode.toUpperCase(), 17, 3, 0, 1));
                    // 거래를 수행한다.
                    resetLinkState();
                } else {
                    // Both failure paths set result 1000 before the timed dialog closes the
                    // screen.
                    setResult(1000);
                    missingKey = missingKey + " 파라미터 값이 미존재하여, 연결이 허용되지 않습니다.";
                    showTimedDialogAndExit(missingKey);
                }
            } else {
                setResult(1000);
                String message = "파라미터 분석 도중 오류 발생! 연결이 허용되지 않습니다.";
                showTimedDialogAndExit(message);
            }
        }
        addInputItem(new InputItem(1001, "APP 버전", getString(R.string.APP_PGM_VER), 17, 3, 0, 1));
    }

    private void resetLinkState() {
        // Enabled first, so repeated startLinkCheck calls skip the link setup. buildNavBar clears
        // the data params again, so only what it writes remains.
        PaymentLinkParams.enable();
        CommNative.clearDataParam();
        CommNative.clearTranParam();
        buildNavBar();
        launchNextScreen();
    }

    private void launchNextScreen() {
        Intent intent = null;
        String mTranType = "";

        mTranType = PaymentLinkParams.getTranType();
        // Applied only when the number is non-empty and numeric. For example, "12" sets the
        // counter to 12, while "" or "A1" leaves it unchanged.
        if (PaymentLinkParams.getTranNo().length() > 0 && Logger.isNumeric(PaymentLinkParams.getTranNo()) == true) {
            TransactionCounter.setTrCount(getActivity(), Integer.parseInt(PaymentLinkParams.getTranNo()));
        }
        if (mTranType.equals("card") == true) {
            intent = new Intent(getActivity(), Credit.class);
        } else if (mTranType.equals("cash") == true) {
            intent = new Intent(getActivity(), Cash.class);
        } else if (mTranType.equals("card_cancel") == true || mTranType.equals("cash_cancel") == true) {
            intent = new Intent(getActivity(), Cancel.class);
            intent.putExtra("cancelType", "selectCancel");
            if (mTranType.equals("card_cancel") == true) {
                intent.putExtra("cancelTranType", "creditTranCancel");
            } else if (mTranType.equals("cash_cancel") == true) {
                intent.putExtra("cancelTranType", "cashTranCancel");
            }
        } else if (mTranType.equals("store_verify") == true) {
            intent = new Intent(getActivity(), SpFuncMchInfoDown.class);
        }

        // An unrecognised transaction type leaves the intent null. Nothing starts, and the
        // activity stays on this form.
        if (intent != null)
            startActivityForResult(intent, 98765);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // 거래 결과 처리 및 웹 리턴
    /////////////////////////////////////////////////////////////////////////////////////////
    private void finishWithResult() {
        // Does nothing unless a link is active. In web mode, the return URL is opened through a
        // VIEW intent before the result is set. The reset always runs, so the link ends disabled.
        if (PaymentLinkParams.isEnabled() == true) {
            if (PaymentLinkParams.getMode().equals("web") == true) {
                String buffer = PaymentLinkParams.buildReturnUrl();
                Intent intent = new Intent("android.intent.action.VIEW")
                        .setData(Uri.parse(buffer));
                startActivity(intent);
            }
            setResult(PaymentLinkParams.getResultVal(), PaymentLinkParams.buildSummaryIntent());
        }
        PaymentLinkParams.reset();
    }

    ////////////////////////////////////////////////////////////
    // 거래 결과 수신
    ////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("** MobileCatLink.class ## onActivityResult()");
        Logger.log("** MobileCatLink.class ## requestCode = " + requestCode);
        Logger.log("** MobileCatLink.class ## resultCode = " + resultCode);
        if (requestCode == 98765) {
            // Other result codes, or a link that is no longer enabled, leave the activity open.
            if (resultCode == RESULT_OK && PaymentLinkParams.isEnabled() == true) {
                // A value of 500 hands finishing over to keyWaitTimer and onResume, so no result
                // is set here.
                if (PaymentLinkParams.getResultVal() == 500) {
                    showTimerDialog("암호키 갱신이 필요합니다. 키 갱신을 준비 중 입니다...", 3500);
                    keyWaitTimer.start();
                    return;
                }
                setResult(PaymentLinkParams.getResultVal(), PaymentLinkParams.buildSummaryIntent());
                PaymentLinkParams.reset();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // 액티비티 메소드 
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags and instance are set before super.onCreate, so they are already in place
        // while the base class's onCreate runs.
        setSessionManaged(false);
        setCustomBack(true);
        setHideBackButton(true);
        Logger.initialize(getActivity());
        instance = this;
        super.onCreate(savedInstanceState);
        setTitle("연동 거래 모드");
        // startLinkCheck runs right away only when checkSecurity returns true.
        if (true == super.checkSecurity(startHandler))
            startLinkCheck();
    }

    @Override
    public void onResume() {
        Logger.log("** MobileCatLink.class ## onResume()");
        Logger.log("** MobileCatLink.class ## misFinishReserved = " + finishReserved);

        super.onResume();

        // Outside the DEBUG mode string, security is checked again on every resume.
        if (getString(R.string.MODE).equals("DEBUG") == false)
            super.checkSecurity(startHandler);

        if (finishReserved == true) {
            finishWithResult();
            finish();
        }
    }
}
