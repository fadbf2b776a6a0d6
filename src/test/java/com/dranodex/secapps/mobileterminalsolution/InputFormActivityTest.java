package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InputFormActivityTest {

    private final ArrayList<int[]> events = new ArrayList<int[]>();
    private InputFormActivity form;

    @Before
    public void setUp() {
        form = Robolectric.buildActivity(InputFormActivity.class).setup().get();
        form.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int request, int result, int value) {
                events.add(new int[] {request, result, value});
            }
        });
    }

    private void assertLastEvent(int request, int result, int value) {
        assertArrayEquals(new int[] {request, result, value}, events.get(events.size() - 1));
    }

    /** Keys report (31005, key id, tag): digits as ASCII, "00" 42, "000" 35, backspace 8, exit 27, enter 29. */
    @Test
    public void keypadReportsKeyAndTag() {
        form.showKeypad();
        int[][] keys = {{11001, '1'}, {11000, '0'}, {11010, 42}, {11011, 35}, {11012, 8}, {11013, 27}, {11014, 29}};
        for (int[] key : keys) {
            form.findViewById(key[0]).performClick();
            assertLastEvent(31005, key[0], key[1]);
        }
    }

    /** A tap on a row's label or value reports (31003, id, 10001 or 10002); a refresh shows the item's text and focuses the row. */
    @Test
    public void inputRowReportsTapsAndShowsItsText() {
        InputFormActivity.InputItem item = form.new InputItem(20001, "금액", "0원", Gravity.CENTER, Gravity.RIGHT);
        form.addInputItem(item);
        RelativeLayout row = form.getEntryLayout(20001);
        row.getChildAt(0).performClick();
        assertLastEvent(31003, 20001, 10001);
        row.getChildAt(1).performClick();
        assertLastEvent(31003, 20001, 10002);

        item.setValue("1,000원");
        form.refreshInputItem(20001);
        assertEquals("1,000원", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(20001, form.getFocusedId());
    }

    /** A tap on an option's label or check mark reports (31004, id, 1-based option). */
    @Test
    public void optionGroupReportsTheTappedOption() {
        form.addComboItem(form.new ComboItem(1000, "부가세 여부", "비사용", "수동입력", "자동산출", 1));
        RelativeLayout row = form.getEntryLayout(1000);
        // Children: title, then check mark and label of each option.
        row.getChildAt(4).performClick();
        assertLastEvent(31004, 1000, 2);
        row.getChildAt(5).performClick();
        assertLastEvent(31004, 1000, 3);
    }

    /** The wheel panel starts on the given texts, reports a wheel move as (31009, 12002, 50000 + column) and OK as (31009, 12001, 0). */
    @Test
    public void wheelPanelReportsMovesAndSelection() {
        ArrayList<ArrayList<String>> columns = new ArrayList<ArrayList<String>>();
        columns.add(new ArrayList<String>(Arrays.asList("2026", "2027", "2028")));
        columns.add(new ArrayList<String>(Arrays.asList("01", "02")));
        form.showCombo("유효기간", columns, new ArrayList<String>(Arrays.asList("2027", "02")));
        assertEquals(Arrays.asList("2027", "02"), form.getSelectedValues());

        ((com.a.j) form.findViewById(50001)).setCurrentItem(0);
        assertLastEvent(31009, 12002, 50001);
        assertEquals(Arrays.asList("2027", "01"), form.getSelectedValues());

        form.findViewById(12001).performClick();
        assertLastEvent(31009, 12001, 0);
    }
}
