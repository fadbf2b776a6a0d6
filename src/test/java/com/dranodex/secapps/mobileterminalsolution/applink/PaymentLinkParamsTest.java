/*
 * Tests how PaymentLinkParams reads a payment link, names its missing or wrong fields and builds
 * the answer, and how MobileCatLink acts on a link. PaymentLinkParams keeps its state statically,
 * so every test parses first and the @After hook clears the state. The MobileCatLink cases build
 * the activity from an ACTION_VIEW intent, call its link check directly, then feed a fake result
 * through CommNative and check the code and approval number that come back.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.dranodex.secapps.mobileterminalsolution.ui.MobileCatLink;
import com.dranodex.secapps.terminal.CommNative;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** What MobileCatLink checks in a link request before it starts a payment, and what it hands back. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLinkParamsTest {

    /**
     * The complete card request; each case changes one part with replace.
     */
    private static final String CARD = "mcat://pay?mode=normal&trantype=card&BusinessNo=1234567890&catid=1234567890"
            + "&dongletype=15&amount=1000&totalamount=1100";

    private static String missing(String uri) {
        PaymentLinkParams.parseParams(uri);
        // Returns the bracketed names of the failing fields, or "" when the request is complete.
        return PaymentLinkParams.checkMandatory();
    }

    @After
    public void reset() {
        // Clears the static state so one test's parsed request does not carry over into the next.
        PaymentLinkParams.reset();
    }

    @Test
    public void missingOrWrongParametersAreNamed() {
        assertEquals("", missing(CARD));
        assertEquals("[MODE]", missing(CARD.replace("mode=normal", "mode=fax")));
        // A business number of three digits is reported as wrong, not accepted.
        assertEquals("[BUSINESSNO]", missing(CARD.replace("1234567890&catid", "123&catid")));
        assertEquals("[DONGLE TYPE]", missing(CARD.replace("&dongletype=15", "")));
        assertEquals("[TOTALAMOUNT]", missing(CARD.replace("&totalamount=1100", "")));
        // A cancel needs the original approval, except a cash cancel of type 3.
        assertEquals("[AUTHEDNO]", missing(CARD.replace("trantype=card", "trantype=card_cancel")));
        assertEquals("", missing(CARD.replace("trantype=card", "trantype=cash_cancel&cashtype=3")));
        assertEquals("[AUTHEDNO]", missing(CARD.replace("trantype=card", "trantype=cash_cancel")));
        // A merchant check needs neither amount nor dongle.
        assertEquals("", missing("mcat://pay?mode=web&trantype=store_verify&businessno=1234567890&catid=1234567890"));
    }

    @Test
    public void resultGoesBackWithTheRequest() {
        PaymentLinkParams.parseParams(CARD);
        PaymentLinkParams.setResultVal(500);
        Intent summary = PaymentLinkParams.buildSummaryIntent();
        assertEquals("500", summary.getStringExtra("resultval"));
        assertEquals("1100", summary.getStringExtra("totalamount"));
    }

    /** MobileCatLink opened by the link, then its check run: on this device the root and tamper checks stop it before. */
    private static ShadowActivity link(String uri) {
        MobileCatLink link = Robolectric.buildActivity(MobileCatLink.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        ReflectionHelpers.callInstanceMethod(link, "startLinkCheck");
        return shadowOf(link);
    }

    @Test
    public void eachTranTypeOpensItsScreenAndAnswersWithTheResult() {
        // Each case holds the trantype value to append, the screen class expected to start and the
        // response code the screen returns.
        String[][] cases = {{"card", "Credit", "00"}, {"cash", "Cash", "00"}, {"card_cancel&authedno=00000001&autheddate=261217", "Cancel", "05"},
                {"cash_cancel&cashtype=3", "Cancel", "00"}, {"store_verify", "SpFuncMchInfoDown", "00"}};
        for (String[] c : cases) {
            ShadowActivity link = link(CARD.replace("trantype=card", "trantype=" + c[0]));
            ShadowActivity.IntentForResult screen = link.getNextStartedActivityForResult();
            // getShortClassName gives the name relative to the package, with a leading dot.
            assertEquals(c[0], ".ui." + c[1], screen.intent.getComponent().getShortClassName());
            // The screen's answer as InquiryController hands it on: "00" is approved (0), else 1.
            CommNative.initTranParam(16);
            CommNative.putTranParam(23033, c[2]);
            CommNative.putTranParam(23034, "12345678");
            CommNative.putTranParam(23038, "0101ISSUER");
            CommNative.putTranParam(23039, "0202ACQUIRER");
            PaymentLinkParams.notifyResult(RuntimeEnvironment.getApplication());
            link.receiveResult(screen.intent, Activity.RESULT_OK, null);
            // The response code "05" of the card cancel gives result 1; each "00" gives 0.
            assertEquals(c[0], c[2].equals("00") ? 0 : 1, link.getResultCode());
            assertEquals(c[0], c[2].equals("00") ? "12345678" : null, link.getResultIntent().getStringExtra("approvalno"));
        }
        // Only a cash cancel of type 3 is sent to Cancel as cashTranCancel.
        assertEquals("cashTranCancel", link(CARD.replace("trantype=card", "trantype=cash_cancel&cashtype=3"))
                .getNextStartedActivityForResult().intent.getStringExtra("cancelTranType"));
    }

    @Test
    public void missingOrMalformedRequestsAnswer1000() {
        // A missing totalamount, an amount with a comma, and a link with no parameters at all.
        for (String uri : new String[] {CARD.replace("&totalamount=1100", ""), CARD.replace("amount=1000", "amount=1,000"), "mcat://pay"}) {
            ShadowActivity link = link(uri);
            assertEquals(uri, 1000, link.getResultCode());
            // Answering 1000 means no payment screen was started.
            assertNull(uri, link.getNextStartedActivityForResult());
        }
    }
}
