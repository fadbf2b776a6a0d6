/*
 * Collects a start and an end date-time through four input items and then opens InquiryTranList
 * with SearchType 3 and both values. The items are filled in order with combo pickers. Each keypad
 * confirm (12001) stores the focused item's digits in a field, updates that item's label and opens
 * the next picker. Tapping an item already reached reopens its picker with the stored value, while
 * items further on are refused with a hint. The end value is checked against the start value
 * twice: once when the end date is confirmed and again when the end time is confirmed.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.dialog.TimedMessageDialog;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;

public class InquiryPeriod extends InputFormActivity {

    /**
     * Days are held as 8 digits (year, month, day) and times as 6 digits (hour, minute, second),
     * built by joining the picker columns. Each stays null until its item is confirmed.
     */
    private String m_startDay = null;
    private String m_startTime = null;
    private String m_endDay = null;
    private String m_endTime = null;

    /**
     * Indexed by item ID minus 20001, so item 20003 uses index 2.
     */
    private String[] m_prompts = {
            "시작 년/월/일 선택하세요.",
            "시작 시/분/초 선택하세요.",
            "종료 년/월/일 선택하세요.",
            "종료 시/분/초 선택하세요."
    };

    /**
     * Offers three year columns (last, current and next year), months 01–12 and days 01–31 for
     * every month. A non-null defValue must have at least 8 characters and is split 4+2+2 into the
     * default selections; null defaults to today.
     */
    private void showDatePicker(int iID, String defValue) {
        ArrayList<ArrayList<String>> items = new ArrayList<>();
        ArrayList<String> yearItems = new ArrayList<>();
        for (int i = DateUtil.currentYear()-1; i <= DateUtil.currentYear()+1; i++) {
            yearItems.add(String.valueOf(i));
        }
        items.add(yearItems);

        ArrayList<String> monthItems = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            monthItems.add(String.format("%02d", i));
        }
        items.add(monthItems);

        ArrayList<String> dayItems = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            dayItems.add(String.format("%02d", i));
        }
        items.add(dayItems);

        ArrayList<String> defValSet = new ArrayList<>();
        if (defValue == null) {
            defValSet.add(String.valueOf(DateUtil.currentYear()));
            defValSet.add(String.format("%02d", DateUtil.currentMonth()));
            defValSet.add(String.format("%02d", DateUtil.currentDay()));
        } else {
            defValSet.add(defValue.substring(0,4));
            defValSet.add(defValue.substring(4,6));
            defValSet.add(defValue.substring(6,8));
        }
        // Focus moves to this item before the combo shows, so getFocusedId names it when the
        // keypad confirm arrives.
        selectInputItem(iID);
        showCombo(m_prompts[iID-20001], items, defValSet);
    }

    // Reopens the picker of an already reached item; items beyond the current one are not selectable yet
    private void findComboItem(int iID) {
        // Focus only advances through confirms, so an ID above the focused one is an item not yet
        // reached.
        if (getFocusedId() < iID) {
            showTimerDialog("입력이 완료되면, 키패드의 [입력] 버튼을 눌러 주세요.", TimedMessageDialog.DEFAULT_DURATION);
        } else {
            hideCombo();
            switch (iID) {
                case 20001:
                    showDatePicker(iID, m_startDay);
                    break;
                case 20002:
                    showTimePicker(iID, m_startTime);
                    break;
                case 20003:
                    showDatePicker(iID, m_endDay);
                    break;
                case 20004:
                    showTimePicker(iID, m_endTime);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hours run 00–23 and minutes and seconds 00–59. A non-null defValue is split 2+2+2; null uses
     * the current time.
     */
    private void showTimePicker(int iID, String defValue) {
        ArrayList<ArrayList<String>> items = new ArrayList<>();
        ArrayList<String> hourItems = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            hourItems.add(String.format("%02d", i));
        }
        items.add(hourItems);

        ArrayList<String> minItems = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            minItems.add(String.format("%02d", i));
        }
        items.add(minItems);

        ArrayList<String> secItems = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            secItems.add(String.format("%02d", i));
        }
        items.add(secItems);

        ArrayList<String> defValSet = new ArrayList<>();
        if (defValue == null) {
            defValSet.add(String.format("%02d",DateUtil.currentHour()));
            defValSet.add(String.format("%02d",DateUtil.currentMinute()));
            defValSet.add(String.format("%02d",DateUtil.currentSecond()));
        } else {
            defValSet.add(defValue.substring(0,2));
            defValSet.add(defValue.substring(2,4));
            defValSet.add(defValue.substring(4,6));
        }

        selectInputItem(iID);
        showCombo(m_prompts[iID-20001], items, defValSet);
    }

    /**
     * Each extra is the day digits followed by the time digits, giving 14 characters of the same
     * fixed-width layout.
     */
    private void openSplash() {
        Intent intent = new Intent();
        intent.setClass(this, InquiryTranList.class);
        intent.putExtra("SearchType", 3);
        intent.putExtra("StartDay", m_startDay + m_startTime);
        intent.putExtra("SndDay", m_endDay + m_endTime);
        startActivity(intent);
    }

    private void buildNavBar() {
        // IDs 20001–20004 are the ones findComboItem and findInputItem switch on.
        addInputItem(new InputItem(20001, "시작날짜", m_prompts[0], 17, 3));
        addInputItem(new InputItem(20002, "시작시간", m_prompts[1], 17, 3));
        addInputItem(new InputItem(20003, "종료날짜", m_prompts[2], 17, 3));
        addInputItem(new InputItem(20004, "종료시간", m_prompts[3], 17, 3));

        // The first picker opens at once, defaulting to today.
        showDatePicker(20001, null);

        setListener(new NavigableActivity.ResultListener() {

            @Override
            public void onResult(int iControlType, int iID, int iValue) {
                try {
                    // 31009: keypad event, 31003: input item selected
                    if (iControlType == 31009) {
                        findInputItem(iID);
                    } else if (iControlType == 31003) {
                        findComboItem(iID);
                    }
                } catch (Exception e) {
                    Logger.log(e);
                }
            }

        });
    }

    /**
     * Code 12000 closes the form without searching, and 12001 confirms the focused item. vals
     * holds the selected column values in order, for example year, month and day.
     */
    public void findInputItem(int iID) {
        ArrayList<String> vals = getSelectedValues();
        switch (iID) {
            case 12000:
                finish();
                break;
            case 12001:
                switch (getFocusedId()) {
                    case 20001:
                        m_startDay = vals.get(0) + vals.get(1) + vals.get(2);
                        getInputItem(20001).setValue(vals.get(0) + "년 " + vals.get(1) + "월 " + vals.get(2) + "일");
                        refreshInputItem(20001);
                        hideCombo();
                        // The start time defaults to 000000, while the end time later defaults to
                        // the current time.
                        showTimePicker(20002, "000000");
                        break;
                    case 20002:
                        m_startTime = vals.get(0) + vals.get(1) + vals.get(2);
                        getInputItem(20002).setValue(vals.get(0) + "시 " + vals.get(1) + "분 " + vals.get(2) + "초");
                        refreshInputItem(20002);
                        hideCombo();
                        showDatePicker(20003, null);
                        break;
                    case 20003:
                        m_endDay = vals.get(0) + vals.get(1) + vals.get(2);
                        getInputItem(20003).setValue(vals.get(0) + "년 " + vals.get(1) + "월 " + vals.get(2) + "일");
                        refreshInputItem(20003);
                        // All day strings are 8 digits with the year first, so numeric order
                        // matches calendar order. On failure the combo is not hidden and focus
                        // stays on 20003 for another pick.
                        if (Long.parseLong(m_endDay) < Long.parseLong(m_startDay))
                            showErrorDialog(1, "날짜 입력 오류!", "종료날짜가 시작날짜보다 커야합니다.");
                        else {
                            hideCombo();
                            showTimePicker(20004, null);
                        }
                        break;
                    case 20004:
                        m_endTime = vals.get(0) + vals.get(1) + vals.get(2);
                        getInputItem(20004).setValue(vals.get(0) + "시 " + vals.get(1) + "분 " + vals.get(2) + "초");
                        refreshInputItem(20004);
                        // Accepted when the end day is later, or on the same day when the end time
                        // is strictly later. For example, a start and end of 093000 on the same
                        // day is rejected, while 093001 passes.
                        if (Long.parseLong(m_endDay) > Long.parseLong(m_startDay) ||
                                (Long.parseLong(m_endDay) == Long.parseLong(m_startDay) && Long.parseLong(m_endTime) > Long.parseLong(m_startTime))) {
                            hideCombo();
                            openSplash();
                            // Finishing after starting the list removes this form from the back
                            // stack.
                            finish();
                        } else {
                            showErrorDialog(1, "날짜 입력 오류!", "종료일시가 시작일시 보다 커야합니다.");
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("조회 기간 선택");
        buildNavBar();
    }
}
