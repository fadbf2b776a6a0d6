/*
 * Lets the user pick one of four receipt kinds and opens Cash with the pick as its type. For a PG
 * store, every pick except 3 first goes through PGFillerActivity. Its result returns the filler
 * text and the pick, and onActivityResult then opens Cash with both.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.util.Logger;

public class CashTypeSelect extends MenuActivity {

    StoreInfo storeInfo;

    /**
     * type travels as a decimal string in "extraCashType", which Cash parses back; the filler
     * extra is left out when it is null.
     */
    private void startCash(int type, String pgFiller) {
        Intent intent = new Intent(getActivity(), Cash.class);
        intent.putExtra("extraCashType", String.valueOf(type));

        intent.putExtra("storeInfo", storeInfo);
        if (pgFiller != null) {
            intent.putExtra("pgFiller", pgFiller);
        }

        startActivity(intent);
    }


    private void buildNavBar() {
        addButton(new MenuEntry(1, "소비자 소득공제"));
        addButton(new MenuEntry(2, "사업자 지출증빙"));
        addButton(new MenuEntry(3, "일반 영수증"));
        addButton(new MenuEntry(4, "자진 발급"));

        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int screenId, int command, int extra) {
                if (screenId == 31006) {
                    try {
                        // Entry ids 1 to 4 are the types Cash expects; the chosen id goes along as
                        // "index" so it comes back with the result.
                        if (command != 3 && storeInfo.serverType.compareTo("PG")==0) {

                            Intent pgFillerIntent = new Intent(getApplicationContext(), PGFillerActivity.class);

                            pgFillerIntent.putExtra("storeInfo", storeInfo);
                            pgFillerIntent.putExtra("index", command);

                            startActivityForResult(pgFillerIntent, 10000);
                        } else {
                            startCash(command, null);
                        }
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled results and other request codes are ignored. If
        // "index" is missing, the type becomes -1.
        if(requestCode==10000 && resultCode== -1)
        {
            String filler = data.getStringExtra("filler");
            int index = data.getIntExtra("index",-1);
            startCash(index,filler);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("현금 영수증 거래");


        buildNavBar();

        // Read after the menu is built; the field is only used from later callbacks.
        storeInfo = getIntent().getParcelableExtra("storeInfo");

    }
}
