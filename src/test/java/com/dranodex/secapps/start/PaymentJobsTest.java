package com.dranodex.secapps.start;

import static org.junit.Assert.assertTrue;

import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Payment jobs from the launcher, through the app's own screens, the payment server stand-in and
 * the SPP card reader (SMT-M230) stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentJobsTest {
    private AppRun run;

    private static void assertShows(String screen, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    /** Every server address at the stand-in, the M230 reader on, and a merchant. */
    @Before
    public void setUp() throws Exception {
        run = AppRun.boot();
        StringBuilder servers = new StringBuilder("tap 1007\nkeys 7001[enter]\ntap 통신설정\n");
        for (int i = 0; i < 10; i++) {
            servers.append("keys [del*12]127000000001[enter]\nkeys [del*5]${port}[enter]\n");
        }
        run.script(servers + "back\ntap 부가장비\ntap 동글\ntap 1000/사용\ntap 1001/M230\ntap 닫기\nback\nback\n"
                + "tap 가맹점정보관리\ntap fab\npick 정보직접입력\ntap 확인\ntype 1234567890\ntap input2\ntype 9234567890\n"
                + "tap 확인\nwait 2000");
        StoreInfoDao dao = new StoreInfoDao(run.current());
        if (dao.countStoreInfos() == 0) {
            // Registration by typed numbers stops at its 0200/0240 requests, which
            // SpFuncMchInfoDownTotal sends to the fixed port 5530: the store it would save.
            StoreInfo store = new StoreInfo();
            store.setFields(new String[] {"VAN", "1234567890", "9234567890", "shop", "", "", "", "", "", "00",
                    "0123456789ABCDEF", "0", "Y"});
            dao.saveStoreInfo(false, store);
        }
        dao.close();
        toMain();
    }

    private void toMain() throws Exception {
        for (int i = 0; i < 4 && !run.screen().startsWith("== MainMenu"); i++) {
            run.exec("back");
        }
    }

    @After
    public void close() {
        run.close();
    }

    @Test
    public void cardPaymentPairsTheReaderFirstThenTakesTheAmount() throws Exception {
        // The first card payment pairs the reader: key exchange (176) and mutual auth (177) on one link.
        String paired = run.exec("tap 1001");
        for (int i = 0; i < 30 && !paired.contains("처리 완료!"); i++) {
            paired = run.exec("wait 500");
        }
        assertShows(paired, "키 교환 및 상호 인증이 완료되었습니다");
        // Closing the slip drops the link to the reader, then the card payment opens.
        String shown = run.exec("tap 확인");
        for (int i = 0; i < 30 && !shown.startsWith("== Credit"); i++) {
            shown = run.exec(shown.startsWith("== MainMenu") ? "tap 1001" : "wait 500");
        }
        assertShows(run.script("keys 11000"), "== Credit", "\"결제금액\" = \"11,000원\"");
        // [enter] asks for a card: the card prompt shows while the app links to the reader. The
        // run stops here: the next steps (the swiped card) keep the main looper busy without end.
        assertShows(run.exec("keys [enter]"), "-- dialog CardIconDialog", "동글을 연결하고 있습니다...");
    }

    @Test
    public void cashReceiptsAreRefusedWithTheServersMessageOrStayLocalForTheGeneralReceipt() throws Exception {
        // Cash opens on the identifier: its [enter] sends the request before any amount is typed,
        // and the server's refusal (금액 오류) is shown; nothing is kept.
        assertShows(run.script("tap 1002\ntap 소비자 소득공제\nkeys 01012345678[enter]\nwait 1000"),
                "\"식별번호\" = \"010-1234-5678\"", "거래가 거절되었습니다.", "금액 오류");
        assertTrue(run.server().approvals.isEmpty());
        // Type 3 (general receipt) never connects: the receipt shows at once.
        run.script("tap 확인\nwait 500");
        toMain();
        assertShows(run.script("tap 1002\ntap 일반 영수증\nkeys 5000[enter]\nwait 1000"), "일반영수증 발급", "ReceiptDialog");
        assertTrue(run.server().approvals.isEmpty());
    }
}
