/*
 * Shows a form for the service charge settings and writes each change straight into
 * TerminalSettings. initView reads the stored settings, builds the three combo entries (1000,
 * 1001, 1003) and the rate field (1002), then registers one listener. That listener sends
 * selection events to handleToggle and key events to handleKeyInput. Entries 1001–1003 are shown
 * or hidden to follow the 1000 choice, and the rate is stored as text without its "%" sign.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingServiceTip extends InputFormActivity {
    /**
     * Handles keypad events for the focused field, where keyChar is the character the key
     * produced. Only field 1002 is reformatted; any other focused field gets its value written
     * back unchanged. 11013 closes the screen and 11014 saves the rate. The other cases fall
     * through to the shared setValue/refresh tail.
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
                // The focused id may not be an input item, so nothing is changed in that case.
                item = this.getInputItem(this.getFocusedId());
                if (item == null) {
                    return;
                }

                value = item.getValue();
                if (this.getFocusedId() == 1002) {
                    value = value.replace("%", Logger.emptyString());
                    String digits = Logger.stripFormat(value);
                    // The new character is added to the right of the stored digits. A non-digit
                    // keyChar makes parseLong throw, and the listener catches and logs that. For
                    // example, stored "5" plus '3' gives "53", which passes, while "53" plus '9'
                    // gives 539, which is above 99, so the press is ignored.
                    digits = digits + String.valueOf((char)keyChar);
                    // the rate is limited to two digits
                    if (Long.parseLong(digits) > 99L) {
                        return;
                    }

                    // The rebuilt text is what ends up in the field, with "%" added back for
                    // display only.
                    digits = Logger.digitsToPercent(digits);
                    value = digits + "%";
                }
                break;
            case 11012:
                item = this.getInputItem(this.getFocusedId());
                if (item == null) {
                    return;
                }

                value = item.getValue();
                // Delete drops the last stored digit and then appends keyChar. The result goes
                // through toNumeric before it is formatted, so "53" becomes "5" before the
                // appended character is handled.
                if (this.getFocusedId() == 1002) {
                    value = value.replace("%", Logger.emptyString());
                    value = Logger.stripFormat(value);
                    String trimmed = value;
                    if (value.length() > 0) {
                        trimmed = value.substring(0, value.length() - 1);
                    }

                    String digits = trimmed + String.valueOf((char)keyChar);
                    value = Logger.digitsToPercent(Logger.toNumeric(digits));
                    value = value + "%";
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
                // Saving happens only while the rate field has focus; on any other field the key
                // does nothing.
                if (this.getFocusedId() != 1002) {
                    return;
                }

                // The stored rate has no "%". initView adds it back when the screen opens again,
                // so a saved "15" shows as "15%".
                value = value.replaceAll("%", Logger.emptyString());
                // Saving hides the keypad but leaves the screen open, so the other entries can
                // still be changed.
                TerminalSettings.setServiceRate(this.getActivity(), value);
                this.hideKeypad();
                return;
            default:
                return;
        }

        // Shared tail for the digit and delete cases: the new text is stored on the item, then the
        // item is redrawn so the change becomes visible.
        item.setValue(value);
        this.refreshInputItem(this.getFocusedId());
    }

    /**
     * Selection numbers are 1-based option positions and must match the values initView passes to
     * each ComboItem. For 1000, option 1 turns the service off and hides its dependent entries,
     * option 2 stores direct mode, and any other option stores non-direct mode.
     */
    private void handleToggle(int itemId, int selection) {
        switch(itemId) {
            case 1000:
                if (selection == 1) {
                    this.hideEntry(1001);
                    this.hideEntry(1002);
                    this.hideEntry(1003);
                    TerminalSettings.setService(this.getActivity(), false);
                    return;
                }

                // The dependent entries are shown again before the flags are stored, so turning
                // the service on always makes entries 1001–1003 visible.
                this.showEntry(1001);
                this.showEntry(1002);
                this.showEntry(1003);
                TerminalSettings.setService(this.getActivity(), true);
                if (selection == 2) {
                    TerminalSettings.setServiceDirect(this.getActivity(), true);
                    return;
                }

                TerminalSettings.setServiceDirect(this.getActivity(), false);
                return;
            case 1001:
                if (selection == 1) {
                    TerminalSettings.setServiceInclusion(this.getActivity(), true);
                    return;
                }

                TerminalSettings.setServiceInclusion(this.getActivity(), false);
                return;
            case 1003:
                if (selection == 1) {
                    // Option 1 stores 100 and option 2 stores 101; initView maps 100 back to
                    // option 1 and any other stored value to option 2.
                    TerminalSettings.setServicePrtName(this.getActivity(), 100);
                    return;
                }

                TerminalSettings.setServicePrtName(this.getActivity(), 101);
                return;
            default:
                return;
        }
    }

    private void initView() {
        // The stored rate is read back and the "%" is added for display, the reverse of the save
        // path in handleKeyInput.
        String rate = String.valueOf(TerminalSettings.getServiceRate(this.getActivity())) + "%";
        int serviceMode;
        int inclusion;
        // When the service is off, both combos start on option 1 whatever direct or inclusion
        // value is stored.
        if (TerminalSettings.isService(this.getActivity())) {
            if (TerminalSettings.isServiceDirect(this.getActivity())) {
                serviceMode = 2;
            } else {
                serviceMode = 3;
            }

            if (!TerminalSettings.isServiceInclusion(this.getActivity())) {
                inclusion = 2;
            } else {
                inclusion = 1;
            }
        } else {
            serviceMode = 1;
            inclusion = 1;
        }

        int printName = 1;
        if (TerminalSettings.getServicePrtName(this.getActivity()) != 100) {
            printName = 2;
        }

        this.addComboItem(new ComboItem(1000, "봉사료 여부", "비사용", "수동입력", "자동산출", serviceMode));
        // The flag passed here is !isService, the same condition under which handleToggle hides
        // entries 1001–1003, so the form opens in the same state a toggle would leave it in.
        this.addComboItem(new ComboItem(1001, "봉사료포함 여부", "봉사료 포함", "봉사료 미포함", inclusion), !TerminalSettings.isService(this.getActivity()));
        this.addInputItem(new InputItem(1002, "봉사료율", rate, 17, 3), !TerminalSettings.isService(this.getActivity()));
        this.addComboItem(new ComboItem(1003, "전표 출력 문구", "봉사료", "비과세", printName), !TerminalSettings.isService(this.getActivity()));
        this.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int event, int itemId, int value) {
                try {
                    // Both event kinds first move the selection onto the item, so getFocusedId
                    // matches itemId before the keypad or the toggle logic runs.
                    if (event == 31004 || event == 31003) {
                        SettingServiceTip.this.selectInputItem(itemId);
                    }
                    switch(event) {
                        case 31003:
                            if (itemId == 1002) {
                                SettingServiceTip.this.showKeypad();
                            }
                            break;
                        case 31004:
                            SettingServiceTip.this.hideKeypad();
                            SettingServiceTip.this.handleToggle(itemId, value);
                            break;
                        case 31005:
                            SettingServiceTip.this.handleKeyInput(itemId, value);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from the handlers, such as a NumberFormatException from a
                    // non-digit key, is logged here so it does not leave the listener.
                    Logger.logError(e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set and the form is built only after super.onCreate, so the activity exists
        // before items are added.
        super.onCreate(savedInstanceState);
        this.setTitle("봉사료 설정");
        this.initView();
    }
}
