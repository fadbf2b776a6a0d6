package com.dranodex.secapps.mobileterminalsolution.applink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What MobileCatLink checks in a link request before it starts a payment, and what it hands back. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLinkParamsTest {

    private static final String CARD = "mcat://pay?mode=normal&trantype=card&BusinessNo=1234567890&catid=1234567890"
            + "&dongletype=15&amount=1000&totalamount=1100";

    private static String missing(String uri) {
        PaymentLinkParams.parseParams(uri);
        return PaymentLinkParams.checkMandatory();
    }

    @After
    public void reset() {
        PaymentLinkParams.reset();
    }

    @Test
    public void missingOrWrongParametersAreNamed() {
        assertEquals("", missing(CARD));
        assertEquals("[MODE]", missing(CARD.replace("mode=normal", "mode=fax")));
        assertEquals("[BUSINESSNO]", missing(CARD.replace("1234567890&catid", "123&catid")));
        assertEquals("[DONGLE TYPE]", missing(CARD.replace("&dongletype=15", "")));
        assertEquals("[TOTALAMOUNT]", missing(CARD.replace("&totalamount=1100", "")));
        // A cancel needs the original approval, except a cash cancel of type 3.
        assertEquals("[AUTHEDNO]", missing(CARD.replace("trantype=card", "trantype=card_cancel")));
        assertEquals("", missing(CARD.replace("trantype=card", "trantype=cash_cancel&cashtype=3")));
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
}
