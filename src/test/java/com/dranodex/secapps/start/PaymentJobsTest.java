package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.AppRun.assertShows;
import static com.dranodex.secapps.start.MerchantJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.terminal.CommNative;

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

    /** Every server address at the stand-in, the M230 reader on, and a merchant. */
    @Before
    public void setUp() throws Exception {
        run = AppRun.boot();
        run.script(MerchantJobsTest.SERVER_SETUP + "\ntap 부가장비\ntap 동글\ntap 1000/사용\ntap 1001/M230\ntap 닫기\nback\nback");
        MerchantJobsTest.storeByNumbers(run, "9234567890");
        StoreInfoDao dao = new StoreInfoDao(run.current());
        assertTrue(dao.countStoreInfos() == 1);
        dao.close();
        MerchantJobsTest.toMain(run);
    }

    @After
    public void close() {
        run.close();
    }

    /** The first card payment pairs the reader: key exchange (176) and mutual auth (177) on one link. */
    private void pairAndOpenCredit() throws Exception {
        shows(run, "tap 1001", "처리 완료!", "키 교환 및 상호 인증이 완료되었습니다");
        // 확인 drops the link to the reader and goes back to MainMenu; 1001 again opens the card payment.
        shows(run, "tap 확인", "== MainMenu\n");
        shows(run, "tap 1001", "== Credit");
    }

    @Test
    public void cardPaymentPairsTheReaderFirstThenTakesTheAmount() throws Exception {
        pairAndOpenCredit();
        assertShows(run.script("keys 11000"), "== Credit", "\"결제금액\" = \"11,000원\"");
        // [enter] asks for a card: the card prompt shows while the app links to the reader.
        assertShows(run.exec("keys [enter]"), "-- dialog CardIconDialog", "동글을 연결하고 있습니다...");
        // A swiped card: the reader sends its data, but TlvParser's tag names are a hidden (blank)
        // format, so tag 57 is not found and Credit takes it for a key error in the reader.
        shows(run, "card swipe,9410123456789012,2812", "동글 내 암호키 오류로 키교환을 다시 진행합니다");
        assertTrue(DongleAuthPrefs.isKeyExpired(run.current()));
        assertTrue(run.server().approvals.isEmpty());
    }

    /** The reader's model kept by the pairing goes into the payment's requests (5001), not its preference name. */
    @Test
    public void thePaymentCarriesTheReadersStoredModel() throws Exception {
        pairAndOpenCredit();
        String model = DongleAuthPrefs.getAuthValue(run.current(), "dongleModelName");
        assertTrue(model.length() > 0);
        assertEquals(model, CommNative.getDataParam(5001));
    }

    @Test
    public void anInsertedCardAsksForThePinAndItsCancelOrRemovalEndsThePayment() throws Exception {
        pairAndOpenCredit();
        run.script("keys 11000[enter]");
        shows(run, "card ic,9410123456789012,2812,pin", "-- dialog PinPadDialog", "비밀번호를 입력해주세요.");
        shows(run, "tap 결제 취소", "== MainMenu\n");
        // Pulled out while the PIN pad shows: the payment ends with the card-removed message.
        shows(run, "tap 1001\nkeys 11000[enter]\ncard ic,9410123456789012,2812,pin", "-- dialog PinPadDialog");
        shows(run, "card remove", "거래 오류!", "카드가 제거 되었습니다. 처음부터 다시 시도해 주세요.");
        assertTrue(run.server().approvals.isEmpty());
    }
}
