/*
 * Shows a password form with an on-screen keypad, then uses the entered number to open a settings
 * menu or a special screen. Digit keys add the real digits to pinBuffer, and the field shows only
 * a mask character for each one. The submit key calls openSplash, which checks pinBuffer against
 * fixed codes. The codes it checks depend on whether the launching intent set the secureMenu
 * extra. From the quick-settings list, the two print items send storeInfo to ReceiptPrinter, and
 * the other items open dongle or NFC settings screens. onCreate must run setupPinPad so that
 * pinBuffer is not null before any key is handled.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuFunc extends InputFormActivity {
    /**
     * Holds the raw digits, which the field itself never shows. It is null until setupPinPad runs,
     * and openSplash does nothing while it is null.
     */
    private String pinBuffer = null;
    /**
     * Read only when a print starts. If the intent has no store and no main store exists, it stays
     * null and is passed to ReceiptPrinter as is.
     */
    private StoreInfo storeInfo;

    ////////////////////////////////////////////////////////////
    // 가맹정보 받기 및 프린트 출력
    ////////////////////////////////////////////////////////////
    private void buildNavBar() {
        // Works the same way as printTerminalInfo except for this initTranParam value (240 here,
        // 241 there).
        CommNative.initTranParam(240);
        ReceiptPrinter printer = new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
            @Override
            public void onComplete() {
                // The menu closes only after a successful print. On error it stays open and shows
                // a dialog instead.
                finish();
            }

            @Override
            public void onError(int code) {
                showErrorDialog(2, "프린트 출력 오류!", "프린트 출력 도중 오류가 발생하였습니다. 다시 시도해 주세요.");
            }
        }, storeInfo);
        printer.startPrint();
    }

    private void printTerminalInfo() {
        CommNative.initTranParam(241);
        ReceiptPrinter printer = new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
            @Override
            public void onComplete() {
                finish();
            }

            @Override
            public void onError(int code) {
                showErrorDialog(2, "프린트 출력 오류!", "프린트 출력 도중 오류가 발생하였습니다. 다시 시도해 주세요.");
            }
        }, storeInfo);
        printer.startPrint();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // 간편 설정
    /////////////////////////////////////////////////////////////////////////////////////////
    private void showQuickSettings() {
        // The list positions match the switch cases below: 0 prints terminal info and 1 calls
        // buildNavBar.
        ArrayList<String> items = new ArrayList<String>(Arrays.asList("단말기 정보 출력", "가맹점 정보 출력", "동글 사용 설정", "NFC 사용 설정"));
        ListDialog dialog = new ListDialog(MenuFunc.this, items, new ListDialog.ItemSelectedListener() {
            @Override
            public void onItemSelected(int type, int index) {
                switch (index) {
                    case 0: {
                        printTerminalInfo();
                        return;
                    }
                    case 1: {
                        buildNavBar();
                        return;
                    }
                    case 2: {
                        Intent intent = new Intent(getActivity(), SettingDongle.class);
                        startActivity(intent);
                        return;
                    }
                    case 3: {
                        Intent intent = new Intent(getActivity(), SettingNFC.class);
                        startActivity(intent);
                        return;
                    }

                }
            }
        });
        dialog.setTitleText("간편 설정");
        dialog.show();
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    // 보안 설정
    /////////////////////////////////////////////////////////////////////////////////////////
    private void showSecuritySettings() {
        ArrayList<String> items = new ArrayList<String>(Arrays.asList("동글정보", "무결성 검사", "키 교환", "무결성 리스트"));
        ListDialog dialog = new ListDialog(MenuFunc.this, items, new ListDialog.ItemSelectedListener() {
            @Override
            public void onItemSelected(int type, int index) {
                // This is the default target. Items 0 and 1 only add a work type (5 or 1) to it.
                Intent pairActivity = new Intent(getActivity(), SpFuncDonglePair.class);
                switch (index) {
                    case 0:
                    case 1:
                    case 2: {
                        switch (index) {
                            case 0: {
                                pairActivity.putExtra("extraWorkType", String.valueOf(5));
                                break;
                            }
                            case 1: {
                                pairActivity.putExtra("extraWorkType", String.valueOf(1));
                                break;
                            }
                            case 2: {
                                // 동글 설정 화면을 호출
                                int dongleType = PrinterModelHelper.getPrinterType(getActivity());
                                // With printer type 0, the default intent is started without any
                                // work type extra. Otherwise a new intent carries the main store,
                                // the dongle type and work type 2.
                                if (dongleType != 0) {
                                    StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
                                    StoreInfo storeInfo = dao.findMainStoreInfo();
                                    dao.close();
                                    // With no main store saved, nothing is started and the
                                    // activity is not finished.
                                    if (storeInfo == null) return;

                                    Intent intent1 = new Intent(getApplicationContext(), SpFuncDonglePair.class);
                                    intent1.putExtra("storeInfo", storeInfo);
                                    intent1.putExtra("dongleType", dongleType);
                                    intent1.putExtra("extraWorkType", String.valueOf(2));
                                    pairActivity = intent1;
                                }
                                break;
                            }
                        }
                        startActivity(pairActivity);
                        finish();
                        return;
                    }

                    // Position 3 opens the verification result list, and then the activity
                    // finishes below.
                    default: {
                        Intent intent = new Intent(getActivity(), VerifyResultList.class);
                        startActivity(intent);
                    }
                }
                finish();
            }
        });
        // Not cancelable, so the user must pick an item. Every pick except the no-store return
        // ends this activity.
        dialog.setCancelable(false);
        dialog.setTitleText("정보 보안 기능 설정");
        dialog.show();
    }

    ////////////////////////////////////////////////////////////
    // 뷰 구성
    ////////////////////////////////////////////////////////////
    private void setupPinPad() {
        // An empty buffer rather than null, so the first submit with no digits still reaches
        // openSplash's checks.
        pinBuffer = new String();
        // Field 10001 is the one handlePadKey later edits through getFocusedId, because it is
        // selected just below.
        addInputItem(new InputItem(10001, "비밀번호", 17, 3));
        if (getIntent().getBooleanExtra("secureMenu", false) == true) {
            addMessageItem(new MessageItem(10002, 3, "보안 설정을 위한 비밀번호를 입력해 주세요."));
        } else {
            addMessageItem(new MessageItem(10002, 3, "간편 설정은 비밀번호 없이 [입력] 누르세요."));
        }
        selectInputItem(10001);
        showKeypad();

        setListener(new ResultListener() {
            @Override
            public void onResult(int id, int key, int action) {
                try {
                    // Only events from id 31005 are passed on. Any exception from key handling,
                    // including the submit path, is logged and swallowed, so the form stays open.
                    if (id == 31005)
                        handlePadKey(key, action);
                } catch (Exception e1) {
                    Logger.logException(e1);
                }
            }
        });
    }

    /**
     * ClickListener 처리 - 직접 호출하지 않음.
     */
    public void handlePadKey(int key, int action) {
        Logger.logActivity(this.getActivity());
        int stringLength = 0;
        InputItem entry;
        String str = null;

        switch (key) {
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
                entry = getInputItem(getFocusedId());
                if (entry != null) {
                    str = entry.getValue();
                    // Allows at most 8 entries. For example, typing 1, 3, 0, 9 leaves pinBuffer as
                    // "1309" and the field showing four mask characters.
                    if (str.length() < 8) {
                        char ch = (char) action;
                        // action carries the character code, so an action of 49 appends '1'.
                        pinBuffer = pinBuffer + String.valueOf(ch);
                        str = str + "●";
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;
            case 11012:
                entry = getInputItem(getFocusedId());
                if (entry != null) {
                    str = entry.getValue();
                    stringLength = str.length();
                    // Backspace trims both the mask and pinBuffer, so their lengths stay equal. On
                    // an empty field it changes nothing.
                    if (stringLength > 0) {
                        int targetLength = stringLength - 1;
                        str = str.substring(0, targetLength);
                        pinBuffer = pinBuffer.substring(0, pinBuffer.length() - 1);
                    }
                } else {
                    return;
                }
                break;
            case 11013:
                finish();
                return;
            // Clears the visible field, then openSplash reads pinBuffer before the buffer is
            // emptied. Reversing the last two steps would make every submit look empty.
            case 11014:
                entry = getInputItem(getFocusedId());
                if (entry != null) {
                    entry.setValue(Logger.emptyString());
                    refreshInputItem(getFocusedId());
                }
                openSplash();
                pinBuffer = Logger.emptyString();
                return;
            default:
                return;
        }
        // Only the digit and backspace branches reach here, with str set to the new masked text.
        entry.setValue(str);
        refreshInputItem(getFocusedId());
    }

    public void openSplash() {
        Intent intent;

        if (pinBuffer == null) return;

        // Secure mode: an empty buffer is ignored. Only 1309 shows the security list and keeps the
        // activity open, and any other number finishes it.
        if (getIntent().getBooleanExtra("secureMenu", false) == true) {
            if (pinBuffer.length() <= 0) return;

            int value = Integer.parseInt(pinBuffer);

            if (value == 1309) {
                hideEntry(10002);
                hideEntry(10001);
                hideKeypad();

                showSecuritySettings();
                return;
            }
        } else {
            // Normal mode: an empty buffer opens quick settings and stays open. Otherwise the
            // parsed value is compared, so "01486" also matches 1486. Unknown values start nothing
            // but still finish.
            if (pinBuffer.length() <= 0) {
                showQuickSettings();
                return;
            }
            int value = Integer.parseInt(pinBuffer);

            switch (value) {
                case 1486:
                    intent = new Intent(getActivity(), SpFunc1486.class);
                    startActivity(intent);
                    break;
                case 2670:
                    intent = new Intent(getActivity(), SpFunc2670.class);
                    startActivity(intent);
                    break;
                case 7001:
                    intent = new Intent(getActivity(), SpFunc7001.class);
                    startActivity(intent);
                    break;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same secureMenu extra chooses the title here and the code table used in openSplash.
        setTitle(getIntent().getBooleanExtra("secureMenu", false) == true ? "비밀번호 입력" : "특수기능");
        setupPinPad();
        storeInfo = getIntent().getParcelableExtra("storeInfo");
        // No caller passes a store: the prints name the main one, as SpFuncManagerInfo's does.
        if (storeInfo == null) {
            StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
            storeInfo = dao.findMainStoreInfo();
            dao.close();
        }
    }
}
