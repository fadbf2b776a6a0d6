/*
 * Shows the transaction settings menu and opens the matching settings screen when an entry is
 * chosen. initView adds six entries whose ids 1–6 are the same numbers openSetting switches on.
 * The listener reacts only to event 31006 and passes the chosen id to openSetting, which starts
 * the screen for that id.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.util.Logger;

public class SettingTranConfig extends MenuActivity {
    private void initView() {
        this.addButton(new MenuEntry(1, "부가세 설정"));
        this.addButton(new MenuEntry(2, "봉사료 설정"));
        this.addButton(new MenuEntry(3, "할부 설정"));
        this.addButton(new MenuEntry(4, "영수증 설정"));
        this.addButton(new MenuEntry(5, "현금거래 설정"));
        this.addButton(new MenuEntry(6, "NoCVM 설정"));
        this.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int event, int itemId, int value) {
                if (event == 31006) {
                    try {
                        SettingTranConfig.this.openSetting(itemId);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }

            }
        });
    }

    /**
     * Each menu id maps to one activity class. An id with no mapping returns before any Intent is
     * started, so an unknown id does nothing.
     */
    public void openSetting(int menuId) {
        Intent intent;
        switch(menuId) {
            case 1:
                intent = new Intent(this.getActivity(), SettingSurtax.class);
                break;
            case 2:
                intent = new Intent(this.getActivity(), SettingServiceTip.class);
                break;
            case 3:
                intent = new Intent(this.getActivity(), SettingInstallment.class);
                break;
            case 4:
                intent = new Intent(this.getActivity(), SettingReceipt.class);
                break;
            case 5:
                intent = new Intent(this.getActivity(), SettingCash.class);
                break;
            case 6:
                intent = new Intent(this.getActivity(), SettingNoCVM.class);
                break;
            default:
                return;
        }

        // The menu stays on the back stack, so closing the settings screen returns to this menu.
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("거래 설정 메뉴");
        this.initView();
    }
}
