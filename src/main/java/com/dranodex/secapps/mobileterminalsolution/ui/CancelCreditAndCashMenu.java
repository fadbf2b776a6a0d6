/*
 * Offers five cancel types and opens the Cancel screen with extras that describe the chosen one,
 * passing along the store info this screen received. For stores whose serverType is "PG", every
 * entry except 4 first opens PGFillerActivity for a result. Its filler text and index then feed
 * the same startCancelActivity call. The serial numbers of the menu entries are the ids that
 * startCancelActivity switches on.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.util.Logger;

public class CancelCreditAndCashMenu extends MenuActivity{

    StoreInfo storeInfo;

    private void startCancelActivity(int id, String pgFiller) {
        // Entry 1 is a credit cancel, and entries 2 to 5 are cash cancels whose extraCashType
        // equals the id; for example, id 3 gives cashTranCancel with extraCashType 3.
        Intent intent = new Intent(getActivity(), Cancel.class);
        switch (id) {
            case 1:	// 신용 거래 취소
                intent.putExtra("cancelType", "normalCancel");
                intent.putExtra("cancelTranType", "creditTranCancel");
                break;
            case 2:	// 소비자 소득공제
                intent.putExtra("cancelType", "normalCancel");
                intent.putExtra("cancelTranType", "cashTranCancel");
                intent.putExtra("extraCashType", 2);
                break;
            case 3:	// 사업자 지출증빙
                intent.putExtra("cancelType", "normalCancel");
                intent.putExtra("cancelTranType", "cashTranCancel");
                intent.putExtra("extraCashType", 3);
                break;
            case 4:// 일반영수증
                intent.putExtra("cancelType", "normalCancel");
                intent.putExtra("cancelTranType", "cashTranCancel");
                intent.putExtra("extraCashType", 4);
                break;
            case 5:	// 자진 발급
                intent.putExtra("cancelType", "normalCancel");
                intent.putExtra("cancelTranType", "cashTranCancel");
                intent.putExtra("extraCashType", 5);
                break;
        }
        // An id outside 1 to 5, such as the -1 default in onActivityResult, adds no cancel extras,
        // but Cancel is still started with the store info.
        intent.putExtra("storeInfo", storeInfo);

        // The filler extra is only added when the PG filler step supplied one.
        if (null != pgFiller){
            intent.putExtra("pgFiller", pgFiller);
        }
        startActivity(intent);

    }


    private void buildNavBar() {
        addButton(new MenuEntry(1, "신용 거래 취소"));
        addButton(new MenuEntry(2, "소비자 소득공제"));
        addButton(new MenuEntry(3, "사업자 지출증빙"));
        addButton(new MenuEntry(4, "일반 영수증 취소"));
        addButton(new MenuEntry(5, "자진 발급 취소"));

        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int resultCode, int serialNum, int scrollIndex) {
                if (resultCode == 31006) {
                    try {
                        // PG 가맹점은 추가 정보를 먼저 입력받는다.
                        if (serialNum != 4 && storeInfo.serverType.compareTo("PG") == 0) {
                            Intent intent = new Intent(getApplicationContext(), PGFillerActivity.class);
                            intent.putExtra("storeInfo", storeInfo);
                            // The index travels with the request so that onActivityResult can tell
                            // which entry to open once the filler is entered.
                            intent.putExtra("index", serialNum);

                            startActivityForResult(intent, 10000);
                        } else {
                            startCancelActivity(serialNum, null);
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    }

                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10000) {
            // A filler step that returns without RESULT_OK starts nothing and leaves this menu
            // showing.
            if (resultCode == RESULT_OK) {
                String pgFiller = data.getStringExtra("filler");
                int index = data.getIntExtra("index", -1);
                startCancelActivity(index, pgFiller);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("취소 거래 선택");
        buildNavBar();
        // The listener reads storeInfo only when an entry is selected, so setting it after
        // buildNavBar is still in time.
        storeInfo = this.getIntent().getParcelableExtra("storeInfo");
    }
}
