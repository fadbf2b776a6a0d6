/*
 * Runs the QR payment screen. On creation it writes store and device identifiers into CommNative.
 * It then either asks the user to pick approve, cancel or cancel-last, or skips that choice when a
 * cancel id is passed, and registers a listener for numbered result events. Each event id from
 * 40000 to 40004 runs one request builder. A builder writes amount, tax, date and link fields into
 * CommNative, increments the stored transaction counter and hands off to an InquiryController.
 * Every success callback goes through handleTranResponse, which branches on the response code. A
 * "WF"/"WC" reply during approval starts a WeChat confirmation loop that sends the request again.
 * The methods share state through payMode (inherited), authCode, rejected and the signature-pad
 * name and phone fields.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.PaymentActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignaturePadDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.InquiryController;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;
import java.util.Map;

public class EmvQrControl extends PaymentActivity {
    /*  QR 결제 진행 화면  */

    private Map<String, String> tranParams = null;
    private Map<String, String> respParams = null;
    /**
     * Approval code read from parameter 23034 when a WeChat wait is reported. It is sent back in
     * 22066 when the user confirms, or in 23017 when the user declines.
     */
    private String authCode;
    private long  timeoutMillis    = 0;
    private byte txType     = 0;
    private byte txStatus   = 0;
    private int  amountIndex = 0;
    private int retryCount = 0;
    private boolean signed  = false;
    private String[] pinParams = null;
    private byte[] sessionKey = null;
    protected String terminalId = null;
    protected String merchantNo = null;
    private static String TAG = "EmvQrControl";
    /**
     * List value for the back entry of the choice dialog. Selecting it calls waitDongleInit
     * instead of restoreBrightness.
     */
    private static final int GO_BACK = 3;
    /**
     * Set when the signature pad reports onSigned, so that the next procCardRemoved call skips the
     * pad and sends the request.
     */
    private boolean singleWindowDone=false;

    private boolean qrSent            = false;
    private boolean authPending       = false;
    private boolean commBusy          = false;
    private boolean printing          = false;
    private boolean cancelRequested   = false;
    private boolean reversalNeeded    = false;
    private boolean tranStarted       = false;
    private boolean tranAllowed       = true;
    private boolean checking          = false;
    private String cardNoMasked       = null;
    /**
     * Name and phone captured by the signature pad. They are written to 21002 and 21007 only on
     * the signature path.
     */
    private String singleWindowName = null;
    private String singleWindowPhone= null;
    private String wechatCode = null;
    private boolean wechatDone = false;


    /**
     * Set when the customer declines the WeChat check. A later "00" response in approval mode is
     * then shown as a rejection and nothing is printed.
     */
    private boolean rejected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setSessionManaged(false);
        super.onCreate(savedInstanceState);
        this.setTitle("QR 거래");


        addMessageItem (new InputFormActivity.MessageItem(51010, 4, "카카오/BC/은련QR/앱카드/알리/위챗 가능"));
        String cancel_id = getIntent().getStringExtra("justCancel") ;

        //QR 취소시 결제 방법 선택 스킵하고 바로 QR 결제 인식 가길
        if (null == cancel_id || cancel_id.equals("justCancel")) {
            showApprovalChoice();
        }
        else{
            // Any other value, such as "1", skips the menu and fixes payMode at 2, the same value
            // the menu's third entry produces. For "1" the check further down also calls
            // restoreBrightness.
            payMode=2;
        }
        // Despite its name, this call only registers the result listener that dispatches ids 40000
        // to 40004; no request is sent here.
        this.sendKakaoCancel();

        //  Terminal, storeInfo 이용 설정
        CommNative.putDataParam(1000, storeInfo.catid);
        // Store identifiers and keys, together with device strings from resources, are written
        // into CommNative data slots once for each creation of this screen.
        CommNative.putDataParam(1005, storeInfo.businessNo);
        CommNative.putDataParam(2001, this.getString(R.string.INITIAL_SN));  //  Serial No.
        CommNative.putDataParam(2002, this.getString(R.string.APP_PGM_VER));  //  App Ver.
        CommNative.putDataParam(2003, this.getString(R.string.SEC_AUTH_MODEL_NAME));  //  Model Name
        CommNative.putDataParam(2004, this.getString(R.string.SEC_AUTH_MODEL_VER));  //  Model Ver.
        CommNative.putDataParam(1002, storeInfo.masterkey);
        CommNative.putDataParam(1001, storeInfo.workkey);

        // QR 결제 바로 진행
        if(null != cancel_id){
            if(cancel_id.equals("1")){
                restoreBrightness();
            }

        }

    }

    /**************************************************************/
    //   QR 결제 항목을 선택 하자.
    private void showApprovalChoice() {
        // Labels and their payMode values are kept in parallel lists, so the index returned by the
        // dialog selects from both. The entries give 0 for approve, 1 for cancel, 2 for
        // cancel-last and GO_BACK for back.
        ArrayList<String> items  = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        items.add("1. QR 거래승인");
        values.add(String.valueOf(0));
        items.add("2. QR 거래취소");
        values.add(String.valueOf(1));
        items.add("3. QR 직전거래취소");
        values.add(String.valueOf(2));
        items.add("4. 돌아가기");
        values.add(String.valueOf(GO_BACK));

        ListDialog dialog = new ListDialog(this, items, new ListDialog.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position, int which) {
                // The chosen value is parsed back into payMode; for example, the third entry gives
                // 2.
                payMode = Integer.parseInt(values.get(which));
                // 돌아가기 선택시 처리
                if (payMode == GO_BACK) {
                    waitDongleInit();
                }
                else{
                    restoreBrightness();
                }
            }
        });
        dialog.setTitleText("거래 선택");
        // The dialog cannot be dismissed by back or an outside tap, so the user has to pick an
        // entry.
        dialog.setCancelable(false);
        dialog.show();
    }

    // 거래 데이터 정리 및 저장
    private void clearCachedData() {
        // Clears TransactionRData, then saves the transaction info and the signature record. This
        // runs only for an approval that returned "00".
        TransactionRData.clearRData(getActivity());
        TranPrefs.saveTranInfo(getActivity());
        SignRecords.saveSignRecord(getActivity(), storeInfo);

    }

    // 영수증 출력 또는 결과 표시
    private void startRemoteCheck() {
        checking = true;
        // Printing is skipped only when parameter 23042 is exactly "N"; an empty value still
        // prints.
        String optional = CommNative.getTranParamOrEmpty(23042);
        if (!optional.equals("N")) {
            ReceiptPrinter printer = new ReceiptPrinter(this, deviceName, deviceAddress,
                    new ReceiptPrinter.PrintCallback() {
                        @Override
                        public void onComplete() {
                            // procCardInserted(true) runs on both print outcomes. Only success
                            // goes on to waitDongleInit; an error leaves the screen on the alert.
                            procCardInserted(true);
                            waitDongleInit();
                        }

                        @Override
                        public void onError(int errCode) {
                            procCardInserted(true);
                            showAlert(2, "프린트 출력 오류!", "프린트 출력 도중 오류가 발생하였습니다. [전표 재인쇄] 메뉴를 통해 다시 시도해 주세요. " +
                                    "(오류 코드:" + errCode + ")");
                        }
                    }, storeInfo);

            // start printing
            printer.startPrint();
        }

        else {
            // With printing off, the alert title and message come from parameters 23040 and 23041
            // instead of a receipt.
            procCardInserted(true);
            showAlert(2, CommNative.getTranParamOrEmpty(23040),Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
        }
    }

    // 거래 응답 수신 후 처리
    private void handleApproved() {
        checking = true;
        // Every InquiryController success callback in this class ends up here, and it always
        // passes update as true.
        handleTranResponse(true);
    }
    // 응답 코드에 따른 결과 처리
    private void handleTranResponse(boolean update) {
        // Only "00" counts as success. Any other code, including an empty one, clears
        // TransactionRData and shows the rejection alert below unless the WeChat case returns
        // first.
        String respCode=CommNative.getTranParamOrEmpty(23033);
        if(respCode.equals("00")){
            setTransactionRunningFlag(true);
            procCardInserted(false);
            // QR 거래승인의 경우
             if (payMode==0) {
                // In approval mode, a "00" reply to the follow-up request sent after a declined
                // WeChat check is reported as a rejection, and nothing is printed.
                if(rejected==true){
                    TransactionRData.clearRData(getActivity());
                    showAlert(1, "거래가 거절되었습니다.", Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
                    return;
                }
                if(true ==update) {
                    clearCachedData();
                }
            }
            // 거래 취소의 경우,
            else {
                // Cancel modes (any payMode other than 0) clear TransactionRData and save the
                // signature record, but skip TranPrefs.saveTranInfo.
                TransactionRData.clearRData(getActivity());
                SignRecords.saveSignRecord(getActivity(), storeInfo);
            }
            // 영수증 인쇄
            startRemoteCheck();
        }
        else {
            TransactionRData.clearRData(getActivity());
            // "XZ" runs the parent's key-expiry handling and, for linked payments, sets result
            // 500. The rejection alert below is still shown afterwards.
            if(respCode.equals("XZ")){
                super.onKeyExpired();
                if(PaymentLinkParams.isEnabled()){
                    PaymentLinkParams.setResultVal(500);
                }
            }
            else {
                String  trxCode=CommNative.getTranParamOrEmpty(23012);
                // WeChat wait: this applies in approval mode when the response is "WF" and the
                // transaction code is "WC". A non-empty 23034 value opens the confirmation dialog
                // instead of the alert; an empty value falls through to the alert.
                if(payMode==0&&respCode.equals("WF") && trxCode.equals("WC")){

                    authCode = CommNative.getTranParamOrEmpty(23034);

                    if (null != authCode && 0 < authCode.length()) {
                        // 위챗 고객 인증 대기
                        showWeChatConfirm();
                        return;
                    }
                }
            }


            showAlert(1, "거래가 거절되었습니다.", Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
        }
    }


    /**
     * Builds and sends the main request, first deciding whether a signature is needed. After the
     * signature pad returns, this method runs again.
     */
    public void procCardRemoved() {
        int requestCode[] = {0,0,0};
        // action becomes 1 when the no-CVM option is off or the total is strictly greater than the
        // limit. Linked payments compare against PaymentLinkParams.getElapsed, others against
        // TerminalSettings. Example: with the option on and a limit of 50000, a total of 60000
        // gives 1, while 50000 gives 0.
        int action=0;
        //  action 결정하자.
        if (true ==PaymentLinkParams.isEnabled())
            action = (false ==PaymentLinkParams.isNoCvmUsing() || super.getTotalAmount() > PaymentLinkParams.getElapsed(this.getActivity())) ? 1 : 0;
        else
            action = (false ==TerminalSettings.isNoCVMOption(this.getActivity()) || super.getTotalAmount() > TerminalSettings.getNoCVMAmount(this.getActivity())) ? 1 : 0;
        // On the first pass with action 1 this shows the signature pad and returns without sending
        // anything.
        if (1==action && false ==singleWindowDone) {
            if(null !=currentDialog){
                Class dialogClass= currentDialog.getClass();
                if(SignaturePadDialog.class ==dialogClass && true ==currentDialog.isShowing()){ // 다이얼로그 업데이트할 때 계속 새로운 다이얼로그 안 만들기위해
                    return;
                }
            }
            super.dismissAllDialogs();
            Logger.log("------ CALL SING WINDOW -----------");
            currentDialog = new SignaturePadDialog(this, Logger.formatAmount( getTotalAmount()) + " 원", new SignaturePadDialog.SignListener() {
                @Override
                public void onCancel(int reason) {
                    // Cancelling the pad returns to waitDongleInit without sending a request.
                    waitDongleInit();
                }

                @Override
                public void onSigned(int ret, String name, String phone) {
                    // After storing the name and phone, the second call skips the pad because
                    // singleWindowDone is now true.
                    singleWindowDone = true;
                    singleWindowName = name;
                    singleWindowPhone = phone;
                    procCardRemoved();
                }
            });
            currentDialog.show();
            return;
        }
        if(1==action){
            // 21006 carries the action value. Name and phone are written only when action is 1.
            CommNative.putIntTranParam (21006, 1);
            CommNative.putTranParam(21002, singleWindowName);
            CommNative.putTranParam(21007, singleWindowPhone);
        }
        else{
            CommNative.putIntTranParam (21006, 0);
        }
        // Unlike the other builders, this one sends the actual installment in 23002 instead of the
        // fixed "00".
        CommNative.putTranParam(23002, String.valueOf(super.getInstallment()));
        CommNative.putTranParam(23004, String.valueOf(super.getServiceCharge()));
        CommNative.putTranParam(23006,  String.valueOf(super.getTaxFreeAmount()));
        CommNative.putTranParam(23005,  String.valueOf(super.getTaxAmount()));
        CommNative.putTranParam(23011, DateUtil.format("yyMMdd") );
        CommNative.putTranParam(23003, String.valueOf(super.getTotalAmount()));
        // The link code is sent in 23047 with an "FRP" prefix, and only for linked payments whose
        // code is non-empty.
        if (true ==PaymentLinkParams.isEnabled() && 0 < Logger.getLinkCode(this.getActivity()).length()) {
            CommNative.putTranParam(23047, "FRP"+ Logger.getLinkCode(this.getActivity()));
        }
        CommNative.putTranParam(23057,"  ");

        // A serverType of "PG" sets 23065 to "1" and 23053 to 3. Any other type sets "0" and 0.
        if(storeInfo.serverType.compareTo("PG")==0) {
            CommNative.putTranParam(23065, "1");
            CommNative.putIntTranParam(23053, 3);
        }
        else {
            CommNative.putTranParam(23065,"0");
            CommNative.putIntTranParam(23053, 0);
        }
        setKeepScreenOn(true);
        tranStarted = false;
        // tx start ........................................

        requestCode[0]=0;
        // requestCode[0] becomes 60000 only when 20016 has at least 10 characters and begins with
        // "A000000333". Null or shorter values keep 0.
        String appName=CommNative.getTranParamOrEmpty(20016);
        if(null!=appName && 10<=appName.length() && appName.substring(0,10).equals("A000000333"))
            requestCode[0] = 60000;
        // The stored counter is incremented and the returned count is passed to connect.
        // storeInfo.tranCount itself is not advanced here.
        int nTranCnt = StoreInfoDao.incrementTranCountOf(getApplicationContext(),storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);
        // Success goes to handleApproved. Failure and cancel only log and return to
        // waitDongleInit. Each callback first clears the keep-screen-on flag.
        InquiryController controller = new InquiryController(this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                setKeepScreenOn(false);
                handleApproved();
            }

            @Override
            public void onFailure() {
                Logger.log("EMVQR - OnCommError!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

            @Override
            public void onCancel() {
                Logger.log("EMVQR - OnCommConnectionFailed!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

        }, requestCode);

        // 거래 요청 전송
        controller.connect(storeInfo.serverType, nTranCnt);
    }


    /**
     * Sends the same request fields and callbacks as procCardRemoved, without the signature
     * decision, the PG fields, the 23057 filler or the requestCode check. 21006 is fixed at 0 and
     * 23002 at "00".
     */
    public void procParingFlow() {
        int requestCode[] = {0,0,0};
        CommNative.putIntTranParam (21006, 0);
        CommNative.putTranParam(23002, "00");
        CommNative.putTranParam(23004, String.valueOf(super.getServiceCharge()));
        CommNative.putTranParam(23006,  String.valueOf(super.getTaxFreeAmount()));
        CommNative.putTranParam(23005,  String.valueOf(super.getTaxAmount()));
        CommNative.putTranParam(23011, DateUtil.format("yyMMdd") );
        CommNative.putTranParam(23003, String.valueOf(super.getTotalAmount()));
        if (true ==PaymentLinkParams.isEnabled() && 0 < Logger.getLinkCode(this.getActivity()).length()) {
            CommNative.putTranParam(23047, "FRP"+ Logger.getLinkCode(this.getActivity()));
        }
        setKeepScreenOn(true);
        tranStarted = false;
        // tx start ........................................
        int nTranCnt = StoreInfoDao.incrementTranCountOf(getApplicationContext(),storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);
        InquiryController controller = new InquiryController(this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                setKeepScreenOn(false);
                handleApproved();
            }

            @Override
            public void onFailure() {
                Logger.log("EMVQR - OnCommError!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

            @Override
            public void onCancel() {
                Logger.log("EMVQR - OnCommConnectionFailed!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

        }, requestCode);

        // 거래 요청 전송
        controller.connect(storeInfo.serverType, nTranCnt);
    }

    public void showDeviceSelectedDialog() {

        // Marks the flow as rejected, so the response to this follow-up request is shown as a
        // rejection even when it is "00".
        rejected = true;
        CommNative.setTranParam(67);

        // A 15-character 23011 value keeps the six characters at indexes 2 to 7. Null or any other
        // length falls back to today's yyMMdd.
        String date = CommNative.getTranParamOrEmpty (23011);
        if(null !=date && 15==date.length()){
            String parseValue =  date.substring(2,8);
            String tranInfoDate=parseValue;
            date=tranInfoDate;
        }
        else{
            date=DateUtil.format("yyMMdd");
        }

        // The stored authCode and that date go into 23017 and 23016. The request is then sent with
        // readiness false, which leaves 21006 as it is.
        CommNative.putTranParam (23017,authCode);
        CommNative.putTranParam (23016,date);
        sendTranRequest(false);
    }

    public void showWeChatConfirm() {
        // "Yes" sends 22065 as "2" with authCode in 22066 and sends the request again; "no" goes
        // to showDeviceSelectedDialog. Both replies return through handleTranResponse, so another
        // "WF"/"WC" reply shows this dialog again.
        new AlertDialog2(this, 3, "WeChat 고객 인증 대기", "인증 완료 여부를 확인하시겠습니까?", "예", "아니오",
                new AlertDialog2.OnButtonClickListener() {

            @Override
            public void onPositive(int dialogId) {
                CommNative.putTranParam(22065, "2");
                CommNative.putTranParam(22066, authCode);
                sendTranRequest(false);
            }

            @Override
            public void onNegative(int dialogId) {
                showDeviceSelectedDialog();
            }


        }).show();
    }
    /**********************************************************************************/
    public void sendKakaoCancel() {
        //register result callback
        this.setEventListener(new NavigableActivity.ResultListener() {

            @Override
            public void onResult(int requestId, int code, int action) {

                // Result ids map to builders: 40000 to procCardRemoved, 40001 to sendSimpleTran,
                // 40002 to getNoSignatureNotice, 40003 to procParingFlow and 40004 to
                // sendTranRequest(true). Exceptions are logged and not rethrown, and other ids are
                // ignored.
                switch(requestId){
                    case 40000:{
                        try {
                            procCardRemoved();
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                    break;
                    case 40001:{
                        try {

                            sendSimpleTran();
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                    break;
                    case 40002:{
                        try {
                            getNoSignatureNotice();
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                    break;
                    case 40003:{
                        try {
                            procParingFlow();
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                    break;
                    case 40004:{
                        try {
                            sendTranRequest(true);
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                    break;
                    default:break;
                }
            }
        });


    }

    /**
     * Writes the same fields and uses the same callbacks as procParingFlow; only the result id
     * that triggers it differs.
     */
    public void sendSimpleTran() {
        int requestCode[] = {0,0,0};
        CommNative.putIntTranParam (21006, 0);
        CommNative.putTranParam(23002, "00");
        CommNative.putTranParam(23004, String.valueOf(super.getServiceCharge()));
        CommNative.putTranParam(23006,  String.valueOf(super.getTaxFreeAmount()));
        CommNative.putTranParam(23005,  String.valueOf(super.getTaxAmount()));
        CommNative.putTranParam(23011, DateUtil.format("yyMMdd") );
        CommNative.putTranParam(23003, String.valueOf(super.getTotalAmount()));
        if (true ==PaymentLinkParams.isEnabled() && 0 < Logger.getLinkCode(this.getActivity()).length()) {
            CommNative.putTranParam(23047, "FRP"+ Logger.getLinkCode(this.getActivity()));
        }
        setKeepScreenOn(true);
        tranStarted = false;
        // tx start ........................................
        int nTranCnt = StoreInfoDao.incrementTranCountOf(getApplicationContext(),storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);
        InquiryController controller = new InquiryController(this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                setKeepScreenOn(false);
                handleApproved();
            }

            @Override
            public void onFailure() {
                Logger.log("EMVQR - OnCommError!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

            @Override
            public void onCancel() {
                Logger.log("EMVQR - OnCommConnectionFailed!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

        }, requestCode);

        // 거래 요청 전송
        controller.connect(storeInfo.serverType, nTranCnt);
    }


    /**
     * Same fields and callbacks as sendSimpleTran; it is reached from result id 40002.
     */
    public void getNoSignatureNotice(){
        int requestCode[] = {0,0,0};
        CommNative.putIntTranParam(21006, 0);
        CommNative.putTranParam(23002, "00");
        CommNative.putTranParam(23004, String.valueOf(super.getServiceCharge()));
        CommNative.putTranParam(23006, String.valueOf(super.getTaxFreeAmount()));
        CommNative.putTranParam(23005, String.valueOf(super.getTaxAmount()));
        CommNative.putTranParam(23011, DateUtil.format("yyMMdd"));
        CommNative.putTranParam(23003, String.valueOf(super.getTotalAmount()));

        if (true == PaymentLinkParams.isEnabled() && 0 < Logger.getLinkCode(this.getActivity()).length()) {
            CommNative.putTranParam(23047, "FRP" + Logger.getLinkCode(this.getActivity()));
        }
        setKeepScreenOn(true);
        tranStarted = false;
        // tx start ........................................
        int nTranCnt = StoreInfoDao.incrementTranCountOf(getApplicationContext(), storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);
        InquiryController controller = new InquiryController(this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                setKeepScreenOn(false);
                handleApproved();
            }

            @Override
            public void onFailure() {
                Logger.log("EMVQR - OnCommError!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

            @Override
            public void onCancel() {
                Logger.log("EMVQR - OnCommConnectionFailed!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

        }, requestCode);

        // 거래 요청 전송
        controller.connect(storeInfo.serverType, nTranCnt);
    }


    /**
     * readiness only controls whether 21006 is reset to 0. This is the only builder that also sets
     * storeInfo.tranCount to one past the returned count; for example, a returned 41 leaves "42".
     */
    public void sendTranRequest(boolean readiness) {
        int requestCode[] = {0, 0, 0};
        if(true ==readiness) {
            CommNative.putIntTranParam(21006, 0);
        }
        CommNative.putTranParam(23002, "00");
        CommNative.putTranParam(23004, String.valueOf(super.getServiceCharge()));
        CommNative.putTranParam(23006, String.valueOf(super.getTaxFreeAmount()));
        CommNative.putTranParam(23005, String.valueOf(super.getTaxAmount()));
        CommNative.putTranParam(23011, DateUtil.format("yyMMdd"));
        CommNative.putTranParam(23003, String.valueOf(super.getTotalAmount()));
        if (true == PaymentLinkParams.isEnabled() && 0 < Logger.getLinkCode(this.getActivity()).length()) {
            CommNative.putTranParam(23047, "FRP" + Logger.getLinkCode(this.getActivity()));
        }

        setKeepScreenOn(true);
        tranStarted = false;

        // tx start ........................................
        int nTranCnt = StoreInfoDao.incrementTranCountOf(getApplicationContext(), storeInfo.businessNo, storeInfo.catid, storeInfo.tranCount);

        // 다음 거래 ID 설정
        storeInfo.tranCount = Integer.toString(nTranCnt+1);
        InquiryController controller = new InquiryController(this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                setKeepScreenOn(false);
                handleApproved();
            }

            @Override
            public void onFailure() {
                Logger.log("EMVQR - OnCommError!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

            @Override
            public void onCancel() {
                Logger.log("EMVQR - OnCommConnectionFailed!");
                setKeepScreenOn(false);
                waitDongleInit();
            }

        }, requestCode);

        // 거래 요청 전송
        controller.connect(storeInfo.serverType, nTranCnt);
    }


}
