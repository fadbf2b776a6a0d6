package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.AppRun.assertShows;
import static com.dranodex.secapps.start.MerchantJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.terminal.CommNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import paymentserver.PaymentServer;

/**
 * Cancels from MainMenu (1004 → CancelMenu → Cancel), through the app's own screens, the payment
 * server stand-in and the SPP card reader (SMT-M230) stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CancelJobsTest {
    private AppRun run;

    /**
     * Every server address at the stand-in, a VAN store by business and terminal number (0200,
     * 0240), the M230 reader on; the first 1004 pairs the reader (176, 177), the next opens CancelMenu.
     */
    @Before
    public void setUp() throws Exception {
        run = AppRun.boot();
        run.script(MerchantJobsTest.SERVER_SETUP);
        MerchantJobsTest.storeByNumbers(run, "9234567890");
        run.script("back\ntap 부가장비\ntap 동글\ntap 1000/사용\ntap 1001/M230\ntap 닫기\nback\nback\nback");
        shows(run, "tap 1004", "처리 완료!");
        shows(run, "tap 확인", "== MainMenu\n");
        shows(run, "tap 1004", "== CancelMenu", "직전 거래 취소는 신용 거래만 가능합니다.");
    }

    @After
    public void close() {
        run.close();
    }

    /**
     * A cash receipt approved by the server is no previous-transaction cancel (card approvals
     * only); the typed card and cash cancels stop as Cancel opens, on the date picker's
     * DateUtil.currentYear (a hidden, blank format); the general receipt's cancel asks only the
     * amount and stays local.
     */
    @Test
    public void cashReceiptIsNoPreviousCancelAndTypedCancelsStopOnTheHiddenDate() throws Exception {
        shows(run, "back\ntap 1002\ntap 소비자 소득공제\nkeys 5000[enter]\nkeys 01012345678[enter]", "-- dialog ReceiptDialog");
        assertEquals(1, run.server().approvals.size());
        PaymentServer.Approval cash = run.server().approvals.values().iterator().next();
        assertEquals("01012345678", cash.card);
        // its answer names the terminal: the store of a previous-transaction cancel
        assertEquals("9234567890", TranPrefs.getTranString(run.current(), 1000));
        MerchantJobsTest.closeSlip(run, 5002);
        run.script("back\ntap 1004");
        assertShows(run.exec("tap 직전거래 취소"), "직전 거래 없음!", "취소할 거래가 없습니다.");
        run.script("tap 확인\ntap 신용/현금 취소");
        assertShows(run.exec("tap 신용 거래 취소"), "!! Cancel crashed", "DateUtil.currentYear");
        assertShows(run.exec("tap 소비자 소득공제"), "!! Cancel crashed", "DateUtil.currentYear");
        assertFalse(cash.cancelled);
        assertShows(run.exec("tap 일반 영수증 취소"), "== Cancel \"일반영수증 취소\"", "#20003 input* \"승인금액\" = \"0원\"");
        assertShows(run.exec("keys 5000[enter]"), "-- dialog ReceiptDialog");
        assertEquals(1, run.server().approvals.size());
        assertEquals(2, TranPrefs.getDealCode(run.current()));
        assertEquals("F", TranPrefs.getTranString(run.current(), 23020));
    }

    /**
     * The device holds a card approval as its answer left it (none can be made here: the reader's
     * card data stops on TlvParser's hidden tag format). 직전거래 취소 opens Cancel on its saved
     * date, number and amounts and asks for the card; the swiped card (no number: the same hidden
     * format) goes into the cancel request, which stops on DateUtil.currentDateTimeCode's hidden
     * format (23026) before it is sent.
     */
    @Test
    public void previousCreditApprovalIsCancelledFromItsSavedFieldsUpToTheHiddenTimestamp() throws Exception {
        CommNative.initTranParam(16);
        CommNative.putDataParam(1005, "1234567890");
        String[] answer = {"1000", "9234567890", "23001", "01", "23003", "11000", "23004", "10000", "23005", "1000",
                "23006", "0", "23011", "261217101500", "23033", "00", "23034", "00000001"};
        for (int i = 0; i < answer.length; i += 2) {
            CommNative.putTranParam(Integer.parseInt(answer[i]), answer[i + 1]);
        }
        TranPrefs.saveTranInfo(run.current());
        assertShows(run.exec("tap 직전거래 취소"), "== Cancel \"직전 거래 취소\"", "\"거래일시\" = \"2026/12/17\"",
                "\"승인번호\" = \"00000001\"", "\"승인금액\" = \"11,000원\"", "\"카드번호\" = \"카드를 읽혀주세요.\"");
        shows(run, "card swipe,9410123456789012,2812", "#20005 input* \"카드번호\" = \"\"");
        assertEquals(17, CommNative.getDealCode());
        assertEquals("", CommNative.getTranParam(23013));
        assertEquals("0", CommNative.getTranParam(21006));
        assertNull(CommNative.getTranParam(23026));
        assertTrue(run.server().approvals.isEmpty());
    }
}
