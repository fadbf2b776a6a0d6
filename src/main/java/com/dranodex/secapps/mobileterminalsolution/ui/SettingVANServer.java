/*
 * Shows an input form for twenty server connection settings: an IP and a port, twice each, for
 * five groups, each field seeded from ConnInfoPrefs. serverItems and serverItemKeys are parallel
 * arrays, so index i pairs a form field with its preference key. The result listener sends key
 * input to handleInput, which edits the focused field in memory. Only the enter key (11014) writes
 * the focused field back to ConnInfoPrefs and moves focus to the next field.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.util.Logger;

public class SettingVANServer extends InputFormActivity {

    /**
     * Built by openSplash from onCreate; handleInput and the listener index into it, so neither
     * may run before openSplash. IP fields use ids 1001–1010 and port fields 1101–1110, and
     * handleInput relies on those ranges.
     */
    private InputItem[] serverItems = null;
    /**
     * Same order as serverItems: serverItemKeys[i] is the preference key that serverItems[i] loads
     * from and saves to, so both arrays must be reordered together.
     */
    private String[] serverItemKeys = null;

    private void openSplash() {
        // Each field is created holding its currently stored value, so the form opens showing the
        // saved configuration.
        serverItems = new InputItem[20];
        serverItems[0] = new InputItem(1001, "일반 IP 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnNormalIP1"),
                17, 3);
        serverItems[1] = new InputItem(1101, "일반PORT 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnNormalPort1"),
                17, 3);
        serverItems[2] = new InputItem(1002, "일반 IP 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnNormalIP2"),
                17, 3);
        serverItems[3] = new InputItem(1102, "일반PORT 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnNormalPort2"),
                17, 3);
        serverItems[4] = new InputItem(1003, "포인트 IP 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnBonusIP1"),
                17, 3);
        serverItems[5] = new InputItem(1103, "포인트PORT 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnBonusPort1"),
                17, 3);
        serverItems[6] = new InputItem(1004, "포인트 IP 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnBonusIP2"),
                17, 3);
        serverItems[7] = new InputItem(1104, "포인트PORT 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnBonusPort2"),
                17, 3);
        serverItems[8] = new InputItem(1005, "현금 IP 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnCashRcIP1"),
                17, 3);
        serverItems[9] = new InputItem(1105, "현금PORT 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnCashRcPort1"),
                17, 3);
        serverItems[10] = new InputItem(1006, "현금 IP 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnCashRcIP2"),
                17, 3);
        serverItems[11] = new InputItem(1106, "현금PORT 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnCashRcPort2"),
                17, 3);
        serverItems[12] = new InputItem(1007, "보안 IP 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnSecRcIP1"),
                17, 3);
        serverItems[13] = new InputItem(1107, "보안PORT 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnSecRcPort1"),
                17, 3);
        serverItems[14] = new InputItem(1008, "보안 IP 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnSecRcIP2"),
                17, 3);
        serverItems[15] = new InputItem(1108, "보안PORT 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnSecRcPort2"),
                17, 3);
        serverItems[16] = new InputItem(1009, "PG IP 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnPGIP1"),
                17, 3);
        serverItems[17] = new InputItem(1109, "PG PORT 1", ConnInfoPrefs.getConnInfo(getActivity(), "ConnPGPort1"),
                17, 3);
        serverItems[18] = new InputItem(1010, "PG IP 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnPGIP2"),
                17, 3);
        serverItems[19] = new InputItem(1110, "PG PORT 2", ConnInfoPrefs.getConnInfo(getActivity(), "ConnPGPort2"),
                17, 3);

        MessageItem[] dispMsg = new MessageItem[5];
        dispMsg[0] = new MessageItem(2001, 3, "일반 접속 IP/PORT를 설정하세요.");
        dispMsg[1] = new MessageItem(2002, 3, "포인트 접속 IP/PORT를 설정하세요.");
        dispMsg[2] = new MessageItem(2003, 3, "현금 접속 IP/PORT를 설정하세요.");
        dispMsg[3] = new MessageItem(2004, 3, "보안 접속 IP/PORT를 설정하세요.");
        dispMsg[4] = new MessageItem(2005, 3, "PG IP/PORT를 설정하세요.");

        serverItemKeys = new String[20];
        serverItemKeys[0] = "ConnNormalIP1";
        serverItemKeys[1] = "ConnNormalPort1";
        serverItemKeys[2] = "ConnNormalIP2";
        serverItemKeys[3] = "ConnNormalPort2";
        serverItemKeys[4] = "ConnBonusIP1";
        serverItemKeys[5] = "ConnBonusPort1";
        serverItemKeys[6] = "ConnBonusIP2";
        serverItemKeys[7] = "ConnBonusPort2";
        serverItemKeys[8] = "ConnCashRcIP1";
        serverItemKeys[9] = "ConnCashRcPort1";
        serverItemKeys[10] = "ConnCashRcIP2";
        serverItemKeys[11] = "ConnCashRcPort2";
        serverItemKeys[12] = "ConnSecRcIP1";
        serverItemKeys[13] = "ConnSecRcPort1";
        serverItemKeys[14] = "ConnSecRcIP2";
        serverItemKeys[15] = "ConnSecRcPort2";
        serverItemKeys[16] = "ConnPGIP1";
        serverItemKeys[17] = "ConnPGPort1";
        serverItemKeys[18] = "ConnPGIP2";
        serverItemKeys[19] = "ConnPGPort2";

        // each group of four fields (IP 1, PORT 1, IP 2, PORT 2) gets its own header message
        int j = 0;
        // With i = 0, 4, 8, 12 and 16, j steps through dispMsg[0] to dispMsg[4], so the twenty
        // fields need exactly five header messages.
        for (int i = 0; i < serverItems.length; i++) {
            if (i % 4 == 0) { addMessageItem(dispMsg[j++]); }
            addInputItem(serverItems[i]);
        }

        // Brings up the keypad and focuses the first IP field, id 1001, so typing starts there.
        showKeypad();
        selectInputItem(1001);

        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int resultCode, int focusedId, int keyValue) {
                try {
                    switch (resultCode) {
                        // Reloads the stored value into the focused field. This drops any digits
                        // typed but not yet confirmed, then prompts the user to retype and press
                        // the enter button.
                        case 31003:
                            for (int i = 0; i < serverItems.length; i++) {
                                if (serverItems[i].getId() == getFocusedId()) {
                                    getInputItem(getFocusedId()).setValue(ConnInfoPrefs.getConnInfo(getActivity(), serverItemKeys[i]));

                                    refreshInputItem(getFocusedId());
                                    showTimedMessage("값을 변경하시려면, 키패드로 입력 뒤 [입력]버튼을 눌러주세요.");
                                    selectInputItem(focusedId);
                                }
                            }
                            break;
                        // The listener's focusedId argument is forwarded as handleInput's keyCode
                        // and keyValue as the character to append.
                        case 31005:
                            handleInput(focusedId, keyValue);
                            break;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
    }

    /**
     * Applies one keypad action to the focused field. Digit keys append the character keyChar, not
     * a value derived from keyCode. Example: port field 1101 holding "8080" (length 4 < 5) becomes
     * "80800" after a '0', and any further digit is ignored because its length is then 5.
     */
    public void handleInput(int keyCode, int keyChar){
        String oldValue;
        InputItem inp = null;
        Logger.logActivity(getActivity());
        String newValue = null;
        switch(keyCode){
            case 11000: case 11001: case 11002:
            case 11003: case 11004: case 11005:
            case 11006: case 11007: case 11008:
            case 11009:
                inp = getInputItem(getFocusedId());
                // With no focused item, newValue stays null, so the final update step does
                // nothing.
                if (inp == null) { break; }
                oldValue = inp.getValue();

                // IP fields accept up to 12 digits, port fields up to 5
                if ((1001 <= getFocusedId() && getFocusedId() <= 1010) && oldValue.length() < 12) {
                    newValue = oldValue + String.valueOf((char) keyChar);
                } else if ((1101 <= getFocusedId() && getFocusedId() <= 1110) && oldValue.length() < 5) {
                    newValue = oldValue + String.valueOf((char) keyChar);
                } else {
                    // Returns unchanged when the field is already at its limit or the focus id is
                    // in neither range.
                    return;
                }
                break;

            // Backspace. On an empty value, newValue stays null and nothing is refreshed.
            case 11012:
                if ((inp = getInputItem(getFocusedId())) == null) break;

                oldValue = inp.getValue();
                if (oldValue.length() > 0)
                    newValue = oldValue.substring(0, oldValue.length() - 1);
                break;

            // Closes the form without saving. Values typed but not confirmed with enter are never
            // written to preferences.
            case 11013:
                finish();
                break;

            // Example: focus on 1002 (index 2) saves that field under "ConnNormalIP2" and then
            // selects serverItems[3], id 1102. Only the focused field is saved on each press.
            case 11014:
                {
                    if ((inp = getInputItem(getFocusedId())) == null)
                    {
                        return;
                    }

                    int i;
                    boolean bFound = false;
                    for (i = 0; i < serverItems.length; i++){
                        if (serverItems[i].getId() == getFocusedId()){
                            bFound = true;
                            break;
                        }
                    }
                    // Returns when the focused id matches no entry in serverItems, so nothing is
                    // saved.
                    if(bFound == false || i >= serverItems.length) {
                        return;
                    }
                    ConnInfoPrefs.saveConnInfo(getActivity(), serverItemKeys[i], serverItems[i].getValue());
                    i++;
                    // On the last field (index 19) the value is saved but focus does not move.
                    if (i < serverItems.length) {
                        selectInputItem(serverItems[i].getId());
                    }
                }
                return;
        }

        // Only digit and backspace keys reach this point with a computed value. The in-memory
        // value changes here, but preferences are not touched.
        if(inp != null && newValue != null){
            inp.setValue(newValue);
            refreshInputItem(getFocusedId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("서버 접속 설정");
        // Must run after setTitle and super.onCreate, because it builds the form and installs the
        // listener.
        this.openSplash();
    }
}
