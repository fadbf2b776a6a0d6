package com.dranodex.secapps.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** From the launcher: MainMenu's buttons, the settings password pad, and every menu below them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainMenuNavigationTest {
    private AppRun run;

    @Before
    public void boot() throws Exception {
        run = AppRun.boot();
    }

    @After
    public void close() {
        run.close();
    }

    private String screenName() {
        return run.current() == null ? null : run.current().getClass().getSimpleName();
    }

    @Test
    public void eachMainMenuButtonOpensWhatItNames() throws Exception {
        assertEquals("MainMenu", screenName());
        // No merchant yet: every payment button leads to merchant management.
        String[][] expected = {{"1001", "SpFuncMchInfoDownTotal"}, {"1002", "SpFuncMchInfoDownTotal"},
                {"1010", "SpFuncMchInfoDownTotal"}, {"1004", "SpFuncMchInfoDownTotal"},
                {"1005", "InquiryMenu"}, {"1006", "AddFunc"}, {"1007", "MenuFunc"}};
        for (String[] e : expected) {
            run.exec("tap " + e[0]);
            assertEquals(e[0], e[1], screenName());
            run.exec("back");
            assertEquals("MainMenu", screenName());
        }
    }

    /** Back on the menu from another screen, the menu stays open past the thirty-minute idle time. */
    @Test
    public void menuStaysOpenAfterReturningToIt() throws Exception {
        run.exec("tap 1005");
        run.exec("back");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        run.exec("wait 0");
        assertEquals("MainMenu", screenName());
    }

    /**
     * scripts/menus.txt, the README's example, reaches every menu and settings screen: the password
     * pad's codes 1486, 2670 and 7001, and 1309 in the secure pad (the security list's last entry).
     */
    @Test
    public void menusScriptReachesEveryScreen() throws Exception {
        Set<String> seen = new LinkedHashSet<String>();
        for (String line : Files.readAllLines(Paths.get("scripts/menus.txt"), StandardCharsets.UTF_8)) {
            run.exec(line);
            seen.add(screenName());
        }
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("InquiryMenu", "InquiryTranList", "AddFunc",
                "MenuFunc", "SpFunc1486", "SpFunc2670", "SpFunc7001", "SpFuncManagerInfo", "SpFuncMchInfoDownTotal",
                "SettingTranConfig", "SettingSurtax", "SettingServiceTip", "SettingInstallment", "SettingReceipt",
                "SettingCash", "SettingNoCVM", "SettingVANServer", "EquipMenuFunc", "SettingPINPad", "SettingDongle",
                "SettingPrint", "SettingNFC", "VerifyResultList")));
        // The period inquiry alone stops, on DateUtil's blanked date format.
        assertEquals(1, run.crashes().size());
        assertTrue(run.crashes().get(0), run.crashes().get(0).contains("InquiryPeriod"));
    }
}
