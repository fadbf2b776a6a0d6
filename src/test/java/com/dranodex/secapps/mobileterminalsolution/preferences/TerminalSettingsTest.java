/*
 * Checks, against the app's preference getters, the terminal settings a fresh install reports
 * before anything is saved, one assertion per setting, in a single Robolectric test.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalSettingsTest {

    /** A fresh install: VAT 10% included, no fee, no dongle (model 13), NFC, PIN pad and no-CVM up to 50000 on. */
    @Test
    public void freshInstallDefaults() {
        // Robolectric hands each test a new application with no saved preferences, so every value
        // asserted below is what a getter gives with nothing stored.
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(TerminalSettings.isSurtax(c));
        // Surtax is on but its direct flag is off, so the two flags are pinned separately.
        assertFalse(TerminalSettings.isSurtaxDirect(c));
        assertTrue(TerminalSettings.isInclusion(c));
        assertEquals(10, TerminalSettings.getSurtaxRate(c));
        assertFalse(TerminalSettings.isService(c));
        // The rate is asserted while the service charge itself is off, so the getter still reports
        // 10 in that state.
        assertEquals(10, TerminalSettings.getServiceRate(c));
        assertEquals(100, TerminalSettings.getServicePrtName(c));
        assertFalse(TerminalSettings.isInstallment(c));
        assertFalse(TerminalSettings.isUsingMSR(c));
        assertEquals(13, TerminalSettings.getUsingMSRType(c));
        assertTrue(TerminalSettings.isPayonUse(c));
        assertFalse(TerminalSettings.isMobilePayUse(c));
        assertTrue(TerminalSettings.isPinPadEnabled(c));
        assertTrue(TerminalSettings.isNoCVMOption(c));
        assertEquals(50000, TerminalSettings.getNoCVMAmount(c));
        assertFalse(TerminalSettings.isPrinterUse(c));
        assertTrue(TerminalSettings.isAutoSaveReceipt(c));
        assertTrue(TerminalSettings.isReceiptDateTimePrint(c));
        assertTrue(TerminalSettings.isCashReceiveUse(c));
        assertFalse(TerminalSettings.isExpiryInput(c));
    }
}
