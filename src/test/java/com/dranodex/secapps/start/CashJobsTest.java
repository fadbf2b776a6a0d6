package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.AppRun.assertShows;
import static com.dranodex.secapps.start.MerchantJobsTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.mobileterminalsolution.ui.Cash;
import com.dranodex.secapps.terminal.CommNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import paymentserver.PaymentServer;

/**
 * Cash receipts from MainMenu (1002 → CashTypeSelect → Cash): the amount, then the identifier on
 * the keypad, the payment server stand-in's approval, the Sign row, the slip shown and printed; and
 * the network cancel (153) of an approval whose EOT never came.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CashJobsTest {
    private AppRun run;

    /** Every server address at the stand-in, a VAN store by business and terminal number, and the printer on (its test page). */
    @Before
    public void setUp() throws Exception {
        run = AppRun.boot();
        // The printer last: a receipt printed disconnects it, and later ones print only on screen.
        run.script(MerchantJobsTest.SERVER_SETUP);
        MerchantJobsTest.storeByNumbers(run, "9234567890");
        run.script("back\nback");
        DongleJobsTest.linkPrinter(run);
    }

    @After
    public void close() {
        run.close();
    }

    private int signRows() {
        RecordDb db = new RecordDb(run.current());
        Cursor c = db.querySignsDesc();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** The server's approval of this amount, or null. */
    private PaymentServer.Approval approval(String amount) {
        for (PaymentServer.Approval a : run.server().approvals.values()) {
            if (a.amount.equals(amount)) {
                return a;
            }
        }
        return null;
    }

    private void assertApproved(String amount, String card) {
        assertEquals(card, approval(amount).card);
        assertFalse(approval(amount).cancelled);
    }

    /**
     * Each type: the consumer's phone number and the business number typed after the amount,
     * the self-issued one with its fixed number, the general receipt kept local; one slip handed to
     * another app by 문자 전송. A refusal shows
     * the server's message and saves nothing.
     */
    @Test
    public void cashReceiptsOfEachTypeAreApprovedSavedAndPrinted() throws Exception {
        assertShows(run.script("tap 1002\ntap 소비자 소득공제\nkeys 5000[enter]"), "\"결제금액\" = \"5,000원\"",
                "#51005 input* \"식별번호\" = \"번호를 눌러주세요.\"");
        shows(run, "keys 01012345678[enter]", "\"식별번호\" = \"010-1234-5678\"", "-- dialog ReceiptDialog", "-- printed");
        assertApproved("5000", "01012345678");
        assertEquals(1, signRows());
        assertTrue(run.server().approvals.containsKey(TranPrefs.getTranString(run.current(), 23034)));
        MerchantJobsTest.closeSlip(run, 5002);

        // Cash ends on CashTypeSelect. 문자 전송 hands the slip on: its PNG saved, sent by content URI.
        shows(run, "tap 사업자 지출증빙\nkeys 12000[enter]\nkeys 1234567890[enter]", "전표를 터치해 주세요", "-- dialog ReceiptDialog");
        Bitmap slip = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(5002)).getDrawable()).getBitmap();
        int width = slip.getWidth();
        int height = slip.getHeight();
        String sent = shows(run, "tap 5002\npick 문자 전송", "== CashTypeSelect", "(asked another app: Intent { act=android.intent.action.SEND typ=image/png");
        Matcher uri = Pattern.compile("android.intent.extra.STREAM=(content://[^,}]+\\.png)").matcher(sent);
        assertTrue(sent, uri.find());
        byte[] png;
        try (InputStream in = run.current().getContentResolver().openInputStream(Uri.parse(uri.group(1)))) {
            png = in.readAllBytes();
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Arrays.copyOf(png, 8));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, size);
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
        assertApproved("12000", "1234567890");
        shows(run, "tap 자진 발급\nkeys 3000[enter]", "전표를 터치해 주세요", "-- dialog ReceiptDialog");
        MerchantJobsTest.closeSlip(run, 5002);
        assertApproved("3000", "0100001234");
        shows(run, "tap 일반 영수증\nkeys 4000[enter]", "일반영수증 발급", "-- dialog ReceiptDialog");
        MerchantJobsTest.closeSlip(run, 5002);
        assertEquals(3, run.server().approvals.size());

        int saved = signRows();
        shows(run, "tap 소비자 소득공제\nkeys 5099[enter]\nkeys 01012345678[enter]", "거래가 거절되었습니다.", "승인 거절");
        assertEquals(3, run.server().approvals.size());
        assertEquals(saved, signRows());

        // The server unreachable: the error shows and nothing is saved.
        run.server().stop();
        shows(run, "tap 확인\ntap 소비자 소득공제\nkeys 6000[enter]\nkeys 01012345678[enter]", "접속 오류!", "서버 접속에 실패하였습니다.");
        assertEquals(saved, signRows());
    }

    /**
     * An approval the server keeps but closes without EOT: CommClient sends the network cancel
     * (153) at once, which reverses it, and nothing is saved. When that cancel fails too (the
     * server garbles each try), the reversal data stays, and the next payment button on MainMenu
     * sends the 153 before the payment opens.
     */
    @Test
    public void approvalWithoutEotIsReversedByTheNetworkCancel() throws Exception {
        run.server().withheldEots = 1;
        shows(run, "tap 1002\ntap 소비자 소득공제\nkeys 7000[enter]\nkeys 01012345678[enter]", "통신 도중 오류!",
                "통신 중 장애로 인해 거래가 취소되었습니다.");
        assertTrue(approval("7000").cancelled);
        assertFalse(TransactionRData.isRDataValid(run.current()));
        assertEquals(0, signRows());

        run.server().withheldEots = 1;
        run.script("tap 확인\ntap 소비자 소득공제\nkeys 8000[enter]\nkeys 01012345678[enter]");
        run.await(s -> approval("8000") != null);
        // Each of the cancel's three connections sends it three times.
        run.server().nakRequests = 9;
        shows(run, "", "통신 오류!", "망취소 거래가 취소 실패되었습니다. (5014)");
        assertTrue(TransactionRData.isRDataValid(run.current()));
        assertFalse(approval("8000").cancelled);
        run.script("tap 확인\nback");
        shows(run, "tap 1002", "== CashTypeSelect");
        assertTrue(approval("8000").cancelled);
        assertFalse(TransactionRData.isRDataValid(run.current()));
        assertEquals(0, signRows());
    }

    /** A payment link with a cash id starts the receipt at once, with the PG store's filler. */
    @Test
    public void linkedCashReceiptCarriesThePgFiller() throws Exception {
        StoreInfoDao dao = new StoreInfoDao(run.current());
        StoreInfo store = dao.findMainStoreInfo();
        dao.close();
        store.serverType = "PG";
        PaymentLinkParams.parseParams("mcat://pay?mode=normal&trantype=cash&cashtype=0&cashid=01012345678"
                + "&businessno=1234567890&catid=9234567890&dongletype=15&amount=1000&totalamount=1100");
        PaymentLinkParams.enable();
        try {
            run.open(new Intent(run.current(), Cash.class).putExtra("storeInfo", store).putExtra("pgFiller", "F1"));
            assertEquals("F1", CommNative.getTranParam(23068));
        } finally {
            PaymentLinkParams.reset();
        }
    }
}
