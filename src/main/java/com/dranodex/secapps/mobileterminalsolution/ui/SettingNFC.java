/*
 * Shows an NFC settings form with one on/off combo for the PAYON flag in TerminalSettings. The
 * combo opens on the saved flag, and the result listener writes each new choice back at once.
 * Switching off while the MSR dongle is not in use is refused instead.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingNFC extends InputFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("NFC 설정");
		openSplash();
	}

	private void openSplash() {
		// Selection index 1 is the first option (off) and 2 the second (on), so a saved true
		// preselects 2.
		addComboItem(new ComboItem(1000, "PAYON 사용","비사용", "사용"
				, TerminalSettings.isPayonUse(getActivity()) ? 2 : 1));

		setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int wID, int cmdCode, int responseCode) {
				if (wID != 31004) return;

				try {
					if (cmdCode == 1000) {
						if (responseCode == 2) {
							TerminalSettings.setPayonUse(getActivity(), true);
						}
						else
						{
							// PAYON can only be turned off while the dongle is available as another payment method
							if (TerminalSettings.isUsingMSR(getActivity()) == true) {
								TerminalSettings.setPayonUse(getActivity(), false);
							}
							else {
								// The stored flag is left on, and this dialog closes the screen.
								showDialogAndFinish(2, "설정 오류!",
										"비사용 설정 불가! 결제 가능한 수단이 없습니다.");
							}
						}
					}
				}
				catch (Exception ex) {Logger.error(ex);}
			}
		});
	}
}
