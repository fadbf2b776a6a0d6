/*
 * Checks, through AppRun's script commands, that values changed on the settings screens come back
 * when those screens reopen. Each test gets a freshly booted AppRun, already past tapping 1007 and
 * keying 7001 with enter, and closes it afterwards. The assertions match text in the screen dump
 * that exec returns.
 */
package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.AppRun.assertShows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the launcher: settings changed on their screens are shown again when the screens reopen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsReadBackTest {
    private AppRun run;

    @Before
    public void boot() throws Exception {
        run = AppRun.boot();
        // Both tests start from the screen this tap and key sequence leads to, so changing it
        // moves the start of every test.
        run.exec("tap 1007");
        run.exec("keys 7001[enter]");
    }

    @After
    public void close() {
        run.close();
    }

    @Test
    public void surtaxComboAndKeypadRate() throws Exception {
        run.exec("tap 거래설정");
        run.exec("tap 부가세 설정");
        run.exec("tap 1002");
        // 155 is over 99: the last 5 is not taken; only [enter] stores the rate.
        run.exec("keys [del*2]155");
        run.exec("back");
        // The rate still reads 10%, the value from before the test typed anything.
        assertShows(run.exec("tap 부가세 설정"), "#1002 input \"부가세율\" = \"10%\"");
        run.exec("tap 1002");
        // Entered this time, so 155 is kept as 15, and the last assertion of the test expects 15%.
        run.exec("keys [del*2]155[enter]");
        run.exec("tap 1000/비사용");
        run.exec("back");
        String off = run.exec("tap 부가세 설정");
        assertShows(off, "(x) 비사용 ( ) 수동입력 ( ) 자동산출");
        // Passing the screen as the message makes a failure print the whole dump; with 비사용 chosen
        // the rate field #1002 is not on the screen at all.
        assertTrue(off, !off.contains("#1002"));
        run.exec("tap 1000/수동입력");
        run.exec("back");
        // Going back to 수동입력 shows the 15% kept while the surtax was off.
        assertShows(run.exec("tap 부가세 설정"), "( ) 비사용 (x) 수동입력 ( ) 자동산출", "\"부가세율\" = \"15%\"");
    }

    @Test
    public void serverAddressPointsAtThisMachine() throws Exception {
        run.exec("tap 통신설정");
        // The address is typed as twelve digits, three per octet, so 127000000001 stands for
        // 127.0.0.1.
        run.exec("keys [del*12]127000000001[enter]");
        run.exec("keys [del*5]" + run.serverPort() + "[enter]");
        // A typed value left without [enter] is not stored.
        run.exec("keys [del*12]1");
        run.exec("back");
        // IP 1 keeps the entered value because the trailing 1 was never entered, and IP 2, which
        // the test never touched, shows the value it had at boot.
        assertShows(run.exec("tap 통신설정"), "#1001 input* \"일반 IP 1\" = \"127000000001\"",
                "#1101 input \"일반PORT 1\" = \"" + run.serverPort() + "\"", "#1002 input \"일반 IP 2\" = \"203000113020\"");
    }
}
