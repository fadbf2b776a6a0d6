/*
 * Lists the stored merchant records for either the VAN or the PG host, registers new ones by
 * talking to the host, and acts on one chosen record. Records are read from and written to
 * StoreInfoDao, and each change ends with reloadStores refreshing the shared stores list behind
 * StoreListAdapter. A VAN registration is two host requests in a row: requestStoreInfoVan sends
 * the opening request, and on reply code "00" it calls requestStoreInfoNormal, which fetches the
 * keys and saves the merged record. A PG registration is one request in requestStoreInfoPg. Each
 * successful save then prints the record through ReceiptPrinter. The vanMode flag picks the host,
 * the dialog texts and which records are listed.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.MultiCatStore;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.socket.MessageFieldTags;
import com.dranodex.secapps.terminal.socket.TerminalClient;
import com.dranodex.secapps.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Doubles as the key listener for the two input fields of showStoreInputDialog and as the click
 * listener for the store list.
 */
public class SpFuncMchInfoDownTotal extends AppCompatActivity implements View.OnKeyListener, AdapterView.OnItemClickListener {
    /**
     * Records of the current mode as loaded from StoreInfoDao. It is set to an empty list in
     * onCreate, but reloadStores stores whatever the DAO returns, so the adapter and onItemClick
     * also guard against null.
     */
    ArrayList<StoreInfo> stores = null; // 가맹점 정보
    /**
     * True lists and registers VAN records, false PG records. It starts true in onCreate and is
     * changed only in onOptionsItemSelected.
     */
    boolean vanMode = true; // VAN 또는 PG 모드
    /**
     * Index picked in the VAN registration choice dialog. It is reset to 0 each time that dialog
     * opens, to match its default checked item.
     */
    int menuChoice;
    /**
     * Print scale taken from the launching intent (0.0f when absent) and handed to every
     * ReceiptPrinter.
     */
    float scaleRate;
    SpFuncMchInfoDownTotal.StoreListAdapter storeAdapter;    // List Adapter
    ListView storeListView;

    /**
     * Shows each record as a row, or a single placeholder row when there are none.
     */
    class StoreListAdapter extends BaseAdapter { // 리스트 정의
        // 리스트뷰 초기화
        @Override public int getCount() {
            // With no records it still reports one row, so the list shows the "no merchant info"
            // placeholder rather than an empty view.
            if (null == stores || 0 == stores.size()) return 1;
            return stores.size();
        }
        // 리스트뷰 요청시 가맹점 정보 리턴
        @Override public Object getItem(int position) {
            // A null return is the placeholder signal that getView checks for.
            if (null == stores || 0 == stores.size()) return null;
            return stores.get(position);
        }
        // 리스트 아이템ID 리턴
        @Override public long getItemId(int position) {
            // Every row reports id 0, so item ids cannot tell rows apart; onItemClick goes by
            // position instead.
            return 0;
        }
        // 리스트뷰 User Interface 구성
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            if (null == convertView) { // 화면 구성
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.store_list_item, parent, false);
            }
            CheckedTextView textChecked = (CheckedTextView)convertView.findViewById(R.id.checkedTextView);
            TextView textView = (TextView)convertView.findViewById(R.id.textView);
            // Null here only occurs for the placeholder row produced when the list is empty.
            StoreInfo store = (StoreInfo)getItem(position);
            if (null == store) {
                String temp = "가맹점 정보가 없습니다";
                textChecked.setText(temp);
                temp = "정보를 추가해 주세요";
                textView.setText(temp);
                textChecked.setChecked(false);
                textChecked.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
            } else {
                String temp = store.shopName;
                if (null == temp) temp = "";
                String temp1 = store.shopOwnerName;
                if (null == temp1) temp1 = "";
                // First line reads shop name followed by owner name in brackets, with a missing
                // part shown as empty (for example "Shop[]").
                temp += "[" + temp1 + "]";
                textChecked.setText(temp);
                // Second line is the business number as formatted by Logger.formatIdNumber, then
                // "/" and the terminal id.
                temp = store.businessNo;
                temp = Logger.formatIdNumber(temp);
                temp += "/" + store.catid;
                textView.setText(temp);
                // Only a mainStore value of exactly "Y" marks the main record with a checked box.
                // Null or any other value shows it unchecked.
                if (null != store.mainStore && 0 == store.mainStore.compareTo("Y")) {  // 대표사업자번호, 체크박스 ON
                    textChecked.setChecked(true);
                    textChecked.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                } else { // 일반사업자번호, 체크박스 OFF
                    textChecked.setChecked(false);
                    textChecked.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                }
            }
            return convertView;
        }
    }

    /**
     * Fills params with the header and body fields for one VAN request and returns 0, or returns
     * -1 for an unknown txCode and leaves params without header fields. Code 1000 builds the
     * "0240" request carrying only the terminal number. Code 1001 builds the "0200" request, which
     * also carries the business number and the split request date and time.
     */
    private int fillRequestParams(int txCode, String terminalNo, String buNo, LinkedHashMap<String, String> params) {
        int retCode = 0;
        final int TRAN_CD_VAN_STORE_INFO  = 1000; // 워킹키 다운로드
        final int TRAN_CD_PG_STORE_INFO   = 1001; // 개시거래
        // 변수 정의
        String apiMessageType, apiResvField, fsBuildno, fsDate, paramKey;
        fsBuildno = new String();
        apiMessageType = new String(); // 전문종별
        apiResvField = new String(); // 예약항목
        fsDate = new String(); // 요청일시
        paramKey = new String(); // 전문번호
        // 요청일자 구하기
        Calendar rightNow = Calendar.getInstance();
        // The request time is taken once as a 14-character yyyyMMddHHmmss stamp. Every
        // time-derived field below is cut from this one value, so they all agree.
        fsDate = "yyyyMMddHHmmss";
        SimpleDateFormat formatter = new SimpleDateFormat(fsDate);
        fsDate = formatter.format(rightNow.getTime());
        switch (txCode) {
            case TRAN_CD_VAN_STORE_INFO: // 워킹키 다운로드 0240
                apiMessageType = "0240";
                params.put(MessageFieldTags.terminalNoTag, terminalNo); // 단말기번호
                break;

            case TRAN_CD_PG_STORE_INFO: // 개시거래 0200
                apiMessageType = "0200";
                params.put(MessageFieldTags.terminalNoTag, terminalNo); // 단말기번호
                params.put(MessageFieldTags.businessNoTag, buNo); // 사업자번호
                // Characters 0 to 8 are the yyyyMMdd date and characters 8 to 14 are the HHmmss
                // time of the same stamp.
                String temp = fsDate.substring(0, 8);
                params.put(MessageFieldTags.currentDateTag,temp); // 거래일자
                temp = fsDate.substring(8, 14);
                params.put(MessageFieldTags.currentTimeTag, temp);
                // Only the 1001 request gets a 20-space filler. For 1000 the filler stays the
                // empty string it was initialised to.
                apiResvField = String.format("%s", "                    ");
                break;

            default:
                retCode = -1;
                break;
        }
        // Header fields are written after the body fields, and only on success. Because the map is
        // a LinkedHashMap, this keeps its insertion order: body fields first, then the header.
        if (0 == retCode) {
            params.put(MessageFieldTags.messageTypeTag,apiMessageType); // 전문종별
            // Dropping the first two characters leaves a 12-character yyMMddHHmmss string, used as
            // the message number. Two requests made in the same second therefore get the same
            // number.
            paramKey = fsDate.substring(2, fsDate.length());
            params.put(MessageFieldTags.managementNoTag, paramKey); // 전문번호
            params.put(MessageFieldTags.messageClassTag, "90"); // 전문구분
            params.put(MessageFieldTags.fillerTag, apiResvField);  // 예약항목
        } // end of if
        return retCode;
    }

    /**
     * A null replyCode means the exchange itself failed, and the numeric responseCode is shown.
     * Otherwise the host's reply messages and code are shown.
     */
    private void showErrorDialog(int txCode, int responseCode, String replyCode, String replyMsg1, String replyMsg2) { // 오류 메시지 처리
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        String title;
        String fsVanPg;
        String fsCatCaption = "개시거래";
        // Only txCode 1001 gets the opening-transaction caption. Every other value, including the
        // 0 that most callers pass, gets the working-key download caption.
        if (txCode == 1001) { // 개시거래 or 워킹키 다운로드
            if (vanMode) fsVanPg = "VAN";
            else fsVanPg = "PG";
            fsVanPg += fsCatCaption + " [실패]";
        } else {
            if (vanMode) fsVanPg = "VAN";
            else fsVanPg = "PG";
            fsVanPg += "워킹키 다운로드" + " [실패]";
        } // end of if
        title = fsVanPg;
        String message;
        if (null == replyCode) { // SERVER ERROR
            message = "거래가 실패하였습니다";
            message += String.format("\n에러코드 : %d", responseCode);

        } else { // REPLY ERROR
            if (null == replyMsg1) replyMsg1 = "";
            if (null == replyMsg2) replyMsg2 = "";
            if (null == replyCode) replyCode = "";
            // Missing reply messages become empty lines, so the dialog always has a message line,
            // a second line and the bracketed code.
            message = String.format("%s\n%s\n[에러코드 = %s]", replyMsg1, replyMsg2, replyCode);
        } // end of if
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton("확인",null);
        dlg.create().show();
    }

    /**
     * Second VAN step, run from requestStoreInfoVan's handler after the opening request succeeds.
     * params is the opening reply and supplies the merchant name, address, phone and owner. This
     * request's own reply supplies only the master key index and the working key.
     */
    private void requestStoreInfoNormal(boolean actionMainStore, String buNo, String terminalNo, //Normal
                                        final LinkedHashMap<String, String> params) {
        TerminalClient terminalClient = new TerminalClient(getApplicationContext());
        final int INPUT_TCP_PORT = 5530; // 1 ~ 65535;
        LinkedHashMap<String, String> args = new LinkedHashMap<>();
        final int TRAN_CODE = 1000;
        int result, retCode;
        // The stored host address is passed through Logger.decode before use. The port is the
        // fixed 5530, unlike the PG path, which reads its port from preferences.
        String strIP = Logger.decode(ConnInfoPrefs.getConnInfo(this, "ConnNormalIP1"));
        final AlertDialog pbar = createBusyDialog();
        // The request fields go into args, a separate map from params, so the opening reply used
        // later for the record is not overwritten.
        retCode = fillRequestParams(TRAN_CODE, terminalNo, buNo, args);
        if (retCode != 0) {
            showErrorDialog(1, retCode, null, null, null);
            return;
        }
        // The busy dialog has no buttons. It is closed only by the handler when a matching reply
        // arrives, or below when sendRequest does not return 1.
        pbar.show();
        // A Handler created without a Looper runs on this thread's looper, so the reply is handled
        // on the UI thread where dialogs and the list can be touched. what carries the transaction
        // code, arg1 the result (1 means success) and obj the reply field map.
        Handler handler = new Handler() {// 통신 결과 처리
            public void handleMessage(Message recvMsg) {  // 컨트롤러에서 넘어온 통신 결과 처리
                int wMsgId = recvMsg.arg1; // 통신 결과
                int messagWhat = recvMsg.what;
                LinkedHashMap<String, String> resultData = (LinkedHashMap<String, String>)recvMsg.obj;
                // Messages for any other transaction code go to the base Handler and leave the
                // busy dialog showing.
                if (messagWhat == TRAN_CODE) { // 1000
                    pbar.dismiss();
                    if (1 == wMsgId) {
                        String masterKeyIndex = resultData.get(MessageFieldTags.masterKeyIndexTag);
                        // A master key index of two spaces is treated as a refused download, even
                        // with a successful exchange. It is reported with the reply code "XX".
                        if (0 == masterKeyIndex.compareTo("  ")) {
                            showErrorDialog(0, wMsgId, "XX", "거래가 실패하였습니다", null);
                            return ;
                        } // end of if
                        // 가맹점 기초정보 저장
                        StoreInfo info = new StoreInfo();
                        // The record starts as "PG" and becomes "VAN" whenever vanMode is set.
                        info.serverType = "PG"; if (vanMode) info.serverType = "VAN";
                        info.businessNo = buNo;
                        info.catid = terminalNo;
                        info.shopName = params.get(MessageFieldTags.merchantNameTag); // 가맹점명
                        String addr1 = params.get(MessageFieldTags.address1Tag); // 가맹점주소(1)
                        String addr2 = params.get(MessageFieldTags.address2Tag); // 가맹점주소(2)
                        if (null == addr1) addr1 = "";
                        if (null == addr2) addr2 = "";
                        // The two address parts are joined with no separator, and either part may
                        // be empty.
                        info.shopAddress = addr1 + addr2;
                        info.shopTelNo = params.get(MessageFieldTags.phoneNoTag); // 가맹점전화
                        info.shopOwnerName = params.get(MessageFieldTags.merchantRepNameTag); // 대표자명
                        info.masterkey = masterKeyIndex;
                        info.workkey = resultData.get(MessageFieldTags.workingKeyTag);
                        // Only a new registration resets the transaction counter to "0". A
                        // repeated opening of an existing record leaves tranCount unset in the
                        // object passed to saveStoreInfo.
                        if (actionMainStore) info.tranCount = "0";
                        new StoreInfoDao(getApplicationContext());
                        StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
                        storeInfoDao.saveStoreInfo(false, info); // 가맹점 정보 저장
                        storeInfoDao.close();
                        // Reloading first puts the new record on screen; the record is then
                        // printed as a receipt.
                        reloadStores();
                        startStorePrint(info);
                    } else {
                        showErrorDialog(0, wMsgId,
                                null, null, null);
                    } // end of if
                } else super.handleMessage(recvMsg);
            }
        };
        // A return value other than 1 means the request was not sent. No reply message follows, so
        // the busy dialog must be closed here.
        result = terminalClient.sendRequest(TRAN_CODE, handler, args, strIP, INPUT_TCP_PORT,false);
        if (result != 1) {
            pbar.dismiss();
            showErrorDialog(0, result,
                    null, null, null);
        } // end of if
    }

    /**
     * PG registration uses one request with Korean-named fields. On reply code "00" it saves the
     * record straight away, with no second key request.
     */
    private void requestStoreInfoPg(final boolean actionMainStore, final String buNo, final String terminalNo, boolean usePgLink) {
        TerminalClient terminalClient = new TerminalClient(getApplicationContext());
        int terminalType, result;
        String strIP, temp;
        int INPUT_TCP_PORT;
        LinkedHashMap<String, String> args = new LinkedHashMap<>();
        // Host and port both come from the "ConnPGIP1" and "ConnPGPort1" preferences; the host is
        // decoded with Logger.decode. A missing or non-numeric port value makes parseInt throw
        // before any request is built.
        strIP = Logger.decode(ConnInfoPrefs.getConnInfo(this, "ConnPGIP1"));
        temp = ConnInfoPrefs.getConnInfo(this, "ConnPGPort1");
        INPUT_TCP_PORT = Integer.parseInt(temp);
        // Message type "0940" with class "91". The terminal type and version strings come from app
        // resources.
        args.put("MESSAGETYPE","0940");
        args.put("거래구분코드","91");
        args.put("부가정보코드", "PG");
        terminalType = R.string.INITIAL_SN;
        temp = getResources().getString(terminalType);
        args.put("단말기TYPE", temp);
        args.put("단말기일련번호", terminalNo);
        args.put("전문추적번호", "0001");
        temp = getResources().getString(R.string.STMS_PGM_VER);
        args.put("단말기버전",temp); // STMS_PGM_VER
        args.put("지역DDD번호", "010");
        args.put("사업자번호", buNo);
        final AlertDialog pbar = createBusyDialog();
        pbar.show();
        // This handler closes the busy dialog before checking the code, so even an unrelated
        // message removes it.
        Handler handler = new Handler() {// 통신 결과 처리
            public void handleMessage(Message recvMsg) {  // 컨트롤러에서 넘어온 통신 결과 처리
                int wMsgId, messagWhat;
                LinkedHashMap<String, String> params;
                pbar.dismiss();
                wMsgId = recvMsg.arg1; // 통신 결과
                params = (LinkedHashMap<String, String>)recvMsg.obj;
                messagWhat = recvMsg.what;
                if (messagWhat == 1001) {
                    if (1 == wMsgId) {
                        String reasonMsg;
                        String replyCode = params.get("응답코드");
                        // Any reply code other than "00" shows the host's screen message with that
                        // code.
                        if (0 == replyCode.compareTo("00")) {
                            StoreInfo info = new StoreInfo();
                            info.serverType = "PG";
                            info.businessNo = buNo;
                            info.catid = terminalNo;
                            info.shopName = params.get("가맹점명");
                            String temp = params.get("가맹점주소");
                            if (null == temp) temp = "";
                            info.shopAddress = temp;
                            info.shopTelNo = params.get("가맹점전화");
                            info.shopOwnerName = params.get("대표자명");
                            info.masterkey = params.get("MASTERKEYINDEX");
                            info.workkey = params.get("WORKINGKEY");
                            info.tranCount = "0";
                            info.pgMainInfo = params.get("대표가맹점정보");
                            // 가맹점 정보 저장
                            StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
                            // A missing or two-space master key index is stored as "00", so the
                            // saved record always has a value.
                            if (null == info.masterkey || (0 == info.masterkey.compareTo("  "))) info.masterkey = "00";
                            // A missing working key, or one starting with a space, is stored as
                            // sixteen 'X' characters.
                            if (null == info.workkey || (' ' == info.workkey.charAt(0))) info.workkey = "XXXXXXXXXXXXXXXX";
                            storeInfoDao = new StoreInfoDao(getApplicationContext());
                            storeInfoDao.saveStoreInfo(false, info); // 가맹점 정보 저장
                            storeInfoDao.close();
                            reloadStores();
                            startStorePrint(info);
                        } else {
                            // The handler title is passed 0 here but 1001 for transport failures,
                            // so the two cases get different dialog titles.
                            reasonMsg = params.get("화면메시지");
                            showErrorDialog(0, wMsgId, replyCode,
                                    reasonMsg, null);
                        } // end of if
                    } else {
                        // A failed exchange (arg1 not 1) uses the opening-transaction title.
                        showErrorDialog(1001, wMsgId,
                                null, null, null);
                    } // end of if
                } else super.handleMessage(recvMsg);
            }
        };
        result = terminalClient.sendRequest(1001, handler, args, strIP, INPUT_TCP_PORT,true);
        if (result != 1) {
            pbar.dismiss();
            showErrorDialog(0, result,
                    null, null, null);
        } // end of if
    }

    /**
     * First VAN step: sends the 0200 opening request built by fillRequestParams with code 1001 to
     * the decoded "ConnNormalIP1" host on port 5530.
     */
    private void requestStoreInfoVan(final boolean actionMainStore, final String buNo, final String terminalNo) {
        TerminalClient terminalClient = new TerminalClient(getApplicationContext());
        int retCode;
        final int INPUT_TCP_PORT = 5530; // 1 ~ 65535;
        final int TRAN_CODE = 1001; // 개시거래
        LinkedHashMap<String, String> args = new LinkedHashMap<>();
        String strIP = Logger.decode(ConnInfoPrefs.getConnInfo(this, "ConnNormalIP1"));
        // A non-zero return from fillRequestParams stops here, before the busy dialog is shown, so
        // nothing needs to be dismissed.
        retCode = fillRequestParams(TRAN_CODE, terminalNo, buNo, args);
        if (retCode != 0) {
            showErrorDialog(TRAN_CODE, retCode, null, null, null);
            return;
        }
        final AlertDialog pbar = createBusyDialog();
        pbar.show();
        Handler handler = new Handler() {// 통신 결과 처리
            public void handleMessage(Message recvMsg) {  // 컨트롤러에서 넘어온 통신 결과 처리
                int wMsgId, messagWhat;
                LinkedHashMap<String, String> fields;
                pbar.dismiss();
                wMsgId = recvMsg.arg1; // 통신 결과
                fields = (LinkedHashMap<String, String>)recvMsg.obj;
                messagWhat = recvMsg.what;
                if (messagWhat == TRAN_CODE) { // 1001
                    if (1 == wMsgId) {
                        String reasonMsg1, reasonMsg2;
                        String replyCode = fields.get(MessageFieldTags.responseCodeTag);
                        // On reply code "00" the whole reply map is handed on as the
                        // merchant-field source for the key download.
                        if (0 == replyCode.compareTo("00")) {
                            // This call starts a second request and a second busy dialog. The
                            // first one was already dismissed at the top of this handler.
                            requestStoreInfoNormal(actionMainStore, buNo, terminalNo, fields);
                        } else {
                            // On a refusal the two host reply message lines and the reply code are
                            // shown.
                            reasonMsg1 = fields.get(MessageFieldTags.responseMessage1Tag);
                            reasonMsg2 = fields.get(MessageFieldTags.responseMessage2Tag);
                            showErrorDialog(0, wMsgId,
                                    replyCode, reasonMsg1, reasonMsg2);
                        } // end of if
                    } else {
                        showErrorDialog(0, wMsgId,
                                null, null, null);
                    } // end of if
                } else super.handleMessage(recvMsg);
            }
        };
        // The same return rule as the other requests: anything but 1 means no reply will arrive.
        retCode = terminalClient.sendRequest(TRAN_CODE, handler, args, strIP, INPUT_TCP_PORT,false);
        if (retCode != 1) {
            pbar.dismiss();
            showErrorDialog(0, retCode,
                    null, null, null);
        } // end of if
    }

    /**
     * Prints the given record as a receipt, at the scale received in onCreate.
     */
    private void startStorePrint(StoreInfo storeInfo) {
        CommNative.initTranParam(240);
        // Both callbacks are empty, so print completion and print errors are not reported on this
        // screen.
        ReceiptPrinter.PrintCallback prntCaller = new ReceiptPrinter.PrintCallback() {
            @Override
            public void onComplete() {}
            @Override
            public void onError(int errCode) {}
        };
        ReceiptPrinter printer = new ReceiptPrinter(this, prntCaller, storeInfo);
        printer.setScale(scaleRate);
        printer.startPrint(); // 프린트 시작
    }

    /**
     * Builds, but does not show, a plain info dialog with a title and message and no buttons. The
     * caller shows it and must dismiss it itself.
     */
    private AlertDialog createBusyDialog() {
        String title, message;
        AlertDialog.Builder builder;
        AlertDialog alertDlg;
        builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        title = "서버 통신";
        builder.setTitle(title);
        message = "서버와 통신 중입니다.";
        builder.setMessage(message);
        alertDlg = builder.create();
        return alertDlg;
    }

    /**
     * The record type is chosen by vanMode, so the list always matches the current mode.
     */
    private void reloadStores() { // 가맹점 정보를 데이터베이스에서 로딩하여 리스트에 표시
        StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
        String storeType = "PG";
        if (vanMode) storeType = "VAN";
        stores = storeInfoDao.findStoreInfos(storeType);
        storeInfoDao.close();
        // The adapter reads the stores field on each call, so replacing the list and notifying is
        // enough to redraw the rows.
        storeAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes by business number plus terminal id, but refuses to delete the main record while
     * more than one record exists.
     */
    public void deleteStore(final StoreInfo info) { // 가맹점 삭제 처리
        AlertDialog.Builder dialog;
        String title, message;
        StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
        int totalCount = storeInfoDao.countStoreInfos();
        // countStoreInfos is queried without a type, so the count that protects the main record is
        // whatever total the DAO returns. The last remaining record can be deleted even if it is
        // the main one.
        if (1 < totalCount && info.mainStore != null && 0 == info.mainStore.compareTo("Y")) {
            storeInfoDao.close();
            dialog = new AlertDialog.Builder(this);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            title = "오류";
            dialog.setTitle(title);
            message = "메인사업자를 변경 후 삭제해 주세요";
            dialog.setMessage(message);
            dialog.setPositiveButton("확인",null);
            dialog.create().show();
            return;
        } // end of if
        // The DAO is closed on both paths before reloadStores opens its own.
        storeInfoDao.deleteStoreInfo(info.businessNo, info.catid); //사업자와 단말기번호 입력받음
        storeInfoDao.close();
        reloadStores();
    }

    /**
     * Registers a new record (actionMainStore true, from the input dialog) or repeats the host
     * opening for an existing one (false, from the item menu). Either way the host result ends in
     * a save and a reload.
     */
    public void addStore(final boolean actionMainStore, final String businessNo, final String terminalNo) {
        // The duplicate check by business number and terminal id runs only for new entries. A
        // repeated opening is expected to match an existing record.
        if (actionMainStore) {
            StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
            int count = storeInfoDao.countStoreInfo(businessNo, terminalNo);
            storeInfoDao.close();
            if (0 != count) {
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(this);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                String title = "오류";
                dialog.setTitle(title);
                String message = "이미 등록된 정보가 있습니다";
                dialog.setMessage(message);
                dialog.setPositiveButton("확인",null);
                dialog.create().show();
                return;
            } // end of if
        } // end of if
        // The host is chosen by the current vanMode, not by the record's stored server type.
        if (vanMode) {
            requestStoreInfoVan(actionMainStore, businessNo, terminalNo);
        } else {
            requestStoreInfoPg(actionMainStore, businessNo, terminalNo, true);
        }
    }

    /**
     * Marks the record as main through the DAO and reloads. A record already flagged "Y" is
     * skipped without a DAO call.
     */
    public void setMainStore(final StoreInfo info) {
        if (null != info.mainStore && 0 == info.mainStore.compareTo("Y")) {
            return;// 이미 메인으로 설정된 가맹점임
        }
        StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
        storeInfoDao.setMainStore(info.businessNo, info.catid);
        storeInfoDao.close();
        reloadStores();
    }

    /**
     * Asks for a new transaction serial from 1 to 9999 and stores it as the decimal string of the
     * parsed value, so "0042" is saved as "42".
     */
    public void changeTranCount(final StoreInfo info) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String message;
        alert.setTitle("거래 일련번호 변경");
        message = "일련번호를 넣으세요 (1 ~ 9999)\n현재 번호 : " + info.tranCount;
        alert.setMessage(message);

        // Set an EditText view to get user input
        final EditText input = new EditText(getApplicationContext());
        input.setId(400);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps input at 4 digits, which keeps the parsed value within the 9999
        // upper bound.
        input.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(4),
        });
        alert.setView(input);
        // Returning true consumes a key. Digit keys and three specific key codes pass through, and
        // every other key is swallowed.
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText edit = (EditText)v;
                String number = edit.getText().toString();
                boolean invisible = false;
                if (67 != keyCode && 28 != keyCode && 112 != keyCode) {
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return false;
                    invisible = true;
                }
                return invisible;
            }
        });
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String number = input.getText().toString();
                // An empty field closes the dialog without changing anything.
                if (number == null || number.length() < 1) return;
                int value = Integer.parseInt(number);
                // Zero, including input such as "0000", is rejected without a message.
                if (value < 1 || value > 9999) return;
                StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
                storeInfoDao.setTranCount(info.businessNo, info.catid, String.valueOf(value));
                storeInfoDao.close();
                reloadStores();
            }
        });

        alert.setNegativeButton("취소", null);
        alert.create().show();
    }

    /**
     * Offers six device models and passes the chosen record and a model code to SpFuncDonglePair.
     */
    public void startDonglePairing(final StoreInfo info) {
        final CharSequence[] items = {
                "SMT-M220", "SMT-M220(B)",
                "SMT-M230", "SMT-M240", "SMT-M241", "SMT-M250", "취소" };
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String title;
        title = "장비를 선택해주세요";
        alert.setTitle(title);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int paramValue;
                Intent intent;
                // List positions 0 to 5 map to codes 13 to 18 in order; for example the fourth
                // item (position 3) sends 16.
                switch (item) {
                    case 0:
                        paramValue = 13;
                        break;
                    case 1:
                        paramValue = 14;
                        break;
                    case 2:
                        paramValue = 15;
                        break;
                    case 3:
                        paramValue = 16;
                        break;
                    case 4:
                        paramValue = 17;
                        break;
                    case 5:
                        paramValue = 18;
                        break;
                    // The last item, cancel, and any other position return without starting the
                    // pairing screen.
                    default:
                        return;
                } // end of switch
                // The record travels as the "storeInfo" extra, and the work type as the string
                // "2". The 200 request code is not handled in onActivityResult, so returning from
                // pairing does not reload the list.
                intent = new Intent(getApplicationContext(), SpFuncDonglePair.class);
                intent.putExtra("storeInfo", info);
                intent.putExtra("dongleType", paramValue);
                intent.putExtra("extraWorkType", String.valueOf(2));
                startActivityForResult(intent, 200);
            } //end of onClick
        }); // end of alert
        alert.create().show();
    }

    /**
     * In VAN mode lets the user pick between registration by device serial and manual entry. PG
     * mode always goes straight to manual entry.
     */
    public void showAddStoreOptions() {
        String title;
        AlertDialog.Builder dialog;
        if (vanMode) {
            // Reset because the field survives between dialogs. Without it, confirming with no new
            // selection would reuse the previous choice.
            menuChoice = 0;
            dialog = new AlertDialog.Builder(this);
            title = "VAN 가맹점 등록";
            dialog.setTitle(title);
            String items[] = {"장비일련번호사용", "정보직접입력"};
            dialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    menuChoice = which; // 0:장비일련번호사용, 1:정보직접입력
                }
            });
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Choice 0 opens SpFuncMchInfoDown with request code 100; onActivityResult
                    // reloads the list on that code. Choice 1 opens the manual entry dialog.
                    if (0 == menuChoice) {// sub menu 1
                        Intent intent = new Intent(getApplicationContext(), SpFuncMchInfoDown.class);
                        startActivityForResult(intent, 100);
                    } else { // sub menu 2
                        showStoreInputDialog();
                    }
                }
            });
            dialog.setNegativeButton("취소",null);
            dialog.create().show();
        } else
            showStoreInputDialog();
    }

    /**
     * Both fields must hold exactly 10 characters when confirmed. Otherwise the dialog closes
     * without registering and without a message.
     */
    public void showStoreInputDialog() {
        String title, message, temp;
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this);
        if (vanMode) {
            title = "VAN 가맹점 등록";
            dialog.setTitle(title);
            message = "사업자번호/단말기번호 입력하세요";
        } else {
            title = "PG 가맹점 등록";
            dialog.setTitle(title);
            message = "사업자번호/MID 입력";
        }
        dialog.setMessage(message);
        View dialogView = getLayoutInflater().inflate(R.layout.input_two_edit_text, null);
        dialog.setView(dialogView); // 화면 설정
        final EditText businessNoInput = (EditText)dialogView.findViewById(R.id.input1);
        temp = "사업자번호 입력";
        businessNoInput.setHint(temp);
        // The length filter and this activity's onKey both limit each field to 10 characters.
        businessNoInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10),
        });
        businessNoInput.setOnKeyListener(this);
        final EditText terminalNoInput = (EditText)dialogView.findViewById(R.id.input2);
        // VAN terminal numbers use a numeric keyboard, while a PG MID uses a text keyboard.
        if (vanMode) {
            temp = "단말기번호 10자리";
            terminalNoInput.setHint(temp);
            terminalNoInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            temp = "MID 10자리";
            terminalNoInput.setHint(temp);
            terminalNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        terminalNoInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10),
        });
        terminalNoInput.setOnKeyListener(this);
        // A valid entry is always registered as new (actionMainStore true), so the duplicate check
        // in addStore runs.
        dialog.setPositiveButton("확인",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String businessNo, terminalNo;
                businessNo = businessNoInput.getText().toString();
                // getText().toString() is not null here, so the length check does the real work:
                // "123" or an empty field is rejected.
                if (null == businessNo || 10 != businessNo.length()) {
                    return;
                } // end of if
                terminalNo = terminalNoInput.getText().toString();
                if (null == terminalNo || 10 != terminalNo.length()) {
                    return;
                } //end of if
                addStore(true, businessNo , terminalNo);
            }
        });
        dialog.setNegativeButton("취소",null);
        dialog.create().show();
    }

    /**
     * Only request code 100, the serial-based registration screen, reloads the list, whatever
     * result code comes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch ignores all other request codes, including the pairing request.
        switch (requestCode) {
            case 100:
                reloadStores();
                break;
        }
    }

    /**
     * The screen always opens in VAN mode and loads VAN records directly, before the adapter
     * exists, so reloadStores is not usable yet.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp_func_mch_info_down_total);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String temp = "VAN 가맹점 관리";
        actionBar.setTitle(temp);
        // vanMode is set explicitly, though the field already starts as true.
        vanMode = true;
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showAddStoreOptions();
            }
        }); // end of onClick
        // 저장된 VAN 가맹점 정보 로딩
        StoreInfoDao storeInfoDao = new StoreInfoDao(this);
        String storeType = "VAN";
        stores = storeInfoDao.findStoreInfos(storeType);
        // A null result is replaced by an empty list. The adapter then shows its placeholder row.
        if (stores == null) stores = new ArrayList<>();
        storeAdapter = new SpFuncMchInfoDownTotal.StoreListAdapter();
        storeListView = (ListView)findViewById(R.id.storeList);
        storeListView.setAdapter(storeAdapter);
        storeListView.setOnItemClickListener(this);
        // A missing "scaleRate" extra yields 0.0f, which is passed unchanged to every printer.
        scaleRate = getIntent().getFloatExtra("scaleRate", 0.0f);
    }
    /**
     * Builds the toolbar menu and sets the multi-transaction checkbox from the stored
     * MultiCatStore option.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sp_func_mch_info_toolabar, menu);
        // The check state is read from storage each time the menu is built, so it always shows the
        // saved value.
        boolean checked = MultiCatStore.isMultiTransOption(getApplicationContext());
        MenuItem multiItem = menu.findItem(R.id.action_use_multi);
        multiItem.setChecked(checked);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the action list for the tapped record. A tap on the placeholder row does nothing,
     * because the list is empty then.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Also guards the position lookup: with no records the only row is the placeholder, and
        // stores has no entry for it.
        if (null == stores || 0 == stores.size()) return; // no infos
        final StoreInfo info = stores.get(position); // 선택된 항목의 가맹점 정보
        if (null == info) return;
        // 선택된 정보에 따라 작업 선택
        AlertDialog.Builder dlgWorkTypes;
        dlgWorkTypes = new AlertDialog.Builder(this);
        String temp = "작업 선택";
        dlgWorkTypes.setTitle(temp);
        // 항목 클릭 시 리스너 정의
        CharSequence[] items = {
                "정보보기", "정보삭제", "메인사업자변경", "개시거래", "거래카운터변경", "E2E 키교환", "취소" };
        // Positions 0 to 5 map in order to print, delete, set main, repeat opening, change counter
        // and device pairing. Position 6 (cancel) matches no branch and just closes the list.
        DialogInterface.OnClickListener itemClickHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (0 == which) { startStorePrint(info); }// 1)정보보기
                else if (1 == which) { deleteStore(info); } // 2)정보삭제
                else if (2 == which){ setMainStore(info); }// 3)메인사업자변경
                else if (3 == which) { addStore(false, info.businessNo, info.catid); }// 4)개시거래
                else if (4 == which) { changeTranCount(info); }//5)거래카운터변경
                else if (5 == which) { startDonglePairing(info); } // 6)E2E 키교환, 동글 페어링
            }
        };
        dlgWorkTypes.setItems(items, itemClickHandler);
        dlgWorkTypes.create().show();
    }

    /**
     * Shared by both registration input fields. Returning true consumes the key, and returning
     * false lets the field handle it.
     */
    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean invisible = false;
        // The business-number field, and in VAN mode both fields, take the digit rules. Only the
        // PG MID field also accepts letters.
        if (v.getId() == R.id.input1 || vanMode) { // 사업자번호, VAN 단말기번호
            // A digit is swallowed once the field already holds 10 characters. For example, at 9
            // characters the next digit is accepted and makes 10.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                EditText edit = (EditText)v;
                if (10 <= edit.length()) invisible = true;
            } else if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_CLEAR == keyCode) {
                invisible = true;
            }
        } else { // PG MID
            // Letter keys count toward the same 10-character limit as digits.
            if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    || (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)) {
                EditText edit = (EditText)v;
                if (10 <= edit.length()) invisible = true;
            } else if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_CLEAR == keyCode) {
                invisible = true;
            }
        }
        return invisible;
    }

    /**
     * Handles the mode switch, Up navigation and the multi-transaction toggle. Each handled item
     * ends by comparing the requested mode with vanMode and reloading only when it changed.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean changeVanMode = false;
        switch (item.getItemId()) {
            case R.id.action_sel_van:
                changeVanMode = true; // VAN을 메인으로 화면 변경
                break;
            case R.id.action_sel_pg:
                changeVanMode = false; // PG를 메인으로 화면 변경
                break;
            // The activity finishes, and the requested mode is set to VAN as well. Coming from PG
            // mode, this still triggers a title change and reload during finish.
            case android.R.id.home: // 뒤로가기 처리
                finish();
                changeVanMode = true;
                break;
            // The saved option is inverted, written back and mirrored on the menu checkbox.
            case R.id.action_use_multi: {
                final Context appCtx = getApplicationContext();
                boolean checked = MultiCatStore.isMultiTransOption(appCtx);
                checked = !checked;
                MultiCatStore.setMultiTransOption(appCtx, checked);
                item.setChecked(checked);
            }
            // After the toggle the code falls through to a VAN request, so toggling from PG mode
            // also switches the screen to VAN.
            changeVanMode = true;
            break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only an actual change updates the title and reloads. Choosing the mode that is already
        // active does nothing further.
        if (vanMode != changeVanMode) { // VAN/PG 화면 변경
            vanMode = changeVanMode;
            String title;
            if (vanMode) title = "VAN 가맹점 관리";
            else title = "PG 가맹점 관리";
            getSupportActionBar().setTitle(title);
            reloadStores();
        }
        return true;
    }
}
