package com.dranodex.secapps.start;

import static com.dranodex.secapps.start.MerchantJobsTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** The card reader's functions, its pairing, the printer and the memory reset, from MainMenu. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DongleJobsTest {

    /** MenuFunc's quick settings → 동글 사용 설정: the dongle on, model M230, paired through BluetoothParingList. */
    static final String DONGLE_SETUP = "tap 1007\nkeys [enter]\npick 동글 사용 설정\ntap 1000/사용\ntap 1001/M230\n"
            + "tap 진행\ntap 중단\npick SMT-M230 0042";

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

    /** The main store the dongle functions name (its terminal number goes to the reader and the server). */
    private void addStore() {
        StoreInfo store = new StoreInfo();
        store.serverType = "VAN";
        store.businessNo = "1234567890";
        store.catid = "9234567890";
        store.shopName = "가맹점";
        StoreInfoDao dao = new StoreInfoDao(app);
        dao.saveStoreInfo(false, store);
        dao.close();
    }

    /** The reader set and paired in SettingDongle, the servers at the stand-in and a main store. */
    private void setUpReader() throws Exception {
        run.script(DONGLE_SETUP + "\ntap 닫기\ntap 31001\ntap 31001");
        run.script(MerchantJobsTest.SERVER_SETUP + "\ntap 31001");
        addStore();
    }

    /** Closes SpFuncDonglePair's result: the link to the reader drops, then the screen closes. */
    private void closeResult() throws Exception {
        run.exec("tap 확인");
        run.await(s -> !s.startsWith("== SpFuncDonglePair"));
    }

    /** From MainMenu: printer use on, which links the printer and prints SettingPrint's test page; back on MainMenu. */
    static void linkPrinter(AppRun run) throws Exception {
        shows(run, "tap 1007\nkeys 7001[enter]\ntap 부가장비\ntap 프린터\ntap 1000/사용", "테스트 인쇄를 진행할까요?");
        shows(run, "tap 인쇄하기", "테스트 페이지가 정상 출력되었습니다.", "-- printed");
        shows(run, "tap 확인\ntap 31001\ntap 31001\ntap 31001", "== MainMenu\n");
    }

    /** From the secure menu (1486 → 정보보안기능 → 1309): one of its entries, as a script. */
    private static String secure(String entry) {
        return "tap 1007\nkeys 1486[enter]\ntap 정보보안기능\nkeys 1309[enter]\npick " + entry;
    }

    /** SettingDongle pairs the reader; its test print goes through it. */
    @Test
    public void dongleSettingPairsTheReader() throws Exception {
        String s = run.script(DONGLE_SETUP);
        assertTrue(s, s.contains("테스트 인쇄를 진행할까요?"));
        assertTrue(TerminalSettings.isUsingMSR(app));
        assertEquals(15, TerminalSettings.getUsingMSRType(app));
        s = run.exec("tap 인쇄하기") + run.await(x -> x.contains("인쇄 성공") || x.contains("오류"));
        assertFalse(s, s.contains("오류"));
    }

    /** The secure menu: dongle information, the integrity check saved in the Verify table and listed, key exchange. */
    @Test
    public void secureMenuRunsTheReaderFunctions() throws Exception {
        setUpReader();

        shows(run, secure("동글정보"), "조회를 완료하였습니다");
        closeResult();

        shows(run, secure("무결성 검사"), "무결성 검증이 정상 완료되었습니다");
        closeResult();
        RecordDb db = new RecordDb(app);
        assertEquals(1, db.findVerifies().size());
        db.close();
        assertTrue(run.script(secure("무결성 리스트")).contains("S230000042"));
        run.exec("back");

        shows(run, secure("키 교환"), "키 교환 및 상호 인증이 완료되었습니다");
        assertTrue(DongleAuthPrefs.isVerified(app));
    }

    /**
     * A card payment finds the paired reader on older firmware than the bundled one and offers the
     * upgrade; the download (start, header with length and checksums, image) writes the bundled file.
     */
    @Test
    public void cardPaymentOffersTheFirmwareUpgrade() throws Exception {
        setUpReader();
        shows(run, secure("키 교환"), "키 교환 및 상호 인증이 완료되었습니다");
        closeResult();
        run.reader().runFirmware("150101");
        shows(run, "tap 1001\nkeys 11000[enter]", "장비 업그레이드를 하시겠습니까?");
        shows(run, "tap 예", "기기 업그레이드가 정상 완료되었습니다");
        InputStream in = app.getResources().openRawResource(R.raw.mh0p160920);
        byte[] file = new byte[in.available()];
        in.read(file);
        in.close();
        assertArrayEquals(file, run.reader().firmware());
    }

    /** SettingPrint pairs the printer and prints its test page; the quick settings print the terminal and merchant information. */
    @Test
    public void printerSettingAndQuickPrints() throws Exception {
        addStore();
        linkPrinter(run);
        run.exec("tap 1007");
        run.exec("keys [enter]");
        shows(run, "pick 단말기 정보 출력", "-- printed \"단말기ID:9234567890\"");
        MerchantJobsTest.closeSlip(run, 5002);
        run.exec("tap 1007");
        run.exec("keys [enter]");
        // The terminal-info print closed the printer link, so this one shows on screen only.
        shows(run, "pick 가맹점 정보 출력", "전표를 터치해 주세요");
    }

    /**
     * SettingPrint opened with printer use on and the printer not bonded: the search stays on screen
     * until the printer is found; a pairing not done within 30 s fails and sets the combo to 비사용.
     */
    @Test
    public void printerSettingSearchesAndPairingTimesOut() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.removeIf(device -> device.getName().equals("SPP-R200"));
        shadowOf(adapter).setBondedDevices(bonded);
        TerminalSettings.setPrinterUse(app, true);
        String s = run.script("tap 1007\nkeys 7001[enter]\ntap 부가장비\ntap 프린터\nwait 1000");
        AppRun.assertShows(s, "장치를 검색 중 입니다");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("SPP-R200");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shows(run, "wait 100", "'0000'을 입력해 주세요");
        shows(run, "tap 확인", "페어링에 실패하였습니다", "(x) 비사용");
    }

    /**
     * MainMenu's check sends an unpaired reader to key exchange before card payment; SpFunc2670's
     * manager menu runs the integrity check, and its memory reset clears the settings.
     */
    @Test
    public void mainMenuCheckManagerMenuAndMemoryReset() throws Exception {
        setUpReader();
        shows(run, "tap 1001", "동글 키교환을 시작 합니다");
        shows(run, "", "키 교환 및 상호 인증이 완료되었습니다");
        assertTrue(TerminalSettings.isDonglePairAuth(app));
        closeResult();

        run.exec("tap 1007");
        run.exec("keys 2670[enter]");
        run.exec("tap 단말설정");
        run.exec("tap 단말 정보 출력");
        shows(run, "pick 무결성 점검", "무결성 검증이 정상 완료되었습니다");
        closeResult();

        run.exec("tap 31001");
        run.exec("tap 메모리초기화");
        assertTrue(run.exec("tap 예").contains("초기화가 완료되었습니다"));
        assertFalse(TerminalSettings.isUsingMSR(app));
        assertEquals("", DongleAuthPrefs.getAuthValue(app, "dongleSerial"));
        assertEquals("203000113020", ConnInfoPrefs.getConnInfo(app, "ConnNormalIP1"));
    }
}
