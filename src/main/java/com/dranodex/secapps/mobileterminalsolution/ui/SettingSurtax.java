/*
 * Shows a form for the surtax settings: an on/off/mode combo (1000), a tax-inclusion combo (1001)
 * and a rate field (1002), each written into TerminalSettings. initView loads the stored values
 * and registers a listener. Selection events go to handleToggle and key events to handleKeyInput.
 * Turning the surtax off hides 1001 and 1002, and the rate is saved without its "%" only when the
 * confirm key is pressed while 1002 has focus.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingSurtax extends InputFormActivity {
    /**
     * Keypad handling for the focused field. The digit cases add a character, 11012 deletes one,
     * 11013 closes the screen and 11014 saves. Only field 1002 is reformatted; the other cases
     * write the item's current value back and refresh it.
     */
    private void handleKeyInput(int keyCode, int keyChar) {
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

                value = item.getValue();
                if (this.getFocusedId() == 1002) {
                    value = value.replace("%", Logger.emptyString());
                    String digits = Logger.stripFormat(value);
                    // Worked case: with stored digits "1" and key '0', "10" passes the two-digit
                    // check. Pressing '5' next would give 105, which is above 99, so that press is
                    // dropped. A non-digit keyChar makes parseLong throw, and the listener catches
                    // and logs it.
                    digits = digits + String.valueOf((char)keyChar);
                    // the rate is limited to two digits
                    if (Long.parseLong(digits) > 99L) {
                        return;
                    }

                    digits = Logger.digitsToPercent(digits);
                    value = digits + "%";
                }
                break;
            // Removes the last digit; toNumeric drops the appended backspace char (8) and reads "" as 0.
            case 11012:
                item = this.getInputItem(this.getFocusedId());
                if (item == null) {
                    return;
                }

                value = item.getValue();
                if (this.getFocusedId() == 1002) {
                    value = value.replace("%", Logger.emptyString());
                    String digits = Logger.stripFormat(value);
                    String trimmed = digits;
                    // The length check keeps substring from failing when the field holds no digits
                    // yet.
                    if (digits.length() > 0) {
                        trimmed = digits.substring(0, digits.length() - 1);
                    }

                    String updated = trimmed + String.valueOf((char)keyChar);
                    updated = Logger.digitsToPercent(Logger.toNumeric(updated));
                    value = updated + "%";
                }
                break;
            case 11013:
                this.finish();
                return;
            case 11014:
                item = this.getInputItem(this.getFocusedId());
                if (item == null) {
                    return;
                }

                value = item.getValue();
                // The save key has no effect unless the rate field has focus.
                if (this.getFocusedId() != 1002) {
                    return;
                }

                value = value.replaceAll("%", Logger.emptyString());
                // The rate is stored as the text with "%" removed; getSurtaxRate reads it back for
                // initView.
                TerminalSettings.setSurtaxRate(this.getActivity(), value);
                this.hideKeypad();
                return;
            default:
                return;
        }

        // Reached only from the digit and delete cases, with item already confirmed to be
        // non-null.
        item.setValue(value);
        this.refreshInputItem(this.getFocusedId());
    }

    /**
     * Option numbers match those built in initView. For 1000, option 1 turns the surtax off and
     * hides 1001 and 1002; option 2 or 3 turns it on, shows them and stores whether the mode is
     * direct (option 2). For 1001, option 1 stores inclusion as true.
     */
    private void handleToggle(int itemId, int selection) {
        switch(itemId) {
            case 1000:
                if (selection == 1) {
                    this.hideEntry(1001);
                    this.hideEntry(1002);
                    TerminalSettings.setSurtax(this.getActivity(), false);
                } else {
                    this.showEntry(1001);
                    this.showEntry(1002);
                    TerminalSettings.setSurtax(this.getActivity(), true);
                    if (selection == 2) {
                        TerminalSettings.setSurtaxDirect(this.getActivity(), true);
                    } else {
                        TerminalSettings.setSurtaxDirect(this.getActivity(), false);
                    }
                }
                break;
            case 1001:
                if (selection == 1) {
                    TerminalSettings.setInclusion(this.getActivity(), true);
                } else {
                    TerminalSettings.setInclusion(this.getActivity(), false);
                }
        }

    }

    private void initView() {
        String rate = String.valueOf(TerminalSettings.getSurtaxRate(this.getActivity())) + "%";
        int inclusion;
        int surtaxMode;
        // The combo positions are worked out from the stored flags: a direct surtax gives 2, a
        // non-direct one gives 3 and an off surtax gives 1. Inclusion gives 1 when stored as true
        // and 2 otherwise, and falls back to 1 when the surtax is off.
        if (TerminalSettings.isSurtax(this.getActivity())) {
            if (TerminalSettings.isSurtaxDirect(this.getActivity())) {
                surtaxMode = 2;
            } else {
                surtaxMode = 3;
            }

            if (!TerminalSettings.isInclusion(this.getActivity())) {
                inclusion = 2;
            } else {
                inclusion = 1;
            }
        } else {
            inclusion = 1;
            surtaxMode = 1;
        }

        this.addComboItem(new ComboItem(1000, "부가세 여부", "비사용", "수동입력", "자동산출", surtaxMode));
        // Passing !isSurtax keeps entries 1001 and 1002 in the same visibility state that
        // handleToggle sets for the stored on/off choice.
        this.addComboItem(new ComboItem(1001, "세금포함 여부", "세금 포함 금액", "세금 미포함 금액", inclusion), !TerminalSettings.isSurtax(this.getActivity()));
        this.addInputItem(new InputItem(1002, "부가세율", rate, 17, 3), !TerminalSettings.isSurtax(this.getActivity()));
        this.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int event, int itemId, int value) {
                try {
                    // Selecting the item first means getFocusedId already refers to itemId when
                    // showKeypad or handleToggle runs.
                    if (event == 31004 || event == 31003) {
                        SettingSurtax.this.selectInputItem(itemId);
                    }
                    switch(event) {
                        case 31003:
                            // Only the rate field opens the keypad; the combo selections close it
                            // instead.
                            if (itemId == 1002) {
                                SettingSurtax.this.showKeypad();
                            }
                            break;
                        case 31004:
                            SettingSurtax.this.hideKeypad();
                            SettingSurtax.this.handleToggle(itemId, value);
                            break;
                        case 31005:
                            SettingSurtax.this.handleKeyInput(itemId, value);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("부가세 설정");
        this.initView();
    }
}
