/*
 * Runs one inquiry connection through CommClient and turns each numeric result it reports into a
 * progress dialog, an alert or a direct success callback. The alerts carry codes 1000 to 1004,
 * which the shared button listener later turns into a PaymentLinkParams result value and an
 * onFailure or onCancel call. The single dialog field is the state shared by the listener and both
 * dialog helpers. The constructors only store what they are given, so nothing happens until
 * connect or connectWithRetry is called.
 */
package com.dranodex.secapps.terminal;

import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.dialog.BaseDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.ProgressDialog;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;

public class InquiryController {

    public interface TransactionCallback {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    private NavigableActivity activity = null;
    private CommClient connection = null;
    private TransactionCallback callback = null;
    /**
     * Holds at most one dialog that this controller opened. showProgress reuses it while it is a
     * ProgressDialog, and showAlert always replaces it.
     */
    private BaseDialog dialog = null;

    /**
     * Only index 0 is read here, as the socket timeout for the next connection. It stays 0 unless
     * the three-argument constructor supplies a positive first count.
     */
    public int[] retryCounts =  {0, 0, 0};

    public InquiryController(NavigableActivity activity, TransactionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public InquiryController(NavigableActivity activity, TransactionCallback callback, int[] counts) {
        this.activity = activity;
        this.callback = callback;
        // Example: counts {30, 5, 5} sets retryCounts[0] to 30. Counts {0, ...} or null leave it
        // at 0, so connectWithRetry never calls setTimeout.
        if (counts != null && counts[0] > 0) this.retryCounts[0] = counts[0];
    }

    public void connect(String ip, int port) {
        // Takes the non-retry path, so a mid-transfer error (5013) shows an alert with code 1001
        // instead of succeeding quietly.
        connectWithRetry(ip, port, false);
    }
    public void connectWithRetry(String ip, int port, boolean isRetry) {
        // Each call builds a fresh CommClient and drops any earlier one. The timeout and the
        // listener are both set before start() is called at the end of this method.
        this.connection = new CommClient(this.activity, ip, port);
        // retryCounts[0]를 통신 소켓 타임아웃으로 사용
        if (retryCounts[0] > 0) {
            this.connection.setTimeout(retryCounts[0]);
        }
        this.connection.setListener(new CommClient.ResultListener() {
            @Override
            public void onResult(int result, int socalRetryCount) {
                String msg = "";
                switch(result) {
                case 5000: // 네트워크 미연결
                    msg = "인터넷이 가능한 상태가 아닙니다. WIFI 또는 데이터 통신 상태를 확인해 주세요.";
                    showAlert("연결 오류!", msg, 1002);
                    break;
                case 5003: // 서버 접속 실패
                    msg = "서버 접속에 실패하였습니다.";
                    showAlert("접속 오류!", msg, 1002);
                    break;
                case 5013:  // 통신 도중 오류 발생
                    // When isRetry is set, a mid-transfer error shows no alert and goes straight
                    // to callback.onSuccess().
                    if(isRetry) {
                        activity.dismissCurrentDialog();
                        dismissDialog();
                        if (callback != null) callback.onSuccess();
                    } else {
                        msg = "통신 중 장애로 인해 거래가 취소되었습니다.";
                        showAlert("통신 도중 오류!", msg, 1001);
                    }
                    break;
                // These codes share alert code 1000 with 5006 to 5008. Pressing the button on any
                // of them sets result value 3 and calls onFailure.
                case 5009:
                case 5011:
                    msg = "통신 도중 오류가 발생 되었습니다. ("+result+")";
                    showAlert("통신 오류!", msg, 1000);
                    break;
                // Only updates or opens a progress dialog. This listener makes no callback for
                // 5010.
                case 5010: // 완료 신호 미수신
                    msg = "완료 신호 미 수신! 거래를 취소 합니다...";
                    showProgress(msg);
                    break;
                // The normal completion path. Both dialogs are closed first, and nothing further
                // happens when no callback was given.
                case 5012:
                    activity.dismissCurrentDialog();
                    dismissDialog();
                    if (callback != null) {
                        // Stored transaction info is cleared before callback.onSuccess(). When
                        // PaymentLinkParams is enabled, result 50004 is also set and reported
                        // before that call.
                        TranPrefs.clearTranInfo(activity);
                        if(PaymentLinkParams.isEnabled()){
                            activity.setResult(50004);
                            PaymentLinkParams.notifyResult(activity);
                        }
                        callback.onSuccess();
                    }
                    break;
                case 5031: // 사용자 거래 중단
                case 5032:
                    msg = "사용자가 거래를 중단하였습니다. ("+result+")";
                    showAlert("통신 오류!", msg, 1003);
                    break;
                case 5014: // 망취소 거래 실패
                    msg = "망취소 거래가 취소 실패되었습니다. ("+result+")";
                    showAlert("통신 오류!", msg, 1004);
                    break;
                case 5006:
                case 5007:
                case 5008:
                    msg = "통신 도중 오류가 발생 되었습니다. ("+result+")";
                    showAlert("통신 오류!", msg, 1000);
                    break;
                case 5001: // 서버 접속 중
                    if(socalRetryCount>1) msg = "누리페이 서버에 접속 중 입니다...(" + socalRetryCount + "회 시도)";
                    else msg = "누리페이 서버에 접속 중 입니다...";
                    showProgress(msg);
                    break;
                case 5002: // 데이터 송수신 중
                    if(socalRetryCount>1) msg = "서버 접속 완료, 데이터를 주고 받는 중 입니다... (" + socalRetryCount + "회 시도)";
                    else msg = "서버 접속 완료, 데이터를 주고 받는 중 입니다...";
                    showProgress(msg);
                    break;
                // Result codes not listed here are ignored and leave any open dialog as it is.
                default:
                    break;
                }
            }
        });
        // The loading indicator is shown only when a callback exists. It is closed later through
        // dismissCurrentDialog by whichever case runs first.
        if (this.callback != null) {
            this.activity.showLoading("조회 라인을 연결을 중 입니다...");
        }
        this.connection.start();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * If the open dialog is an alert rather than a progress dialog, the new message is dropped and
     * the alert stays. Example: 5001 followed by 5002 rewrites the text of one progress dialog.
     */
    private void showProgress(String msg) {
        if (dialog != null) {
            if (dialog instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(msg);
            }
        } else {
            activity.dismissCurrentDialog();
            dismissDialog();
            dialog = new ProgressDialog(activity, msg);
            dialog.show();
        }
    }

    /**
     * The code (1000 to 1004) is handed to the dialog through setResultCode. dialogListener
     * switches on these same values.
     */
    private void showAlert(String title, String msg, int code) {
        // Both the activity's dialog and this controller's own dialog are closed first, so the
        // alert is the only one left showing.
        activity.dismissCurrentDialog();
        dismissDialog();
        dialog = new AlertDialog2(activity, 2, title, msg, "확인", null, dialogListener);
        dialog.setResultCode(code);
        dialog.show();
    }

    /**
     * The alert is built with no negative button text, and onNegative does nothing.
     */
    private AlertDialog2.OnButtonClickListener dialogListener = new AlertDialog2.OnButtonClickListener() {
        @Override
        public void onPositive(int buttonCode) {
            if (callback != null) {
                // Each case sets the result value before calling back. Only 1002, raised for 5000
                // and 5003, goes to onCancel(). Other listed codes go to onFailure(), and unlisted codes do
                // nothing.
                switch (buttonCode) {
                // Worked case: a result of 5014 raises an alert with code 1004. Pressing its
                // button arrives here as 1004, which sets result value 6 and calls onFailure.
                case 1000:
                    PaymentLinkParams.setResultVal(3);
                    callback.onFailure();
                    break;
                case 1001:
                    PaymentLinkParams.setResultVal(2);
                    callback.onFailure();
                    break;
                case 1002:
                    PaymentLinkParams.setResultVal(4);
                    callback.onCancel();
                    break;
                case 1003:
                    PaymentLinkParams.setResultVal(5);
                    callback.onFailure();
                    break;
                case 1004:
                    PaymentLinkParams.setResultVal(6);
                    callback.onFailure();
                    break;
                }
            }
        }
        @Override
        public void onNegative(int buttonCode) {
        }
    };

}
