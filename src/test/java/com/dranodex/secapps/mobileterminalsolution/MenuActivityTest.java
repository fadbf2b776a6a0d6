/*
 * Checks that a tap on a button added to the menu screen reaches the result listener with the
 * entry's id. The listener copies the three values it receives into an array, and the test then
 * finds the tapped row by walking down the screen's view tree.
 */
package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertArrayEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** A tap on a menu button reports (31006, entry id, 0). */
    @Test
    public void buttonTapReportsEntryId() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // A final array, because the anonymous listener can only capture effectively final locals;
        // it holds the values of the most recent call.
        final int[] event = new int[3];
        menu.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int request, int result, int value) {
                event[0] = request;
                event[1] = result;
                event[2] = value;
            }
        });
        // Rows follow the order of addition, so row index 1 is the entry with id 2 that the
        // assertion expects.
        menu.addButton(menu.new MenuEntry(1, "부가세 설정"));
        menu.addButton(menu.new MenuEntry(2, "봉사료 설정"));

        // rootLayout holds the nav bar, then the scroll view with one row per button.
        ViewGroup content = (ViewGroup) ((ViewGroup) menu.rootLayout.getChildAt(menu.rootLayout.getChildCount() - 1)).getChildAt(0);
        ((ViewGroup) content.getChildAt(1)).getChildAt(0).performClick();
        assertArrayEquals(new int[] {31006, 2, 0}, event);
    }
}
