/*
 * Shows a terminal settings menu with eight buttons, ids 1–4 and 6–9. Only id 7 does real work: it
 * opens a two-item list dialog. The first item looks up the main store and prints it with
 * ReceiptPrinter, finishing this screen once printing completes. The second item starts
 * SpFuncDonglePair with "extraWorkType" set to "1". Every other id only shows a dialog.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;

public class SpFuncManagerInfo extends MenuActivity {
    static final String TAG = "SpFuncManagerInfo";
    /**
     * Set from the "storeInfo" intent extra in onCreate, and replaced by buildPages whenever a
     * main store is found.
     */
    StoreInfo storeInfo;

    private void buildPages(){
        short localTranCode = 241;
        // Transaction parameters are initialised with code 241 before the lookup, even when the
        // lookup then finds no store.
        CommNative.initTranParam(localTranCode);

        StoreInfoDao dao = new StoreInfoDao(getApplicationContext());
        StoreInfo storeInfo = dao.findMainStoreInfo();
        // With no main store, nothing is printed and no message is shown.
        if( storeInfo == null )
        {
            return;
        }
        this.storeInfo = storeInfo;

        // On success the open dialog is dismissed and the activity closes. On error only an error
        // dialog appears, so the user stays on this menu and can retry.
        ReceiptPrinter p = new ReceiptPrinter(this, new ReceiptPrinter.PrintCallback() {
            @Override
            public void onComplete() {
                dismissCurrentDialog();
                finish();
            }

            @Override
            public void onError(int errorFlag) {
                showErrorDialog(2, "프린트 출력 오류!", "프린트 출력 도중 오류가 발생하였습니다. 다시 시도해 주세요.");
            }
        }, storeInfo);

        p.startPrint();

    }

	private void showSecurityMenu(){

		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add("기본 정보 출력");
		menuList.add("무결성 점검");
		
		ListDialog secureMenu = new ListDialog(SpFuncManagerInfo.this, menuList, new ListDialog.ItemSelectedListener() {
			@Override
			public void onItemSelected(int dialogType, int dialogAction) {
				// dialogAction is the index into menuList: 0 is the first entry (print) and 1 the
				// second.
				switch (dialogAction) {
				case 0:
					buildPages();
					break;
				case 1:
					Intent intent = new Intent(getActivity(), SpFuncDonglePair.class);
                	// The work type is passed as the string "1", not as an int.
                	intent.putExtra("extraWorkType", String.valueOf(1));
                    startActivity(intent);
					break;
				default:
				}
			}
		});
		secureMenu.setCancelable(false);
		secureMenu.setTitleText("정보 보안 기능 설정");
		secureMenu.show();
	}
	
    private void setupMenu() {
        addButton(new MenuEntry(1, "키인설정"));
        addButton(new MenuEntry(2, "정산방식설정"));
        addButton(new MenuEntry(3, "거래일련번호"));
        addButton(new MenuEntry(4, "A/S번호 변경"));
        addButton(new MenuEntry(6, "EMV 설정"));
        addButton(new MenuEntry(7, "단말 정보 출력"));
        addButton(new MenuEntry(8, "LCD 설정"));
        addButton(new MenuEntry(9, "프린터 설정"));

        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int resultCode, int focusedId, int flag) {
                try {
                    // Every other result code is ignored.
                    if (resultCode != 31006) { return;}

                    switch (focusedId) {
                    case 1:
                        showErrorDialog(3, "서비스 불가!", "카드 번호 직접 입력은 불가능 합니다.");
                        break;
                    case 3:
                        showErrorDialog(3, "서비스 불가!", "가맹점관리 메뉴에서 설정하세요");
                        break;
                    case 7:
                        showSecurityMenu();
                        return;

                    // Covers ids 2, 4, 6, 8 and 9.
                    default:
                        showErrorDialog(3, "서비스 예정!", "본 기능은 서비스 추후 서비스 예정 입니다.");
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
        setTitle("단말기 설정");
        setupMenu();
        Intent i = getIntent();
        // getParcelableExtra returns null when the extra is absent. In that case storeInfo stays
        // null until buildPages finds a main store.
        this.storeInfo = (StoreInfo)i.getParcelableExtra("storeInfo");
    }

}
