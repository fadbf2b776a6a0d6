package com.dranodex.secapps.dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterHelperTest {

    @After
    public void tearDown() {
        PrinterHelper.disconnect();
        com.b.a.a.b.printed.clear();
    }

    @Test
    public void printsOnlyWhileConnectedAndFeedsTwoLinesBeforeAHeading() {
        assertFalse(PrinterHelper.printLine("before"));

        assertTrue(PrinterHelper.connect());
        assertTrue(PrinterHelper.printLine("line"));
        assertTrue(PrinterHelper.printLineWithFeed("TITLE"));
        assertEquals(Arrays.asList("line\n\r", "", "", "TITLE\n\r"), com.b.a.a.b.printed);

        PrinterHelper.disconnect();
        assertFalse(PrinterHelper.isConnected());
        assertFalse(PrinterHelper.printLine("after"));
        assertEquals(4, com.b.a.a.b.printed.size());
    }
}
