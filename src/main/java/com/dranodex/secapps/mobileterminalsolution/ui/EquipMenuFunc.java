/*
 * Settings menu for attached equipment. It shows five numbered buttons and registers a listener
 * that, for event type 31006, opens the settings screen matching the button index. The signature
 * pad entry is the exception: it only shows an error dialog.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.util.Logger;

public class EquipMenuFunc extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("부가장비 설정");
        buildNavBar();
    }


    /* 부가장비 메뉴 만들기 */
    private void buildNavBar() {
        // Button ids 1 to 5 are the index values matched in the listener below.
        this.addButton(new MenuEntry(1, "서명패드"));
        this.addButton(new MenuEntry(2, "핀패드"));
        this.addButton(new MenuEntry(3, "동글"));
        this.addButton(new MenuEntry(4, "프린터"));
        this.addButton(new MenuEntry(5, "NFC"));
        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int type, int index, int kind) {
                // Only type 31006 is handled. Other types, and indexes outside 1 to 5, do nothing.
                switch(type) {
                    case 31006:
                        try {
                            switch (index) {
                                case 1:
                                    // Index 1 never opens a screen; it reports that this terminal
                                    // supports only electronic slip storage (DESC) transactions.
                                    showErrorDialog(1, "설정 변경 불가!", "이 단말기는 전자 전표 보관(DESC) 거래만 가능한 기종 입니다.");
                                    break;
                                case 2:
                                    startActivity(new Intent(getActivity(), SettingPINPad.class));
                                    break;
                                case 3:
                                    startActivity(new Intent(getActivity(), SettingDongle.class));
                                    break;
                                case 4:
                                    startActivity(new Intent(getActivity(), SettingPrint.class));
                                    break;
                                case 5:
                                    startActivity(new Intent(getActivity(), SettingNFC.class));
                                    break;

                            }
                        } catch (Exception ex) {
                            // Exceptions from starting a settings screen are logged, and the menu
                            // stays open.
                            Logger.logError(ex);
                        }
                        break;
                }
            }
        });
    }
}
