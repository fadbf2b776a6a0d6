/*
 * Shows the terminal settings menu with six entries and routes selections, accepting only result
 * code 31006. Entries 3 and 4 only show a not-yet-available dialog. The others start their screens
 * without finishing this one, so the back key returns here.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.util.Logger;

public class SpFunc7001 extends MenuActivity {
	private void buildNavBar(){

        addButton(new MenuEntry(1, "가맹점정보관리"));
        addButton(new MenuEntry(2, "거래설정"));
        addButton(new MenuEntry(3, "서비스설정"));
        addButton(new MenuEntry(4, "주유소설정"));
        addButton(new MenuEntry(5, "통신설정"));//서버접속
        addButton(new MenuEntry(6, "부가장비"));

        // Read once while the menu is built and captured by the listener. Entry 1 receives this
        // same value as the "scaleRate" extra.
        final float scaleRate = getScale();

        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int resultCode, int focusedId, int flag) {
                try {
                    if (resultCode != 31006) { return; }

                    switch (focusedId) {

                        case 1:

                            // Only this entry passes extra data to the screen it opens.
                            Intent intent = new Intent(getActivity(), SpFuncMchInfoDownTotal.class);
                            intent.putExtra("scaleRate", scaleRate);
                            startActivity(intent);
                            return;

                        case 2: // 거래설정

                            startActivity(new Intent(getActivity(), SettingTranConfig.class));
                            break;

                        case 3: case 4:
                            showErrorDialog(3, "서비스 예정!", "본 기능은 서비스 추후 서비스 예정 입니다.");
                            return;

                        // Opens the server connection form that edits the ConnInfoPrefs keys.
                        case 5:

                            startActivity(new Intent(getActivity(), SettingVANServer.class));
                            break;

                        case 6:

                            startActivity(new Intent(getActivity(),EquipMenuFunc.class));
                            break;

                        default: break;
                    }

                } catch (Exception e) {

                    Logger.logException(e);

                }
            }

        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("단말기 설정");
        buildNavBar();
    }
}
