package com.dranodex.secapps.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranodex.crypto.MifareTag;
import com.dranodex.crypto.NfcReader;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Issue 12 from the start: inquiry, reprint, the payment link and the PAYON NFC read. A run holds
 * no transaction (payments do not complete from the start yet), so the inquiry shows zeros and the
 * reprint finds nothing; the link stops on the root or tamper check, the NFC payment on merchant management.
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

    @Test
    public void inquiryTotalsAndDeleteAll() throws Exception {
        run.exec("tap 1005");
        String day = run.exec("tap 일별 내역 조회");
        assertTrue(day, day.contains("InquiryTranList") && day.contains("매출 총계"));
        run.exec("back");
        String month = run.exec("tap 월별 내역 조회");
        assertTrue(month, month.matches("(?s).*text \"\\d{4}/\\d{2}\"\n.*"));
        run.exec("back");
        // The period screen's date pickers start from DateUtil.currentYear(), whose format is blanked.
        assertTrue(run.exec("tap 기간별 내역 조회").contains("InquiryMenu"));
        assertTrue(crashes(), crashes().contains("DateUtil.currentYear"));
        run.exec("tap 내역 삭제");
        assertTrue(run.exec("tap 예").contains("거래 내역 및 전표 내역이 삭제되었습니다."));
    }

    @Test
    public void reprintWithoutATransaction() throws Exception {
        run.exec("tap 1006");
        assertTrue(run.exec("tap 직전거래 재 인쇄").contains("직전 거래 내역이 없습니다."));
    }

    @Test
    public void linkStopsOnTheSecurityChecks() throws Exception {
        // Rooted (Runtime.exec("su") works on this machine) or tampered (HASHSAND holds no signing hash).
        String screen = run.exec("view mcat://pay?mode=normal&trantype=card"
                + "&businessno=1234567890&catid=1234567890&dongletype=15&amount=1000&totalamount=1100");
        assertTrue(screen, screen.contains("== MobileCatLink") && screen.contains("사용 불가!"));
        assertTrue(run.exec("tap 확인").contains("<< MobileCatLink returned to the calling app: 0 {}"));
    }

    @Test
    public void payonReadsTheCardNumberFromTheKeyServer() throws Exception {
        run.exec("tap 1007");
        run.exec("keys [enter]");
        run.exec("pick NFC 사용 설정");
        assertTrue(run.exec("tap 1000/사용").contains("SettingNFC"));
        run.exec("back");
        run.exec("back");
        // A card payment needs a merchant first; registering one does not complete from the start yet.
        assertTrue(run.exec("tap 1001").contains("SpFuncMchInfoDownTotal"));
        // Behind the merchant check: the reader the payment screen starts, as it starts it.
        MifareTag card = AppRun.payon().issue(new byte[] {0x11, 0x22, 0x33, 0x44}, "9410123456789012");
        assertEquals("9410123456789012", tap(card));
        // A card the key server did not issue gets no key: the reader reports the refusal.
        assertTrue(tap(new MifareTag(new byte[] {0x55, 0x66, 0x77, 0x08})).startsWith("E007"));
    }

    /** Starts the reader at the ConnPayonIP1 address, taps the card and returns what the reader hands back. */
    private String tap(MifareTag card) throws Exception {
        final String[] delivered = {null};
        NfcReader reader = new NfcReader(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1 && message.arg1 == 1 || message.what == -1) delivered[0] = new String((byte[]) message.obj);
            }
        });
        reader.Lib_startRead(Logger.decode(ConnInfoPrefs.getConnInfo(RuntimeEnvironment.getApplication(), "ConnPayonIP1")), 5602);
        reader.Lib_resolveIntent(card.intent());
        for (int i = 0; i < 100 && delivered[0] == null; i++) run.exec("wait 20");
        return delivered[0];
    }
}
