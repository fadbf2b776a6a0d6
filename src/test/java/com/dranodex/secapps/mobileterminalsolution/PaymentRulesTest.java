/*
 * Tests the amount split, the CVM prompts and a full approval and cancel, all through the Credit
 * and Cancel screens. Amounts are typed by sending keypad events to the screen's result listener,
 * and card taps are posted to the reader's static handler. The approval test runs a local
 * PaymentServer, points the saved connection settings at it, and polls the main looper until the
 * approval number is stored. It then opens the Cancel screen and checks that the screen is filled
 * from that stored approval.
 */
package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.PinPadDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignaturePadDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.ui.Cancel;
import com.dranodex.secapps.mobileterminalsolution.ui.Credit;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import paymentserver.PaymentServer;

/** The payment screens' rules: the amount split, the CVM branches, a card approval and the cancel of it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentRulesTest {

    private static StoreInfo store() {
        StoreInfo s = new StoreInfo();
        // The same positional field array is used by every test here, including the copy saved to
        // the database for the approval.
        s.setFields(new String[] {"VAN", "1234567890", "1000000001", "shop", "", "", "", "", "", "00",
                "0123456789ABCDEF", "0", "Y"});
        return s;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static Credit credit(String digits) {
        Credit credit = start(Credit.class, new Intent().putExtra("storeInfo", store()));
        // Each digit goes in as key event 31005 with key id 11000 and the character itself as the
        // value; key id 11014 then confirms the amount.
        for (char c : digits.toCharArray()) credit.getListener().onResult(31005, 11000, c);
        credit.getListener().onResult(31005, 11014, 0);
        return credit;
    }

    /** Types the amount with fee and VAT both included or both excluded, and checks the split. */
    private static void assertSplit(boolean included, String typed, long total, long fee, long vat, long supply) {
        // A bare activity serves only as the Context for the settings writes, which must happen
        // before the Credit screen is built.
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        TerminalSettings.setService(ctx, true);
        TerminalSettings.setServiceRate(ctx, "10");
        TerminalSettings.setServiceInclusion(ctx, included);
        TerminalSettings.setSurtaxRate(ctx, "10");
        TerminalSettings.setInclusion(ctx, included);
        Credit credit = credit(typed);
        assertEquals(total, credit.getTotalAmount());
        assertEquals(fee, credit.getTipAmount());
        assertEquals(vat, credit.getVatAmount());
        assertEquals(supply, credit.getSupplyAmount());
    }

    /** The NFC reader's answer for a tapped card, as the reader library posts it. */
    private static void tap(String pan) throws Exception {
        // The handler is a static field, so a card tap can be posted without holding the screen;
        // it runs only when the main looper is idled.
        Field f = DonglePaymentActivity.class.getDeclaredField("eventHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(null);
        h.sendMessage(h.obtainMessage(1, 1, 1, pan.getBytes()));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of 25 ms, about ten seconds; each round idles the main looper so posted
        // messages and callbacks get to run.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(done.call());
    }

    @Test
    public void feeAndVatAreCarvedOutOfTheAmountWhenIncludedAndAddedOnTopOtherwise() {
        // Fee 10% of 11,000; VAT 10/110 of the 9,900 left.
        assertSplit(true, "11000", 11000, 1100, 900, 9000);
        // Excluded: 10% fee on 10,000 is 1,000 and 10% VAT is 1,000, so the total is 10,000 +
        // 1,000 + 1,000 = 12,000.
        assertSplit(false, "10000", 12000, 1000, 1000, 10000);
    }

    @Test
    public void cvmAsksASignatureOnlyAboveTheNoCvmLimitAndThePinWhenTheReaderWantsIt() {
        // The signature pad appears at 60,000 but not at 50,000, so the limit lies between these
        // two amounts.
        Credit above = credit("60000");
        above.getListener().onResult(31007, 19013, 0);
        assertTrue(above.currentDialog instanceof SignaturePadDialog);

        Credit below = credit("50000");
        below.getListener().onResult(31007, 19013, 0);
        assertFalse(below.currentDialog instanceof SignaturePadDialog);
        below.getListener().onResult(31007, 19015, 0);
        assertTrue(below.currentDialog instanceof PinPadDialog);
    }

    @Test
    public void aTappedCardApprovalIsWhatTheLastTransactionCancelShows() throws Exception {
        final Activity ctx = Robolectric.buildActivity(Activity.class).get();
        // A free port below 10000 (CommClient keeps a VAN port's last four digits), so parallel runs don't collide.
        int port = 7000 + new Random().nextInt(2000);
        PaymentServer server = null;
        while (server == null) {
            // A taken port moves the attempt one up until a bind succeeds, so server is never null
            // once the loop ends.
            try { server = new PaymentServer(port); } catch (BindException e) { port++; }
        }
        try {
            for (String n : new String[] {"1", "2"}) {
                // The loopback address written as four three-digit groups, set for both connection
                // slots.
                ConnInfoPrefs.saveConnInfo(ctx, "ConnNormalIP" + n, "127000000001");
                ConnInfoPrefs.saveConnInfo(ctx, "ConnNormalPort" + n, String.valueOf(port));
            }
            StoreInfoDao dao = new StoreInfoDao(ctx);
            // The store must be saved before the approval, as well as passed to the screen in the
            // intent.
            dao.saveStoreInfo(false, store());
            dao.close();

            credit("11000");
            tap("9410123456789012");
            await(new Callable<Boolean>() {
                // Done once key 23034 holds the approval number that the server's record is kept
                // under.
                public Boolean call() { return "00000001".equals(TranPrefs.getTranString(ctx, 23034)); }
            });
            // The server saw the typed amount and the full card number from the tap.
            assertEquals("11000", server.approvals.get("00000001").amount);
            assertEquals("9410123456789012", server.approvals.get("00000001").card);

            Cancel cancel = start(Cancel.class, new Intent().putExtra("storeInfo", store())
                    .putExtra("cancelType", "justCancel").putExtra("cancelTranType", "creditTranCancel"));
            // The stored approval fills the screen: its number, amount and VAT (10/110 of 11,000).
            assertEquals("00000001", cancel.getInputItem(20002).getValue());
            assertEquals("11,000원", cancel.getInputItem(20003).getValue());
            assertEquals("1,000원", cancel.getInputItem(20009).getValue());
        } finally {
            // Runs after a failed assertion too, so the port is released.
            server.stop();
        }
    }
}
