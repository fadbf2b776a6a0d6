package com.dranodex.secapps.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.MultiCatStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;


/** Merchant management from MainMenu, against the payment server and card-reader stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MerchantJobsTest {

    /**
     * MenuFunc 7001 → 통신설정: each [enter] saves the focused field and moves to the next, so this
     * points every server (normal, point, cash receipt, security and PG, both lines each) at the
     * stand-in and stops on SpFunc7001.
     */
    static final String SERVER_SETUP = "tap 1007\nkeys 7001[enter]\ntap 통신설정\nkeys "
            + "[del*12]127000000001[enter][del*5]${port}[enter]".repeat(10) + "\ntap 31001";

    /** From SpFunc7001: a VAN store typed in (business number 1234567890, this terminal number), 0200/0240 on port 5530; its slip closed. */
    static void storeByNumbers(AppRun run, String terminalNo) throws Exception {
        run.script("tap 가맹점정보관리\ntap fab\npick 정보직접입력\ntap 확인\ntype 1234567890\ntap input2\ntype " + terminalNo + "\ntap 확인");
        closeSlip(run, 5002);
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = AppRun.boot();
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** Sets a field of the open dialog as the user's typing would. */
    static void fill(int id, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * Runs the script, then lets time pass until the screens since show every part (a print, note or
     * crash shows once), and fails unless they do; returns those screens.
     */
    static String shows(AppRun run, String script, String... parts) throws Exception {
        String first = run.script(script);
        String screens = first + run.await(s -> Arrays.stream(parts).allMatch((first + s)::contains));
        AppRun.assertShows(screens, parts);
        return screens;
    }

    /**
     * Closes the receipt once it shows: a tap on the slip's image (5000 the store's receipt, 5002 the
     * merchant-info one), then 닫기; the slip slides away once the printer is done.
     */
    static void closeSlip(AppRun run, int image) throws Exception {
        run.await("전표를 터치해 주세요");
        run.script("tap " + image + "\npick 닫기");
        String screen = run.await(s -> !s.contains("출력 중") && !s.contains("전표를 터치해 주세요"));
        assertFalse(screen, screen.contains("전표를 터치해 주세요") || screen.contains("출력 중"));
    }

    private void closeSlip(int image) throws Exception {
        closeSlip(run, image);
    }

    /** Goes back to MainMenu. */
    static void toMain(AppRun run) throws Exception {
        String screen = run.screen();
        for (int i = 0; i < 5 && !screen.startsWith("== MainMenu"); i++) {
            screen = run.exec("back");
        }
        assertTrue(screen, screen.startsWith("== MainMenu"));
    }

    /** Card payment with no store opens merchant management; the reader's serial registers a VAN store (144, 148), then pairing runs. */
    @Test
    public void vanMerchantByReaderSerial() throws Exception {
        assertTrue(run.exec("tap 1001").contains("가맹점 정보가 없습니다"));
        run.exec("back");
        run.script(SERVER_SETUP);
        run.exec("tap 가맹점정보관리");
        run.exec("tap fab");
        run.exec("pick 장비일련번호사용");
        run.exec("tap 확인");
        shows(run, "pick SMT-M230", "\"제품번호\" = \"S230000042\"");
        // The reader's initialisation answer is awaited under a progress dialog, which takes the touches until it closes.
        run.await(s -> !s.contains("-- dialog ProgressDialog"));
        shows(run, "keys 1234567890[enter]", "전표를 터치해 주세요");
        // 144's answer: the terminal id and business number, and the server list saved into the connection settings
        StoreInfoDao dao = new StoreInfoDao(app);
        assertEquals("1234567890", dao.findStoreInfo(null, "9234567890").businessNo);
        dao.close();
        assertEquals("127000000001", ConnInfoPrefs.getConnInfo(app, "ConnBonusIP1"));
        assertEquals(String.valueOf(run.serverPort()), ConnInfoPrefs.getConnInfo(app, "ConnCashRcPort2"));

        // Closing the slip opens the reader's pairing: mutual authentication and key exchange (176, 177).
        closeSlip(5000);
        shows(run, "", "키 교환 및 상호 인증이 완료되었습니다");
        assertTrue(DongleAuthPrefs.isVerified(app));
        assertEquals("S230000042", DongleAuthPrefs.getAuthValue(app, "dongleSerial"));
        // 확인 drops the link to the reader first.
        // Back on the list, the store shows at once (SpFuncMchInfoDown's result arrives as the list comes to the front).
        shows(run, "tap 확인", "== SpFuncMchInfoDownTotal", "123-45-67890/9234567890");
    }

    /**
     * A VAN store by business and terminal number (0200, 0240) and a PG one (0940); view, counter,
     * main store, the multi-merchant option and MainMenu's picker, then delete.
     */
    @Test
    public void storesByNumbersAndTheirActions() throws Exception {
        run.script(SERVER_SETUP);
        run.exec("tap 가맹점정보관리");
        run.exec("tap fab");
        run.exec("pick 정보직접입력");
        run.exec("tap 확인");
        fill(R.id.input1, "1234567890");
        fill(R.id.input2, "1000000001");
        shows(run, "tap 확인", "가맹점7890[]", "전표를 터치해 주세요");
        closeSlip(5002);

        run.exec("menu PG 가맹점 관리");
        run.exec("tap fab");
        fill(R.id.input1, "2234561111");
        fill(R.id.input2, "MID0000001");
        shows(run, "tap 확인", "가맹점1111[]");
        closeSlip(5002);
        // PG store: counter change and main store
        run.exec("tap 가맹점1111[]");
        run.exec("pick 거래카운터변경");
        run.exec("type 12");
        run.exec("tap 확인");
        run.exec("tap 가맹점1111[]");
        run.exec("pick 메인사업자변경");
        StoreInfoDao dao = new StoreInfoDao(app);
        assertEquals("12", dao.findStoreInfo("2234561111", "MID0000001").tranCount);
        assertEquals("MID0000001", dao.findMainStoreInfo().catid);
        dao.close();

        // VAN store: view prints it again
        run.exec("menu VAN 가맹점 관리");
        run.exec("tap 가맹점7890[]");
        assertTrue(run.exec("pick 정보보기").contains("전표를 터치해 주세요"));
        closeSlip(5002);

        // multi-merchant option: MainMenu's cash button asks which store
        run.exec("menu 멀티 가맹점 거래");
        assertTrue(MultiCatStore.isMultiTransOption(app));
        toMain(run);
        String picker = run.exec("tap 1002");
        assertTrue(picker, picker.contains("거래가맹점 선택 (총 : 2)") && picker.contains("가맹점1111 [PG]"));
        assertTrue(run.exec("pick 가맹점7890 [VAN]").contains("== CashTypeSelect"));

        // the main store cannot go while others remain; the other one can
        run.exec("back");
        run.exec("tap 1007");
        run.exec("keys 7001[enter]");
        run.exec("tap 가맹점정보관리");
        run.exec("tap 가맹점7890[]");
        assertFalse(run.exec("pick 정보삭제").contains("가맹점7890[]"));
        dao = new StoreInfoDao(app);
        assertNull(dao.findStoreInfo("1234567890", "1000000001"));
        assertEquals(1, dao.countStoreInfos());
        dao.close();
    }
}
