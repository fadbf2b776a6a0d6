/*
 * Shows an admin menu with three entries. Entry 2 does not reset anything directly. It opens a
 * yes/no dialog with button code 1001, and the reset runs only when the listener later receives
 * result 31002 with flag 1001 and focusedId 10002. The reset clears connection, transaction,
 * terminal, stored-data, signature and dongle-auth state, then sets the transaction counter to 1
 * and forces a restart.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionCounter;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.util.Logger;

public class SpFunc2670 extends MenuActivity {
    
	private void buildNavBar(){
		addButton(new MenuEntry(1, "단말설정"));
		addButton(new MenuEntry(2, "메모리초기화"));
		addButton(new MenuEntry(3, "기타설정"));
		
		setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int resultCode, int focusedId, final int flag) {
				try {
					// Non-31006 results are only examined for the reset confirmation. Any other
					// outcome, including choosing the second button, falls through to the plain
					// return.
					if (resultCode != 31006) {
                		// confirmation of the memory reset dialog (request 1001)
                		if (resultCode == 31002 && flag == 1001 && focusedId == 10002){
                        	ConnInfoPrefs.clearConnInfo(getActivity());
                        	TranPrefs.clearTranInfo(getActivity());
                        	TerminalSettings.clearSettings(getActivity());
                        	TransactionRData.clearRData(getActivity());
                        	// The counter restarts at 1 rather than 0.
                        	TransactionCounter.setTrCount(getActivity(), 1);
                        	SignRecords.resetSignTable(getActivity());
                        	DongleAuthPrefs.clearAuth(getActivity());
                        	// Ends with a dialog that exits, because the cleared settings require
                        	// the app to start again.
                        	showDialogThenExit(1, "잠깐!", "초기화가 완료되었습니다. 다시 시작해 주세요.");
                        	return;
                		}
                		return;
                	}
					switch (focusedId) {
					
					case 1:
						startActivity(new Intent(getActivity(), SpFuncManagerInfo.class));
                        break;
					case 2:
						// The 1001 passed here comes back as the listener's flag. Changing it
						// without changing the check above would disable the reset.
						showDialogWithButtonCode(1, 1001, "진행 확인!", "설정 데이터 및 거래 내역이 모두 삭제 됩니다. 계속 하시겠습니까?", "예", "아니오");
						break;
					case 3:
						showErrorDialog(3, "서비스 예정!", "본 기능은 서비스 추후 서비스 예정 입니다.");
						break;
					default:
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
        setTitle("관리자 설정");
        buildNavBar();
    }

}
