/*
 * Lists the stored multi-business merchants as menu buttons and prints the details of the one
 * chosen. loadMerchantList builds the buttons from MultiCatStore slots, and the selection handler
 * sets the chosen slot index before buildNavBar starts the print.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.preferences.MultiCatStore;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

public class SubPrintMerchantInfoMenu extends MenuActivity {

	private void buildNavBar() {
		// Starts transaction 240, then prints with no StoreInfo; a completed print only closes the
		// current dialog.
		CommNative.initTranParam(240); // 다중사업자 정보 출력

		new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
			@Override
			public void onComplete() {
				dismissCurrentDialog();
			}

			@Override
			public void onError(int errorCode) {
				showErrorDialog(
						2,
						"프린트 출력 오류!",
						"프린트 출력 도중 오류가 발생하였습니다. 다시 시도해 주세요.");
			}
		}, null).startPrint();
	}

	private void loadMerchantList() {
		String storeName = null;
		String subCatId = null;
		String facId = null;

		// Checks slots 0 to 10, eleven in all. A slot is listed only if its name is non-empty and
		// both IDs are exactly ten characters, and its button id is the slot plus one, so slot 0
		// becomes button 1.
		for (int i = 0; i <= 10; i++) {
			storeName = MultiCatStore.getStoreName(getActivity(), i);
			subCatId = MultiCatStore.getSubCatId(getActivity(), i);
			facId = MultiCatStore.getSubCompNum(getActivity(), i);

			if (storeName != null && storeName.length() != 0
					&& subCatId != null && 10 == subCatId.length()
					&& facId != null && 10 == facId.length()) {
				addButton(new MenuEntry(i + 1, storeName.trim()));
			}
		}

		setListener(new NavigableActivity.ResultListener() {
			public void onResult(final int reqCode, final int arg1,
					final int arg2) {
				try {
					switch (reqCode) {
					case 31006:
						// arg1 is the button id, so subtracting one gives the slot index used when
						// the buttons were built.
						if (MultiCatStore
								.getStoreName(getActivity(), arg1 - 1)
								.length() == 0) {
							showTimedMessage("가맹점 정보가 없습니다.");

						} else {
							// The chosen slot index is set before buildNavBar starts the print.
							MultiCatStore.setSubCatIndex(arg1 - 1);

							buildNavBar();
						}
						break;
					}

				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("다중 사업자 정보");

		loadMerchantList();
	}
}
