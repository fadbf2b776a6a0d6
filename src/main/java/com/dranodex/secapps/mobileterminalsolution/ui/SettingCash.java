/*
 * Shows two yes/no combo items for the cash settings, each seeded from TerminalSettings. Each
 * change is written straight back through the listener, so there is no separate save step.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;

public class SettingCash extends InputFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("현금거래 설정");
		setupItems();
	}

	/** 화면에 표시할 내용을 정의 */
	private void setupItems() {
		// A combo value of 2 maps to true and any other value to false, both when seeding and when
		// saving.
		final int USE = 2;
		final int NOT_USE = 1;

		int receiptSaveMode = TerminalSettings.isCashReceiptSave(getActivity()) ? USE : NOT_USE;
		int receiveUse = TerminalSettings.isCashReceiveUse(getActivity()) ? USE : NOT_USE;

		addComboItem(new ComboItem(1001, "현금 수령액", "비사용", "사용", receiveUse));
		addComboItem(new ComboItem(1000, "일반영수증저장", "비사용", "사용", receiptSaveMode));

		setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int eventCode, int iID, int selected) {
				try {
					switch (eventCode) {
					case 31004:
						// Only items 1000 and 1001 are persisted on event 31004; other items and
						// events are ignored.
						if (iID == 1000)
							TerminalSettings.setCashReceiptSave(getActivity(), (USE == selected));
						else if (iID == 1001)
							TerminalSettings.setCashReceiveUse(getActivity(), (USE == selected));
						break;
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});
	}
}
