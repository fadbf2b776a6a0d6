/*
 * Lets the user overwrite the stored transaction serial number with up to four typed digits.
 * initView shows the current count zero-padded to four places, focuses the field and opens the
 * keypad at once. Key events then go to handleKeyInput, and the confirm key saves through
 * saveTrCount and closes the screen. The padded text kept in formattedTrCount is how the code
 * tells an untouched field from an edited one.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionCounter;
import com.dranodex.secapps.util.Logger;

public class SettingTrCount extends InputFormActivity {
    /**
     * Holds the value first shown, e.g. 7 becomes "0007"; it is compared against the field to
     * detect that nothing has been typed yet.
     */
    private String formattedTrCount = null;

    private void initView() {
        this.formattedTrCount = String.format("%04d", TransactionCounter.getTrCount(this.getActivity()));
        this.addInputItem(new InputItem(10001, "일련번호", 17, 3));
        this.getInputItem(10001).setValue(this.formattedTrCount);
        this.refreshInputItem(10001);
        this.selectInputItem(10001);
        this.showKeypad();
        // Only key events are handled; the field is already focused, so no selection handling is
        // needed.
        this.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int event, int itemId, int value) {
                if (event == 31005) {
                    try {
                        SettingTrCount.this.handleKeyInput(itemId, value);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }

            }
        });
    }

    public void handleKeyInput(int keyCode, int keyChar) {
        Logger.logActivity(this.getActivity());
        InputItem item;
        String value;
        switch(keyCode) {
            case 11000:
            case 11001:
            case 11002:
            case 11003:
            case 11004:
            case 11005:
            case 11006:
            case 11007:
            case 11008:
            case 11009:
                item = this.getInputItem(this.getFocusedId());
                if (item == null) {
                    return;
                }

                String current = item.getValue();
                // the first key press replaces the stored number
                if (current.equals(this.formattedTrCount)) {
                    current = Logger.emptyString();
                }

                // Input is capped at four characters, matching the four-place format, so "1234"
                // followed by another key stays "1234".
                if (current.length() >= 4) {
                    return;
                }

                // The character is appended with no numeric check; saveTrCount parses the whole
                // field later.
                value = current + String.valueOf((char)keyChar);
                break;
            case 11012:
                item = this.getInputItem(this.getFocusedId());
                if (item == null) {
                    return;
                }

                value = item.getValue();
                // On an untouched field, the delete starts from Logger.emptyString() instead of
                // trimming the padded number.
                if (value.equals(this.formattedTrCount)) {
                    value = Logger.emptyString();
                }

                // Delete removes one character; on an empty field the text stays "".
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }
                break;
            case 11013:
                this.finish();
                return;
            case 11014:
                this.saveTrCount();
                return;
            default:
                return;
        }

        item.setValue(value);
        this.refreshInputItem(this.getFocusedId());
    }

    public void saveTrCount() {
        // The field is parsed as it stands, so "0012" is stored as 12. An empty field makes
        // parseInt throw, which the listener logs, and finish is not reached, so the screen stays
        // open.
        TransactionCounter.setTrCount(this.getActivity(), Integer.parseInt(this.getInputItem(this.getFocusedId()).getValue()));
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("거래일련번호 변경");
        this.initView();
    }
}
