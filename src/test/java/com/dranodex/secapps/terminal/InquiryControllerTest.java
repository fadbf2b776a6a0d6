/*
 * Sends card requests end to end: InquiryController.connect takes the tran params set in
 * CommNative to a PaymentServer on loopback, and send pumps the Robolectric main looper until one
 * of the three callbacks fires. Results are read back from CommNative's tran params (23033
 * response code, 23034 approval number) and from the server's approvals map. The server's fault
 * counters (bad check digits, NAKs, withheld EOT) and a refused first port exercise the retry,
 * failure and reversal paths.
 */
package com.dranodex.secapps.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.Random;

import paymentserver.PaymentServer;

/** Payments through InquiryController and CommClient to the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InquiryControllerTest {
    /**
     * A new server is started for each test on a free port and stopped in tearDown.
     */
    private PaymentServer server;
    private NavigableActivity activity;

    @Before
    public void setUp() throws Exception {
        // CommClient keeps a VAN port's last four digits, so the port stays below 10000.
        int port = 7000 + new Random().nextInt(2000);
        while (server == null) {
            try { server = new PaymentServer(port); } catch (BindException e) { port++; }
        }
        // A set-up activity gives the context for the preferences and the host for
        // InquiryController.
        activity = Robolectric.buildActivity(NavigableActivity.class).setup().get();
        for (String n : new String[]{"1", "2"}) {
            ConnInfoPrefs.saveConnInfo(activity, "ConnNormalIP" + n, "127000000001");
            ConnInfoPrefs.saveConnInfo(activity, "ConnNormalPort" + n, String.valueOf(port));
        }
        CommNative.clearDataParam();
        CommNative.putDataParam(1000, "1234567890");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends one card request and returns the callback it ended in, pressing OK on any alert. */
    private String send(int deal, String amount, String approvalNo) {
        CommNative.initTranParam(deal);
        CommNative.putTranParam(23013, "4111111111111111=2812");
        CommNative.putTranParam(23003, amount);
        if (approvalNo != null) {
            // Only cancels name the original approval number (23017) and date (23016).
            CommNative.putTranParam(23017, approvalNo);
            CommNative.putTranParam(23016, "261217");
        }
        // A one-element array lets the anonymous callback set the outcome that the polling loop
        // reads.
        final String[] outcome = new String[1];
        new InquiryController(activity, new InquiryController.TransactionCallback() {
            public void onSuccess() { outcome[0] = "success"; }
            public void onFailure() { outcome[0] = "failure"; }
            public void onCancel() { outcome[0] = "cancel"; }
        }).connect("VAN", 1);
        // The exchange runs off the main thread, so the loop idles the main looper to deliver its
        // posts and sleeps 20 ms between passes; after 30 s the outcome stays null and the
        // caller's assertEquals fails.
        long end = System.currentTimeMillis() + 30000;
        while (outcome[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog2 && d.isShowing()) ((AlertDialog2) d).onButtonClick(10);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        return outcome[0];
    }

    @Test
    public void approvesDeclinesAndCancels() {
        assertEquals("success", send(16, "1004", null));
        assertEquals("00", CommNative.getTranParam(23033));
        String no = CommNative.getTranParam(23034);
        assertTrue(server.approvals.containsKey(no));

        // A decline is a completed exchange: the screen reads the code.
        assertEquals("success", send(16, "1099", null));
        assertEquals("05", CommNative.getTranParam(23033));

        assertEquals("success", send(17, "1000", no));
        assertEquals("82", CommNative.getTranParam(23033));
        // With the matching amount the cancel is approved (00), and the approval is marked
        // cancelled once the answer is ACKed.
        assertEquals("success", send(17, "1004", no));
        assertEquals("00", CommNative.getTranParam(23033));
        assertTrue(server.approvals.get(no).cancelled);
        // The same cancel again finds the approval already cancelled: 81.
        assertEquals("success", send(17, "1004", no));
        assertEquals("81", CommNative.getTranParam(23033));
    }

    @Test
    public void badCheckDigitsAreNakedAndResent() {
        // One corrupted answer and one NAKed request are both retried, so the payment still ends
        // in success with 00.
        server.badCheckDigits = 1;
        server.nakRequests = 1;
        assertEquals("success", send(16, "2000", null));
        assertEquals("00", CommNative.getTranParam(23033));

        // The third bad answer ends the exchange (DLE, 5008) and nothing is kept.
        int kept = server.approvals.size();
        // Three corrupted answers in a row end the exchange; the approval is never ACKed, so the
        // server keeps nothing new.
        server.badCheckDigits = 3;
        assertEquals("failure", send(16, "3000", null));
        assertEquals(kept, server.approvals.size());
    }

    /** The first host refuses the connection: the retry goes to the second host. */
    @Test
    public void refusedFirstHostFallsBackToTheSecond() throws Exception {
        int port = 9999;
        ServerSocket unused = null;
        while (unused == null) {
            try { unused = new ServerSocket(port); } catch (BindException e) { port--; }
        }
        unused.close();
        ConnInfoPrefs.saveConnInfo(activity, "ConnNormalPort1", String.valueOf(port));
        assertEquals("success", send(16, "1004", null));
    }

    @Test
    public void missingEotSendsNetworkCancel() {
        // The next approval is ACKed but gets no EOT; the server then reads until the client
        // closes the link.
        server.withheldEots = 1;
        // 5013: the approval was reversed by deal 153, which the user is told as a failure.
        assertEquals("failure", send(16, "5000", null));
        // The last request sent was deal 153, whose 00 answer is the reversal's; the one kept
        // approval is now cancelled and the stored R data is no longer valid.
        assertEquals(153, CommNative.getDealCode());
        assertEquals("00", CommNative.getTranParam(23033));
        assertEquals(1, server.approvals.size());
        assertTrue(server.approvals.values().iterator().next().cancelled);
        assertTrue(!TransactionRData.isRDataValid(activity));
    }
}
