/*
 * Shows a developer menu with four entries, plus a fifth that appears only when Logger reports
 * debug mode. The listener acts only on result code 31006. Entries 1–3 show a not-yet-available
 * dialog, entry 4 opens MenuFunc with "secureMenu" set to true, and entry 5 opens
 * SettingLogServer.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.util.Logger;

public class SpFunc1486 extends MenuActivity {

	private void buildNavBar(){

        addButton(new MenuEntry(1, "H/W 테스트"));
        addButton(new MenuEntry(2, "단말정보관리"));
        addButton(new MenuEntry(3, "통신테스트"));
        addButton(new MenuEntry(4, "정보보안기능"));
        // Without debug mode, id 5 is never added, so the case 5 branch cannot be reached.
        if (Logger.isDebugMode()) {
            addButton(new MenuEntry(5, "디버그서버설정"));
        }
        
        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int resultCode, int focusedId, int flag) {
                try {
                    // Every other result code is ignored.
                    if (resultCode != 31006) { return; }
                    switch (focusedId) {
                    case 1: case 2: case 3:
                        showErrorDialog(3, "서비스 예정!", "본 기능은 서비스 추후 서비스 예정 입니다.");
                        break;
                    case 4:
                        Intent intent = new Intent(getActivity(), MenuFunc.class);
                        intent.putExtra("secureMenu", true);
                        startActivity(intent);
                        // Both navigation cases finish this menu after starting the next screen,
                        // so going back skips it.
                        finish();
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), SettingLogServer.class));
                        finish();
                        break;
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
        setTitle("개발자 설정");
        buildNavBar();
    }

}
