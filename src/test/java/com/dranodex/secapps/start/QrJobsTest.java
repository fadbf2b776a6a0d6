package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.AppRun.assertShows;
import static com.dranodex.secapps.start.MerchantJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.terminal.CommNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** QR payment (MainMenu 1010 → EmvQrControl) from the start, with the camera and payment server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QrJobsTest {
    /** An EMV QR (CPV01, tags 4F and 57 under 61), base64 as the customer's app shows it. */
    static final String EMV_QR = "hQVDUFYwMWEmTwegAAADMwEBVxGUEBI0VniQEtKBIgEAAAAAD1oIlBASNFZ4kBI=";
    /** An app card's 21-digit payment code. */
    static final String APP_CARD = "941012345678901234567";

    private AppRun run;

    /** The server at the stand-in and a VAN store by business and terminal number, through the app's screens. */
    @Before
    public void setUp() throws Exception {
        run = AppRun.boot();
        run.script(MerchantJobsTest.SERVER_SETUP);
        MerchantJobsTest.storeByNumbers(run, "1000000001");
        assertShows(run.script("back\nback"), "== MainMenu");
    }

    @After
    public void close() {
        run.close();
    }

    /** An approval (deal 16 or 66, that card or code) the server holds, made at another terminal: its approval number. */
    private String approvalOnServer(String deal, String card) throws Exception {
        Charset euc = Charset.forName("EUC-KR");
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), run.serverPort())) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.readFully(new byte[4]);
            out.write(CommNative.frame(deal + "\u001c1000=1000000001\u001c23003=11000\u001c23013=" + card).getBytes(euc));
            byte[] head = new byte[5];
            in.readFully(head);
            byte[] rest = new byte[Integer.parseInt(new String(head, 1, 4, euc)) - 5];
            in.readFully(rest);
            out.write(new byte[] {6, 6, 6, 6});
            in.readFully(new byte[4]);
            Matcher m = Pattern.compile("\u001c23034=(\\d+)").matcher(new String(rest, euc));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /** A column of the Sign table's only row (fails unless there is exactly one). */
    private String lastSign(String column) {
        RecordDb db = new RecordDb(run.current());
        Cursor c = db.querySignsDesc();
        try {
            assertEquals(1, c.getCount());
            return c.getString(c.getColumnIndex(column));
        } finally {
            c.close();
            db.close();
        }
    }

    /** Approval: amount, camera, the EMV QR staged as deal 96; it stops where the request's timestamp reads DateUtil's blank format. */
    @Test
    public void qrApprovalReadsTheCodeAndStopsAtTheBlankDateFormat() throws Exception {
        assertShows(run.exec("tap 1010"), "거래 선택", "1. QR 거래승인");
        assertShows(run.exec("pick QR 거래승인"), "QR 신용승인", "#51001 input* \"결제금액\"");
        assertShows(run.exec("keys 11000[enter]"), "== BarcodeCaptureActivity");
        shows(run, "barcode " + EMV_QR, "<< BarcodeCaptureActivity returned 0 [Barcode]", "StringIndexOutOfBoundsException",
                "DateUtil.currentDateTimeCode");
        assertEquals(96, CommNative.getDealCode());
        // A code CodeClassifier has no rule for ends the screen.
        run.exec("barcode NOT-A-PAYMENT-CODE");
        assertShows(run.exec("keys [enter]"), "알 수 없는 QR 정보 입니다");
        assertShows(run.exec("tap 확인"), "== MainMenu");
    }

    /**
     * Cancel: the receipt's barcode fills the form, the app card code read again goes as deal 17; the
     * server matches it against its approval; the Sign row is saved and the slip shown and printed.
     * The same cancel again is refused ("기취소 거래") and saves nothing. An Alipay receipt cancels without a code.
     */
    @Test
    public void qrCancelByReceiptBarcodeIsApprovedSavedAndPrinted() throws Exception {
        DongleJobsTest.linkPrinter(run);
        String no = approvalOnServer("016", APP_CARD.substring(0, 16) + "=8911");
        String receipt = receipt(no, "appcard");
        for (int round = 0; round < 2; round++) {
            run.exec("tap 1010");
            assertShows(run.exec("pick QR 거래취소"), "QR 승인 취소", "영수증에 바코드가 있나요?");
            shows(run, receipt + "\ntap 예", "\"승인번호\" = \"" + no + "\"", "앱카드를 준비해 주세요");
            shows(run, "barcode " + APP_CARD + "\ntap 예", "앱 카드로 맞습니까?");
            if (round == 0) {
                shows(run, "tap 예", "전표를 터치해 주세요", "-- printed \"총 금 액 :            -11,000 원\"");
                assertTrue(run.server().approvals.get(no).cancelled);
                assertEquals("17", lastSign("tranCode"));
                // Closing the slip waits for the printer's pages (3.5 s each), then ends the screen.
                shows(run, "tap 5002\npick 닫기", "== MainMenu");
            }
        }
        // The second round's 예: the same cancel again.
        shows(run, "tap 예", "거래가 거절되었습니다.", "기취소 거래");
        assertEquals("17", lastSign("tranCode"));

        // Alipay: the receipt alone makes the cancel (deal 67, no code), matched on number and amount.
        run.exec("tap 확인");
        no = approvalOnServer("066", "281234567890123456");
        run.exec("tap 1010");
        run.exec("pick QR 거래취소");
        shows(run, receipt(no, "alipay") + "\ntap 예", "전표를 터치해 주세요");
        assertTrue(run.server().approvals.get(no).cancelled);
    }

    private static String receipt(String no, String tradeType) {
        return "barcode {\"totalamount\":\"11000\",\"installment\":\"00\",\"approvalno\":\"" + no
                + "\",\"approvaldate\":\"261217\",\"tradetype\":\"" + tradeType + "\"}";
    }
}
