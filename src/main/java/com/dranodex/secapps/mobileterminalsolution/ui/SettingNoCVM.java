/*
 * Shows a one-combo form that toggles the NoCVM option in TerminalSettings, opening on the saved
 * value and storing each change through applyNoCvmOption.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingNoCVM extends InputFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("NoCVM 설정");
		openSplash();
	}

	private void openSplash() {
		addComboItem(new ComboItem(1000, "NoCVM 사용","비사용", "사용"
				, true == TerminalSettings.isNoCVMOption(getActivity()) ? 2 : 1));

		setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int wID, int cmdCode, int responseCode) {
				// Only events tagged 31004 carry combo choices here; any other tag is ignored.
				if (wID != 31004) return;

				try {
					applyNoCvmOption(cmdCode, responseCode);
				} catch (Exception ex) {
					Logger.error(ex);
				}
			}
		});
	}

	/**
	 * Index 1 turns the option off; any other response, normally 2, turns it on, so an unexpected
	 * code enables it.
	 */
	private void applyNoCvmOption(int cmdCode, int responseCode) {
		if (cmdCode == 1000) {
			if (responseCode == 1) {
				TerminalSettings.setNoCVMOption(getActivity(), false);
			}
			else TerminalSettings.setNoCVMOption(getActivity(), true);
		}
	}
}
