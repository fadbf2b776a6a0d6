/*
 * Shows a receipt settings form with two combos, one for printing the date and time on receipts
 * and one for auto-saving slips, each opening on its saved TerminalSettings value. The listener
 * routes each change by combo id to the matching setter.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingReceipt extends InputFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("영수증 설정");
		openSplash();
	}

	private void openSplash() {
		addComboItem(new ComboItem(1000, "시간 인쇄 여부","비사용", "사용"
				, TerminalSettings.isReceiptDateTimePrint(getActivity()) ? 2 : 1));

		addComboItem(new ComboItem(1001, "전표 자동 보관","비사용", "사용"
				, TerminalSettings.isAutoSaveReceipt(getActivity()) ? 2 : 1));

		setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int wID, int cmdCode, int responseCode) {
				if (wID != 31004) return;

				try {
					// cmdCode is the combo id given at creation, 1000 or 1001; other ids are
					// ignored.
					if (cmdCode == 1000) {
						// Response 2 selects the second option (on); any other code stores off.
						if (responseCode == 2) {
							TerminalSettings.setReceiptDateTimePrint(getActivity(), true);
						}
						else TerminalSettings.setReceiptDateTimePrint(getActivity(), false);
					}
					else if (cmdCode == 1001) {
						if (responseCode == 2) {
							TerminalSettings.setAutoSaveReceipt(getActivity(), true);
						}
						else TerminalSettings.setAutoSaveReceipt(getActivity(), false);
					}
				}
				catch (Exception ex) {Logger.error(ex);}
			}
		});
	}
}
