/*
 * Shows a one-combo form for the PIN pad enabled flag in TerminalSettings; the combo opens on the
 * saved state and each choice is stored at once.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingPINPad extends InputFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("핀패드 설정");
		openSplash();
	}

	private void openSplash() {
		// Combo id 1 must match the cmdCode check in the listener below.
		addComboItem(new ComboItem(1, "핀패드 사용","비사용", "사용"
				, TerminalSettings.isPinPadEnabled(getActivity()) ? 2 : 1));

		setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int wID, int cmdCode, int responseCode) {
				if (wID != 31004) return;

				try {
					if (cmdCode == 1) {
						// Only response 2 enables; every other code disables.
						if (responseCode == 2) {
							TerminalSettings.setPinPadEnabled(getActivity(), true);
						}
						else TerminalSettings.setPinPadEnabled(getActivity(), false);
					}
				}
				catch (Exception ex) {Logger.error(ex);}
			}
		});
	}
}
