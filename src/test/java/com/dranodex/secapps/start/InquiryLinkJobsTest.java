package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.MerchantJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranodex.crypto.MifareTag;
import com.dranodex.secapps.dongle.PrinterHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import paymentserver.PaymentServer;

/**
 * Issue 12 from the start: inquiry, reprint, the payment link and the PAYON NFC read. The inquiry
 * and the reprint show the cash payments made before them in the same run; the link stops on the root or tamper check, a PAYON card pays a card payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = MifareTag.TagTechnology.class)
public class InquiryLinkJobsTest {

    private AppRun run;

    @Before
    public void boot() throws Exception {
        run = AppRun.boot();
    }

    @After
    public void close() {
        run.close();
    }

    private String crashes() {
        return String.join("\n", run.crashes());
    }

    /** The server at the stand-in, the general receipt kept, a merchant, a printer; then cash approvals. */
    private void payInCash() throws Exception {
        run.script(MerchantJobsTest.SERVER_SETUP + "\ntap 거래설정\ntap 현금거래 설정\ntap 1000/사용\ntap 31001\ntap 31001");
        MerchantJobsTest.storeByNumbers(run, "9234567890");
        MerchantJobsTest.toMain(run);
        run.script("tap 1002\ntap 일반 영수증\nkeys 5000[enter]");
        MerchantJobsTest.closeSlip(run, 5002);
        String cash = shows(run, "tap 소비자 소득공제\nkeys 10000[enter]\nkeys 01012345678[enter]", "전표를 터치해 주세요");
        assertEquals(cash, 1, run.server().approvals.size());
        MerchantJobsTest.closeSlip(run, 5002);
        MerchantJobsTest.toMain(run);
    }

    @Test
    public void inquiryTotalsAndDeleteAll() throws Exception {
        payInCash();
        // Each receipt print closes the printer link again.
        DongleJobsTest.linkPrinter(run);
        run.exec("tap 1005");
        // Today: no credit; cash approved twice (the general receipt and the server's approval), none cancelled.
        String day = run.exec("tap 일별 내역 조회");
        assertTrue(day, day.contains("text \"2건\"\n  text \"15,000원\"") && day.contains("text \"매출 총계\"\n  text \"15,000원\""));
        // By receipt title, then the records of one title; a record is printed again.
        String titles = run.exec("tap 1101");
        assertTrue(titles, titles.contains("text \"일반영수증\"\n  text \"1\"\n  text \"5,000\"") && titles.contains("text \"총계\"\n  text \"15,000원\""));
        String list = run.exec("pick 처리 완료");
        String number = run.server().approvals.keySet().iterator().next();
        assertTrue(list, list.contains("| 승인 | " + number + " | 10,000원"));
        run.exec("pick 10,000원");
        shows(run, "tap 가맹점용", "-- printed \"승인번호:" + number, "** 재인쇄 전표 **");
        // The print thread sleeps 3.5 s (real time) after the page, then drops the printer link.
        run.await(s -> !PrinterHelper.isConnected());
        MerchantJobsTest.closeSlip(run, 5001);
        MerchantJobsTest.toMain(run);
        run.exec("tap 1005");
        String month = run.exec("tap 월별 내역 조회");
        assertTrue(month, month.matches("(?s).*text \"\\d{4}/\\d{2}\"\n.*") && month.contains("text \"매출 총계\"\n  text \"15,000원\""));
        run.exec("back");
        // The period screen's date pickers start from DateUtil.currentYear(), whose format is blanked.
        assertTrue(run.exec("tap 기간별 내역 조회").contains("InquiryMenu"));
        assertTrue(crashes(), crashes().contains("DateUtil.currentYear"));
        run.exec("tap 내역 삭제");
        assertTrue(run.exec("tap 예").contains("거래 내역 및 전표 내역이 삭제되었습니다."));
        // The message closes the inquiry menu; the day's totals are empty again.
        run.exec("wait 3000");
        run.exec("tap 1005");
        assertTrue(run.exec("tap 일별 내역 조회").contains("text \"매출 총계\"\n  text \"0원\""));
    }

    @Test
    public void reprintOfTheLastTransaction() throws Exception {
        run.exec("tap 1006");
        assertTrue(run.exec("tap 직전거래 재 인쇄").contains("직전 거래 내역이 없습니다."));
        MerchantJobsTest.toMain(run);
        payInCash();
        DongleJobsTest.linkPrinter(run);
        run.exec("tap 1006");
        // The approval kept from the cash receipt, printed again through the printer.
        String number = run.server().approvals.keySet().iterator().next();
        shows(run, "tap 직전거래 재 인쇄", "-- printed \"승인번호:" + number, "총 금 액 :             10,000 원");
    }

    @Test
    public void linkStopsOnTheSecurityChecks() throws Exception {
        // Rooted (Runtime.exec("su") works on this machine) or tampered (HASHSAND holds no signing hash).
        String screen = run.exec("view mcat://pay?mode=normal&trantype=card"
                + "&businessno=1234567890&catid=1234567890&dongletype=15&amount=1000&totalamount=1100");
        assertTrue(screen, screen.contains("== MobileCatLink") && screen.contains("사용 불가!"));
        assertTrue(run.exec("tap 확인").contains("<< MobileCatLink returned to the calling app: 0 {}"));
    }

    /**
     * SettingNFC on, a merchant, then the printer (its test page); a card payment paid with a tapped
     * PAYON card, approved, printed and kept; a card the key server never issued is refused.
     */
    @Test
    public void payonCardPaysACardPayment() throws Exception {
        run.script("tap 1007\nkeys [enter]\npick NFC 사용 설정\ntap 1000/사용\nback\nback\n" + MerchantJobsTest.SERVER_SETUP);
        MerchantJobsTest.storeByNumbers(run, "1000000001");
        run.script("back\nback");
        DongleJobsTest.linkPrinter(run);
        run.exec("tap 1001");
        assertTrue(run.exec("keys 11000[enter]").contains("휴대폰 뒷면에 카드를 읽혀주세요."));
        // The sector keys and the card key come from the key server; the card number read with them is approved.
        shows(run, "nfc 11223344,9410123456789012", "\"카드번호\" = \"****-****-****-****\"", "전표를 터치해 주세요");
        assertEquals(1, run.server().approvals.size());
        Map.Entry<String, PaymentServer.Approval> approval = run.server().approvals.entrySet().iterator().next();
        assertEquals("9410123456789012", approval.getValue().card);
        assertEquals("11000", approval.getValue().amount);
        // The receipt prints with the card number masked and the approval number; closing it ends the payment.
        // The printer thread sleeps 3.5 s of real time after each page.
        shows(run, "tap 5002\npick 닫기", "== MainMenu\n");
        assertTrue(com.b.a.a.b.printed.contains("****-****-****-****") && com.b.a.a.b.printed.contains("승인번호:" + approval.getKey()));
        // A card the key server did not issue gets no key: the read error, and nothing goes to the payment server.
        run.exec("tap 1001");
        run.exec("keys 5000[enter]");
        shows(run, "nfc 55667708", "카드 서버의 응답이 올바르지 않습니다.");
        assertEquals(1, run.server().approvals.size());
        // Above the no-CVM limit the customer signs on the pad before the request goes.
        run.exec("tap 확인");
        run.exec("tap 1001");
        run.exec("keys 60000[enter]");
        shows(run, "nfc 11223344,9410123456789012", "-- dialog SignaturePadDialog");
        run.exec("sign");
        shows(run, "tap 서명 완료", "전표를 터치해 주세요");
        assertEquals(2, run.server().approvals.size());
        shows(run, "tap 5002\npick 닫기", "== MainMenu\n");
        // The approved payments are kept: the day's inquiry counts them.
        run.exec("tap 1005");
        String day = run.exec("tap 일별 내역 조회");
        assertTrue(day, day.contains("text \"매출 총계\"\n  text \"71,000원\""));
    }
}
