package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.ui.SettingSurtax;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The surtax screen stores what the keypad and the combo set, and shows it again when reopened. */
@RunWith(RobolectricTestRunner.class)
public class SettingSurtaxTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SettingSurtax open() {
        return Robolectric.buildActivity(SettingSurtax.class).setup().get();
    }

    @Test
    public void rateTypedOnTheKeypadIsSavedOnEnter() {
        TerminalSettings.setSurtaxRate(context, "10");
        SettingSurtax screen = open();
        screen.getListener().onResult(31003, 1002, 0);
        screen.getListener().onResult(31005, 11005, '5');   // 105 is over 99: ignored
        screen.getListener().onResult(31005, 11012, 8);     // delete: "1"
        screen.getListener().onResult(31005, 11005, '5');
        assertEquals(10, TerminalSettings.getSurtaxRate(context));
        screen.getListener().onResult(31005, 11014, 29);
        assertEquals(15, TerminalSettings.getSurtaxRate(context));
        assertEquals("15%", open().getInputItem(1002).getValue());
    }

    @Test
    public void surtaxOffIsSavedAndShownOff() {
        TerminalSettings.setSurtax(context, true);
        open().getListener().onResult(31004, 1000, 1);
        assertFalse(TerminalSettings.isSurtax(context));
        assertEquals(1, open().getComboItem(1000).getSelected());
    }
}
