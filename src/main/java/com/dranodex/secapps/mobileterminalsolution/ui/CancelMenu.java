/*
 * Offers two cancel paths for a store: entry 1 hands the store from the launching intent to
 * CancelCreditAndCashMenu, and entry 2 cancels the most recent transaction saved in TranPrefs.
 * Menu picks arrive through the listener set in setupMenu and go to handleMenuItem. For entry 2 it
 * asks getLastTranCancelType whether the saved transaction can be cancelled and how. It then looks
 * up the store recorded with that transaction and opens Cancel for a credit cancel or EmvQrControl
 * otherwise.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.terminal.PacketCodes;
import com.dranodex.secapps.util.Logger;

public class CancelMenu extends MenuActivity {

    /**
     * Store passed in by the launching intent; only the first entry uses it.
     */
    StoreInfo storeInfo;

    private void setupMenu() {
        addButton(new MenuEntry(1, "신용/현금 취소"));
        addButton(new MenuEntry(2, "직전거래 취소"));
        addAlert(new AlertItem(1000, 1, "직전 거래 취소는 신용 거래만 가능합니다."));

        // Only events from screen 31006 count as menu picks; exceptions are logged so a failed
        // screen launch does not escape the callback.
        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int screenId, int command, int extra) {
                if (screenId == 31006) {
                    try {
                        handleMenuItem(command);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            }
        });
    }


    /**
     * command is the MenuEntry id, so cases 1 and 2 must match the buttons added in setupMenu; any
     * other id does nothing.
     */
    public void handleMenuItem(int command) {
        switch (command) {
            case 1:
                Intent intentSwiping = new Intent(getActivity(), CancelCreditAndCashMenu.class);
                intentSwiping.putExtra("storeInfo", storeInfo);
                startActivity(intentSwiping);
                break;
            case 2:
                int errNdx = getLastTranCancelType();

                String message = null;

                // Zero means nothing can be cancelled, so the store lookup is skipped and the
                // third error dialog is shown.
                if (errNdx != 0) {
                    String merchantId = TranPrefs.getTranString(getActivity(), 1000);
                    String storeId = TranPrefs.getTranString(getActivity(), 1005);

                    // Both the merchant id and the store id of the last transaction must be
                    // non-empty to find the store it ran under.
                    if (merchantId.length() > 0 && storeId.length() > 0) {
                        StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
                        // This local shadows the field, so the last-transaction path uses the
                        // store saved with that transaction, not the one passed to this menu. The
                        // DAO is closed before the result is used.
                        StoreInfo storeInfo = dao.findStoreInfo(storeId, merchantId);
                        dao.close();

                        if (storeInfo != null) {

                            Intent intent = null;

                            // Type 1 opens Cancel as a credit cancel; any other nonzero type,
                            // which getLastTranCancelType only returns as 2, opens EmvQrControl
                            // with the justCancel flag.
                            if (errNdx == 1) {
                                intent = new Intent(getActivity(), Cancel.class);
                                intent.putExtra("cancelType", "justCancel");
                                intent.putExtra("cancelTranType", "creditTranCancel");
                                intent.putExtra("storeInfo", storeInfo);
                            } else {
                                intent = new Intent(this, EmvQrControl.class);
                                intent.putExtra("storeInfo", storeInfo);
                                intent.putExtra("justCancel", "1");
                            }

                            startActivity(intent);


                        } else {
                            String title = "직전 거래 취소 불가!";
                            message = "가맹점 정보를 찾을 수 없습니다.";
                            showErrorDialog(1, title, message);
                        }
                    } else {
                        String title = "직전 거래 없음!";
                        message = "직전 취소 대상 거래가 아닙니다.";
                        showErrorDialog(1, title, message);
                    }
                } else {
                    String title = "직전 거래 없음!";
                    message = "취소할 거래가 없습니다.";
                    showErrorDialog(1, title, message);
                }

                break;
        }

    }

    // 0: no cancellable last transaction, 1: credit cancel, 2: EMV/QR cancel
    protected int getLastTranCancelType() {
        int result = 0; //에러

        // Both guards return 0 before any field is read: nothing has been saved yet, or
        // PacketCodes does not accept the deal code.
        if (TranPrefs.isInitialized(getActivity()) == false)
            return result;

        if (PacketCodes.isSpecialCode(TranPrefs.getDealCode(getActivity())) == false)
            return result;

        int dealCode = TranPrefs.getDealCode(getActivity());
        String replyCode = TranPrefs.getTranString(getActivity(), 23001);
        String cardLblFlg = TranPrefs.getTranString(getActivity(), 23012);

        if (replyCode == null || cardLblFlg == null)
            return result;

        // Example: deal code 96 with reply code "05" returns 1 and with "03" returns 2. Deal code
        // 66 with a label other than the two listed falls through to 0, as does any other deal
        // code.
        if (dealCode == 16) {
            if (replyCode.equals("0O"))
                return 2;
            if (cardLblFlg.equals("KY"))
                return 2;

            return 1;

        } else if (dealCode == 96) {
            if (replyCode.equals("03"))
                return 2;

            return 1;

        } else if (dealCode == 66) {
            if (cardLblFlg.equals("AY"))
                return 2;

            if (cardLblFlg.equals("WC"))
                return 2;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("취소 메뉴");
        setupMenu();

        // Read after setupMenu, but the field is only used from later listener callbacks, so this
        // order works.
        storeInfo = getIntent().getParcelableExtra("storeInfo");
    }
}
