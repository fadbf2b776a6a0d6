/*
 * Robolectric tests of three helpers. PrinterHelper's static connection gates printing, and the
 * lines it sends are recorded in com.b.a.a.b.printed. BluetoothParingList.checkBluetooth picks
 * among bonded readers by address. NetworkConfigurator.start runs against a local socket that
 * accepts, stays silent for 1.5 s, then closes.
 */
package com.dranodex.secapps.dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.ui.BluetoothParingList;
import com.printer.bluetooth.NetworkConfigurator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrinterHelperTest {

    @After
    public void tearDown() {
        // Connection and printed list are both static, so each test starts disconnected and sees
        // only its own lines.
        PrinterHelper.disconnect();
        com.b.a.a.b.printed.clear();
    }

    @Test
    public void printsOnlyWhileConnectedAndFeedsTwoLinesBeforeAHeading() {
        // With no connection the line is refused and nothing is recorded.
        assertFalse(PrinterHelper.printLine("before"));

        assertTrue(PrinterHelper.connect());
        assertTrue(PrinterHelper.printLine("line"));
        assertTrue(PrinterHelper.printLineWithFeed("TITLE"));
        // Each line ends in "\n\r", and printLineWithFeed sends two empty lines before the
        // heading.
        assertEquals(Arrays.asList("line\n\r", "", "", "TITLE\n\r"), com.b.a.a.b.printed);

        PrinterHelper.disconnect();
        assertFalse(PrinterHelper.isConnected());
        assertFalse(PrinterHelper.printLine("after"));
        // Still four entries: the line after disconnect never reached the printer.
        assertEquals(4, com.b.a.a.b.printed.size());
    }

    /** Two bonded SMT-M230 readers: the one at the asked address is the one named. */
    @Test
    public void checkBluetoothNamesTheReaderAtTheGivenAddress() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Card reader on with type 15, the settings under which checkBluetooth looks at the bonded
        // readers.
        TerminalSettings.setUsingMSR(activity, true);
        TerminalSettings.setUsingMSRType(activity, 15);
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        for (String address : new String[] {"00:11:22:33:44:55", "00:11:22:33:44:57"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            // substring(12) takes "44:55" or "44:57", so the two names differ only in their last
            // characters.
            shadowOf(device).setName("SMT-M230 " + address.substring(12));
            bonded.add(device);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
        String[] info = new String[2];
        // 0 is returned, and info[1] holds the matching address rather than the other reader's.
        assertEquals(0, BluetoothParingList.checkBluetooth("00:11:22:33:44:55", activity, activity, info));
        assertEquals("00:11:22:33:44:55", info[1]);
    }

    /** A printer that closes after 1.5 s without its configuration: the get fails with 403. */
    @Test
    public void networkConfigurationWaitsForASlowPrinter() throws Exception {
        // Loopback only, port 3318, backlog 1: one connection from the configurator is enough.
        ServerSocket printer = new ServerSocket(3318, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The one connection is held 1.5 s with nothing sent, then closed by
            // try-with-resources; errors in the thread are ignored.
            try (Socket socket = printer.accept()) {
                Thread.sleep(1500);
            } catch (Exception e) {
            }
        }).start();
        // The closed connection without configuration data ends the call with 403.
        assertEquals(403, new NetworkConfigurator().start("127.0.0.1", true, null));
        printer.close();
    }
}
