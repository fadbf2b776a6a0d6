/*
 * Shows a one-entry menu whose entry reprints the receipt of the previous transaction. On
 * selection it reads the last transaction from TranPrefs. It rejects the reprint when none is
 * stored, when the deal code has the wrong length or when printing is marked "N". Otherwise it
 * looks up store info by store code and transaction date and hands it to ReceiptPrinter. Each
 * rejection ends in a dialog that finishes the screen. A print ends the screen on completion, or
 * with an error dialog.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.terminal.PacketCodes;
import com.dranodex.secapps.util.Logger;

/**
 * 직전 거래 영수증을 다시 인쇄하는 부가 기능 화면.
 */
public class AddFunc extends MenuActivity {
    StoreInfo storeInfo;

    private void buildNavBar() {
        String message = null;
        if (TranPrefs.isInitialized(getActivity())) {
            int dealCode = TranPrefs.getDealCode(getActivity());
            // Only deal codes whose lengthForCode is 1 or 4 have something to reprint; any other
            // length sets the no-content message.
            int lengthForCode = PacketCodes.lengthForCode(dealCode);
            if (1 != lengthForCode && 4 != lengthForCode) {
                message = "인쇄할 내용이 없습니다.";
            } else {
                // 인쇄 가능 여부
                if (TranPrefs.getTranString(getActivity(), 23042).equals("N")) {
                    message = "인쇄가 불가능 합니다.";
                } else {
                    String tranDate = TranPrefs.getTranString(getActivity(), 1000);
                    String storeCode = TranPrefs.getTranString(getActivity(), 1005);

                    // If either value is empty, the method stops here with the missing store info
                    // dialog, before the database is opened.
                    if (0 == tranDate.length() || 0 == storeCode.length()) {
                        showDialogAndFinish(2, "가맹점 정보확인", "가맹점 정보가 없습니다");
                        return;
                    } else {
                        StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
                        StoreInfo storeInfo = dao.findStoreInfo(storeCode, tranDate);
                        // The DAO is closed straight after the lookup, before the printer is
                        // created, so it is not held open during printing.
                        dao.close();
                        if (null == storeInfo) {
                            showDialogAndFinish(2, "가맹점 정보확인", "가맹점 정보가 없습니다");
                            return;
                        }

                        // The screen stays open until one of these callbacks runs: onComplete only
                        // finishes, while onError shows the error code before finishing.
                        ReceiptPrinter printer = new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
                            @Override
                            public void onComplete() {
                                finish();
                            }

                            @Override
                            public void onError(int errorCode) {
                                showDialogAndFinish(2, "프린트 출력 오류!", "프린트 출력 도중 오류가 발생하였습니다. (오류 코드:" + errorCode + ")");
                            }
                        }, storeInfo);
                        printer.setExternalData(true);
                        return;
                    }
                }
            }
        } else {
            message = "직전 거래 내역이 없습니다.";
        }
        // Every path that does not return above has set message, so this dialog always has text.
        showDialogAndFinish(2, "오류!", message);
    }

    private void initPrintAction() {
        addButton(new MenuEntry(1, "직전거래 재 인쇄"));
        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int resultCode, int serialNum, int scrollIndex) {
                // Only a selection reported with this result code and serial number 1, the single
                // button added above, triggers the reprint.
                if (resultCode == 31006) {
                    if (serialNum == 1) {   // 직전거래 재 인쇄
                        try {
                            buildNavBar();
                        } catch (Exception e) {
                            // Exceptions from the reprint are logged and not passed on to the
                            // caller.
                            Logger.log(e);
                        }

                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("부가 기능");
        initPrintAction();
        storeInfo = this.getIntent().getParcelableExtra("storeInfo");
    }
}
