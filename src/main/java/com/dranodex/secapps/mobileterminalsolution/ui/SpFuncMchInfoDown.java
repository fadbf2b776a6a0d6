/*
 * Runs the merchant opening transaction. The user keys a ten-digit business number and picks an
 * opening method from a list, and the product number comes either from the phone or from a
 * connected dongle. The confirm key then sends a store inquiry (initNfcReader). An approved reply
 * fills a StoreInfo, stores the server addresses and keys, and starts a second request
 * (sendPaymentRequest). When that request is also approved, the store is saved, a receipt is
 * printed and, for dongle methods, the pairing screen may open. businessNumber, productNumber,
 * workType, sessionKey and pairingStoreInfo are fields shared across these asynchronous callbacks,
 * so each step reads what an earlier one wrote.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.dongle.BluetoothConnection;
import com.dranodex.secapps.mobileterminalsolution.DonglePaymentActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.BluetoothConnector;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignGuideDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.InquiryController;
import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.util.PermissionUtils;

import java.util.ArrayList;

public class SpFuncMchInfoDown extends DonglePaymentActivity {

    /**
     * Log tag used when a Bluetooth device reports its pairing address.
     */
    private String tag = SpFuncMchInfoDown.class.getSimpleName();

    /**
     * Raw digits typed on the keypad, at most ten, built one key at a time by setReadResult; the
     * display shows a formatted copy.
     */
    private String businessNumber = Logger.emptyString();
    private String sessionKey = Logger.emptyString();
    /**
     * Null until an opening method or dongle event supplies it; setReadResult checks it to choose
     * between reopening the method list and sending the inquiry.
     */
    private String productNumber = null;
    /**
     * Written by the Bluetooth onMessage callbacks and read when the user accepts confirm dialog
     * 1002.
     */
    private String pairedDeviceAddress = null;
    /**
     * Counts consecutive 31003 events with arg1 1002; any other value resets it.
     */
    private int tapCount = 0;
    /**
     * Index chosen in the method list: 0 is the phone number and 1 to 6 are the dongle models in
     * list order.
     */
    private int workType = 0;

    /**
     * Starts as the intent extra and is replaced by the StoreInfo built from an approved inquiry;
     * it is the object handed to the pairing screen.
     */
    private StoreInfo pairingStoreInfo = null;

    /**
     * 입력 항목 구성 및 이벤트 리스너 등록
     */

    private void loadDongleInfo() {
        // 기본 입력 값을 설정
        addInputItem(new InputItem(1001, "사업자번호", 17, 3));
        // Message item 5000 tells the user that the opening transaction needs a product number.
        addMessageItem(new MessageItem(5000, 3, "개시거래는 제품번호가 필요합니다."));

        // Focuses the business number field so that keypad events routed to setReadResult edit it.
        selectInputItem(1001);

        showKeypad();

        // When launched through a payment link that has no result yet (-1), result 5 is preset and
        // RESULT_OK is set before any transaction runs.
        if (PaymentLinkParams.isEnabled()) {
            if (PaymentLinkParams.getResultVal() == -1) {
                PaymentLinkParams.setResultVal(5);
            }
            setResult(Activity.RESULT_OK);
        }

        /**
         * Dongle Device event
         */
        setListener(new NavigableActivity.ResultListener() {
            // Routes screen events: 31002 dialog buttons, 31003 repeated presses, 31005 keypad
            // keys and 31007 dongle service events.
            public void onResult(final int reqCode, final int arg1, final int arg2) {
                try {
                    switch (reqCode) {
                    case 31002: // Confirm dialog event
                        // 1001 is the code of the rejection dialogs, so a declined inquiry closes
                        // the screen once the user confirms.
                        if (arg2 == 1001) {
                            finish();

                        } else if (arg2 == 1002) {
                            // 1002 is the code of the pairing confirmation dialog; accepting it
                            // connects to the address that the Bluetooth callback stored.
                            BluetoothConnection.connectByAddress(SpFuncMchInfoDown.this.pairedDeviceAddress);
                        }
                        break;
                    case 31003:
                        // Any other event resets the count, so only uninterrupted presses of 1002
                        // add up.
                        if (arg1 != 1002) {
                            tapCount = 0;

                        } else {
                            ++tapCount;
                            // Presses one to seven return early; on the eighth, tapCount is 8,
                            // MenuFunc opens and the count goes back to 0.
                            if (tapCount <= 7)
                                return;

                            // 8회 이상 누르면 기능 메뉴로 이동
                            startActivity( new Intent( getActivity(), MenuFunc.class ) );

                            tapCount = 0;
                        }
                        break;
                    case 31005:
                        setReadResult(arg1, arg2);

                        break;
                    case 31007:
                        onServiceEvent(arg1, arg2);
                        break;
                    default:
                        break;
                    }

                } catch (Exception ex) {
                    // A failure in any handler is only logged, and the screen stays open.
                    Logger.logException(ex);
                }
            }
        });
    }

    /**
     * Prints the receipt for storeInfo and decides where to go only after the print completes.
     */
    private void startDonglePairing(final StoreInfo storeInfo) {

        new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
            @Override
            public void onComplete() {
                // workType 0 (phone number) has no dongle, so after printing the screen only
                // closes.
                if( workType != 0) {
                    Intent intent = new Intent( getActivity(), SpFuncDonglePair.class );
                    // Sends pairingStoreInfo, not the parameter; the two are the same object when
                    // reached through initNfcReader.
                    intent.putExtra("storeInfo", pairingStoreInfo);
                    // Method 1 always opens pairing with extra work type "3"; the other dongle
                    // methods open it only when the worker-auth pairing option is off.
                    if( workType == 1 ) {
                        intent.putExtra("extraWorkType", String.valueOf(3));
                        startActivity( intent );

                    } else if( ! TerminalSettings.isDonglePairAuth(getActivity()) ) {// 작업자 인증 옵션이 아닌 경우 바로 페어링 화면으로 이동
                        startActivity( intent );
                    }
                }

                // Runs after every completed print, including right after the pairing screen is
                // started.
                finish();
            }

            @Override
            public void onError(int errorCode) {
                // A print error leaves the screen open and shows dialog code 1000, which the event
                // listener does not handle.
                showDialogWithCode(2, 1000, "프린트 출력 오류!", "프린트 출력 도중 오류가 발생하였습니다. [전표 재인쇄] 메뉴를 통해 다시 시도해 주세요. (오류 코드:" + errorCode + ")");
            }
        }, storeInfo).startPrint();
    }

    /**
     * Second request (transaction 148), built from the catid of the approved inquiry and from
     * productNumber; the StoreInfo is passed in so the success callback can save and print it.
     */
    private void sendPaymentRequest(final StoreInfo storeInfo) {
        CommNative.initTranParam(148);
        CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
        CommNative.putDataParam(1000, storeInfo.catid);
        CommNative.putTranParam(23029, "03");
        CommNative.putTranParam(23030, productNumber);
        CommNative.putTranParam(23031, "02");
        CommNative.putTranParam(23032, "0000000000000000");

        InquiryController inquiryCtrl = new InquiryController(SpFuncMchInfoDown.this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                // Only "00" in 23033 counts as approval, the same test the inquiry uses.
                if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
                    // Writes back the session key taken from the inquiry reply, because this
                    // request began a new parameter set with initTranParam(148).
                    CommNative.putTranParam(23011, sessionKey);

                    StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
                    // The store is saved before printing starts, so it is already stored if the
                    // print then fails.
                    storeInfoDao.saveStoreInfo(false, storeInfo);
                    storeInfoDao.close();

                    startDonglePairing(storeInfo);

                } else {
                    // Uses dialog code 1001, so confirming the rejection closes the screen.
                    showDialogWithCode(2, 1001, "거래가 거절되었습니다.", Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
                }
            }

            // Failure and cancel do nothing here, and the screen stays where it was.
            @Override
            public void onFailure() {
            }

            @Override
            public void onCancel() {
            }
        });

        inquiryCtrl.connect("VAN", 1);
    }

    /**
     * Shows the list of opening methods; the chosen index becomes workType, so the list order must
     * match the cases here and in restoreBrightness.
     */
    private void saveAndSetBrightness() {
        final ArrayList<String> aryWorkType = new ArrayList<String>();

        aryWorkType.add("휴대폰 번호 개시");
        aryWorkType.add("SMT-M220 제품번호 개시");
        aryWorkType.add("SMT-M230 제품번호 개시");
        aryWorkType.add("SMT-M220(B) 제품번호");
        aryWorkType.add("SMT-M240 제품번호 개시");
        aryWorkType.add("SMT-M241 제품번호 개시");
        aryWorkType.add("SMT-M250 제품번호 개시");

        ListDialog listDialog = new ListDialog(this, aryWorkType, new ListDialog.ItemSelectedListener() {
            @Override
            public void onItemSelected(int sel, int itemSelected) {
                workType = itemSelected;

                // Method 3 needs BLE; without it the screen shows an error and closes.
                if (3 == workType) {
                    if (false == PermissionUtils.isBleSupported(getActivity())) {
                        showDialogAndFinish(2, "휴대폰오류", "본 휴대폰은 BLE 미 지원 휴대폰입니다");
                        return;
                    }
                }

                switch (workType) {
                case 0: // 휴대폰 번호 개시
                    // The phone number must be exactly ten characters; otherwise the screen
                    // closes, and if it is, it is shown as product number item 1002.
                    productNumber = Logger.getPhoneNumber(getActivity());
                    if (productNumber.length() != 10) {
                        showDialogAndFinish(2, "번호 추출 오류!", "휴대폰 번호를 읽어오는데 실패하였습니다. 동글 제품번호로 개시하거나, USIM을 확인해 주세요.");

                    } else {
                        addInputItem(new InputItem(1002, "제품번호", productNumber, 17, 3, 0, 1));
                    }

                    break;
                case 1: // SMT-M220 제품번호
                    // Cases 1 to 6 all defer to restoreBrightness, which branches on workType
                    // again.
                    restoreBrightness();
                    break;

                case 2: // SMT-M230
                    restoreBrightness();
                    break;

                case 3: // SMT-M220(B)
                    restoreBrightness();
                    break;

                case 4: // SMT-M240
                    restoreBrightness();
                    break;

                case 5: // SMT-M241
                    restoreBrightness();
                    break;

                case 6: // SMT-M250
                    restoreBrightness();
                    break;
                default:
                    break;
                }
            }
        });
        listDialog.setTitleText("개시거래 방법 선택 (총:" + aryWorkType.size() + "개)");
        // Not cancelable, so the user must pick a method before the form can be used.
        listDialog.setCancelable(false);
        listDialog.show();
    }

    /**
     * Enables the card reader setting with a model type (1→13, 2→15, 3→14, 4→16, 5→17, 6→18), then
     * starts dongle communication in the way that model needs.
     */
    private void restoreBrightness() {
        if( workType == 1 ) {
            TerminalSettings.setUsingMSR(getActivity(), true);
            TerminalSettings.setUsingMSRType( getActivity(), 13 );

        } else if( workType == 2 ) {
            TerminalSettings.setUsingMSR(getActivity(), true);
            TerminalSettings.setUsingMSRType( getActivity(), 15 );

        } else if( workType == 3 ) {
            TerminalSettings.setUsingMSR(getActivity(), true);
            TerminalSettings.setUsingMSRType( getActivity(), 14 );

        } else if( workType == 4 ) {
            TerminalSettings.setUsingMSR(getActivity(), true);
            TerminalSettings.setUsingMSRType( getActivity(), 16 );

        } else if( workType == 5 ) {
            TerminalSettings.setUsingMSR(getActivity(), true);
            TerminalSettings.setUsingMSRType( getActivity(), 17 );

        } else if( workType == 6 ) {
            TerminalSettings.setUsingMSR(getActivity(), true);
            TerminalSettings.setUsingMSRType( getActivity(), 18 );
        }

        if( workType == 1 ) {

            // The guide receives the reader type just stored, 13 for method 1, and starts
            // communication only when it finishes.
            new SignGuideDialog(SpFuncMchInfoDown.this, TerminalSettings.getUsingMSRType(getActivity()) ,new SignGuideDialog.OnFinishListener() {
                @Override
                public void onFinish() {
                    startDongleComm(102, 0, 0L, false);
                }
            }).show();

        } else if( workType == 2 ) {
            // Both connect and disconnect start communication with the same arguments.
            BluetoothConnector.connect(SpFuncMchInfoDown.this, "SMT-M230", new BluetoothConnector.ConnectCallback() {
                @Override
                public void onConnected() {
                    startDongleComm(102, 0, 0L, false);
                }

                @Override
                public void onDisconnected() {
                    startDongleComm(102, 0, 0L, false);
                }

                @Override
                public void onMessage(String text) {
                    // Stores the address for the 31002/1002 handler, which connects to it once the
                    // user confirms.
                    pairedDeviceAddress = text;
                    showDialogWithCode(3, 1002, "연결 비밀번호는요..", "기기 번호와 화면 번호를 확인하시고, 맞다면 [FEED] 버튼을 눌러주세요.");
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        } else if( workType == 3 ) {
            // Methods 3, 4 and 5 start communication at once, with no connection step.
            startDongleComm(102, 0, 0L, false);

        } else if( workType == 4 ) {
            startDongleComm(102, 0, 0L, false);

        } else if( workType == 5 ) {
            startDongleComm(102, 0, 0L, false);

        } else if( workType == 6 ) {
            BluetoothConnector.connect(SpFuncMchInfoDown.this, "SJ", new BluetoothConnector.ConnectCallback() {
                @Override
                public void onConnected() {
                    startDongleComm(102, 0, 0L, false);
                }

                @Override
                public void onDisconnected() {
                    startDongleComm(102, 0, 0L, false);
                }

                @Override
                public void onMessage(String text) {
                    Logger.log(tag, "OnParingDeviceFound = " + text);
                    pairedDeviceAddress = text;
                    showDialogWithCode(3, 1002, "연결 비밀번호는요..", "화면 번호를 확인하시고, 맞다면 [확인] 버튼을 눌러주세요.");
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }
    }

    /**
     * 가맹점 정보를 조회하고, 응답의 접속 정보를 저장한다.
     */
    private void initNfcReader() {
        // Store inquiry (transaction 144) carrying the product number, the program version and the
        // business number.
        CommNative.initTranParam(144);

        CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
        CommNative.putDataParam(2000, productNumber);
        CommNative.putTranParam(2002, getString(R.string.STMS_PGM_VER));
        CommNative.putTranParam(23046, businessNumber);

        InquiryController inquiryCtrl = new InquiryController(SpFuncMchInfoDown.this, new InquiryController.TransactionCallback() {
            @Override
            public void onSuccess() {
                if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
                    StoreInfo storeInfo = new StoreInfo();
                    storeInfo.serverType = "VAN";
                    // Fills the StoreInfo from the reply: business number, catid, master key and
                    // work key.
                    storeInfo.businessNo = CommNative.getTranParamOrEmpty(24005);
                    storeInfo.catid = CommNative.getTranParamOrEmpty(24000);
                    String aesKey = CommNative.getTranParamOrEmpty(24008);
                    String aesIv = CommNative.getTranParamOrEmpty(24010);
                    String aesExtra = CommNative.getTranParamOrEmpty(24011);
                    String digest = CommNative.getTranParamOrEmpty(24009);
                    storeInfo.masterkey = CommNative.getTranParamOrEmpty(24002);
                    storeInfo.workkey = CommNative.getTranParamOrEmpty(24001);

                    // Kept in a field because sendPaymentRequest writes it back inside its own
                    // success callback.
                    sessionKey = CommNative.getTranParamOrEmpty(23011);

                    // Twelve preference keys, four for each route: normal, bonus and cash receipt,
                    // each with two IP/port pairs.
                    final String[] CONNERERYINFOS = {
                        "ConnNormalIP1", "ConnNormalPort1", "ConnNormalIP2", "ConnNormalPort2"
                        , "ConnBonusIP1", "ConnBonusPort1", "ConnBonusIP2", "ConnBonusPort2"
                        , "ConnCashRcIP1", "ConnCashRcPort1", "ConnCashRcIP2", "ConnCashRcPort2"
                    };

                    int idx = 0;
                    String data = CommNative.getTranParamOrEmpty(24014);
                    String[] lines = data.split(String.valueOf('\u001e'));
                    if (lines != null) {
                        for (int i = 0; i < lines.length; i++) {
                            String[] fields = lines[i].split(String.valueOf('\u001f'));
                            if (fields != null) {
                                for (int j = 2; j < fields.length; j++) {
                                    ConnInfoPrefs.saveConnInfo(getActivity(), CONNERERYINFOS[idx++], fields[j]);

                                }
                            }
                        }
                    }

                    // Loads the keys and catid into the data parameters before the second request
                    // runs.
                    CommNative.putDataParam(1002, storeInfo.masterkey);
                    CommNative.putDataParam(1001, storeInfo.workkey);
                    CommNative.putDataParam(1000, storeInfo.catid);

                    // Replaced before the second request, so the pairing screen receives the store
                    // returned by this inquiry.
                    pairingStoreInfo = storeInfo;
                    sendPaymentRequest(storeInfo);

                } else {
                    showDialogWithCode(2, 1001, "거래가 거절되었습니다.", Logger.formatMessage(CommNative.getTranParamOrEmpty(23041)));
                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onCancel() {
            }
        });

        inquiryCtrl.connect("VAN", 1);
    }

    /**
     * 키 입력 처리
     */
    public void setReadResult(int cmd, int extra) {
        Logger.logActivity(getActivity());

        InputItem inputItem1 = null;
        String itemValue = null;
        switch (cmd) {
        // Acts only with exactly ten digits. Without a product number it reopens the method list;
        // with one it sends the inquiry.
        case 11014:
            inputItem1 = getInputItem(getFocusedId());
            if (inputItem1 != null) {
                if (businessNumber.length() == 10) {
                    if (productNumber == null || productNumber.length() == 0) {
                        saveAndSetBrightness();

                    } else {
                        initNfcReader();
                    }

                } else {
                    showTimedMessage("사업자 번호는 10자리 입니다.");
                }
            }

            return;
        // Removes the last digit; when the number is already empty it returns without redrawing.
        case 11012:
            inputItem1 = getInputItem(getFocusedId());
            if (inputItem1 != null) {
                if (businessNumber.length() > 0) {
                    itemValue = businessNumber.substring(0, businessNumber.length() - 1);
                } else {
                    return;
                }
            } else {
                return;
            }

            break;
        case 11013:
            finish();

            return;
        // Appends (char) extra, so for example extra 55 adds '7'; keys are ignored once ten digits
        // are held.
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
            inputItem1 = getInputItem(getFocusedId());
            if (inputItem1 != null) {
                if (businessNumber.length() < 10) {
                    itemValue = businessNumber + String.valueOf((char) extra);
                } else
                    return;
            } else
                return;

            break;

        default:
            return;
        }

        // Only the delete and digit paths reach this point. The raw digits are stored, and the
        // field shows the version formatted by Logger.formatIdNumber.
        businessNumber = itemValue;

        inputItem1.setValue(Logger.formatIdNumber(businessNumber));
        refreshInputItem(getFocusedId());
    }

    /**
     * 19000 refreshes the dongle. 19001 turns on printer use, reads the product number from device
     * value 20002 and shows it under the same item id 1002 that the phone path uses.
     */
    public void onServiceEvent(int eventType, int msgType) {
        switch (eventType) {
        case 19000:
            refreshDongle();
            break;

        case 19001:
            TerminalSettings.setPrinterUse(getActivity(), true);

            productNumber = getDeviceValue(20002);
            addInputItem(new InputItem(1002, "제품번호", productNumber, 17, 3, 0, 1));
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null if no extra was sent; an approved inquiry overwrites it.
        pairingStoreInfo = getIntent().getParcelableExtra("storeInfo");

        setTitle("가맹점 개시거래");

        // The method list opens before the input form is built, so it appears over it.
        saveAndSetBrightness();

        loadDongleInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
