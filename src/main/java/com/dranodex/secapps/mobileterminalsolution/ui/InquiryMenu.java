/*
 * Shows a four-entry inquiry menu and turns each selection into the next step. The first three
 * entries start another screen: InquiryTranList with a SearchType extra, or InquiryPeriod. The
 * fourth entry only opens a confirmation dialog. The listener installed in buildNavBar routes menu
 * events to handleMenuItem. It routes the dialog's answer to a branch that resets the sign table,
 * deletes every file in the app's external pictures directory and then calls
 * showTimedDialogAndExit.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.dranodex.secapps.mobileterminalsolution.MenuActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.SignRecords;
import com.dranodex.secapps.util.Logger;

import java.io.File;

public class InquiryMenu extends MenuActivity {

    /**
     * Maps an entry ID to an Intent. Entries 1 and 2 both open InquiryTranList but pass SearchType
     * 2 and 1 respectively, so the entry ID and the search type differ. Entry 4 returns early
     * because the dialog answer, not this method, drives what happens next. Unknown IDs are
     * ignored.
     */
    private void handleMenuItem(int iID) {
        Intent intent = new Intent();
        switch (iID) {
            case 1:
                intent.setClass(this, InquiryTranList.class);
                intent.putExtra("SearchType", 2);
                break;
            case 2:
                intent.setClass(this, InquiryTranList.class);
                intent.putExtra("SearchType", 1);
                break;
            case 3:
                intent.setClass(this, InquiryPeriod.class);
                break;
            case 4:
                // confirmation dialog; the answer comes back through the listener with code 1001
                showDialogWithButtonCode(1, 1001, "거래 삭제!!",
                        "거래 내역 및 저장된 영수증이 모두 삭제됩니다. 계속할까요?", "예", "아니오");
                return;
            default:
                return;
        }
        // Reached only for IDs 1 to 3, since every other case returns first.
        startActivity(intent);
    }

    private void buildNavBar() {
        // These IDs are the iID values that handleMenuItem switches on when a 31006 event arrives.
        addButton(new MenuEntry(1, "월별 내역 조회"));
        addButton(new MenuEntry(2, "일별 내역 조회"));
        addButton(new MenuEntry(3, "기간별 내역 조회"));
        addButton(new MenuEntry(4, "내역 삭제"));

        setListener(new NavigableActivity.ResultListener() {

            @Override
            public void onResult(int iControlType, int iID, int iValue) {
                try {
                    Logger.log("(InquiryMenu)Activity Events!!! *************");
                    Logger.log("iControlType = " + iControlType);
                    Logger.log("iID = " + iID);
                    Logger.log("iValue = " + iValue);
                    Logger.log("**************************************");

                    // 31006: menu item selected, 31002: dialog answer
                    if (iControlType == 31006) {

                        handleMenuItem(iID);

                    } else if (iControlType == 31002) {

                        // answer to the delete confirmation dialog
                        if (iValue == 1001 && iID == 10002) {

                            // Sign records are reset before the receipt files are removed.
                            SignRecords.resetSignTable(getActivity());

                            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                            // Deletes each entry listed directly in the app-specific pictures
                            // directory; the boolean returned by delete is not checked.
                            for (File f : dir.listFiles()) {
                                f.delete();
                            }

                            showTimedDialogAndExit("거래 내역 및 전표 내역이 삭제되었습니다.");
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while handling the event, including one from the
                    // deletion loop, is logged here and not rethrown.
                    Logger.log(e);
                }
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("조회");
        // Builds the entries and listener after the title is set.
        buildNavBar();
    }
}
