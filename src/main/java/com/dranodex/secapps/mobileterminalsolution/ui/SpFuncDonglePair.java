/*
 * Runs one dongle job on this screen: an integrity check, key exchange, mutual authentication, an
 * info query or a firmware upgrade, chosen by the intent's work type. onCreate reads the intent,
 * procICCardInsert starts the dongle and sends device event 31007 to setReadResult, which acts as
 * a state machine keyed on event IDs. Key exchange goes from event 19100 through a VAN session
 * whose "00" server reply sends command 502 or 503 to the dongle. The shared finished flag makes
 * later events be dropped, except 19008. Two countdown timers turn a silent dongle into a timeout
 * alert.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;
import android.os.CountDownTimer;

import com.dranodex.secapps.dongle.BluetoothConnection;
import com.dranodex.secapps.dongle.DongleProtocol;
import com.dranodex.secapps.dongle.FirmwareUpgradeTask;
import com.dranodex.secapps.mobileterminalsolution.DonglePaymentActivity;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.dialog.SignGuideDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.RawResourceIds.RawResources;
import com.dranodex.secapps.terminal.CommClient;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

import java.io.InputStream;
import java.lang.reflect.Field;

public class SpFuncDonglePair extends DonglePaymentActivity {

    /**
     * VAN session opened by sendDonglePayment; procCardInserted needs it to exist.
     */
    private CommClient commSession = null;

    /**
     * Job selector from the intent: 1 integrity check, 2 key exchange, 4 firmware upgrade, 5 info
     * query, any other value mutual authentication.
     */
    private int workType = 0;
    /**
     * Firmware download stage, 0 to 2, used by restoreBrightness; event 19014 with "RX" moves it
     * on by one.
     */
    private int step = 0;
    private int firmwareLength = 0;
    /**
     * Firmware image buffer; only its first firmwareLength bytes are valid and sent.
     */
    private byte[] firmwareData = null;
    /**
     * Set when a firmware download starts; event 19016 progress is ignored until then.
     */
    private boolean firmwareStarted = false;
    /**
     * Created lazily from getDongleControl the first time a firmware path needs it.
     */
    private DongleProtocol fwUpdater = null;
    /**
     * Once true, setReadResult ignores every event except 19008, so late dongle replies cannot
     * reopen a job that has ended.
     */
    private boolean finished = false;
    /**
     * Dongle type from the intent; -1 means PrinterModelHelper decides it.
     */
    private int dongleType = -1;

    /**
     * Interval equals the total time, so onTick is not used and onFinish fires once after 90
     * seconds unless cancel is called first.
     */
    private CountDownTimer fwTimer = new CountDownTimer(1000 * 90, 1000 * 90) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            // Marking the job finished before the alert stops any later dongle event from going on
            // with the job.
            finished = true;
            showAlert(3, "응답 없음!", "동글이 응답 시간이 초과되었습니다. 동글 전원을 껐다가 켜신 뒤 다시 시도해 주세요.");
        }
    };

    /**
     * Same one-shot pattern with 60 seconds; each cancel then start pair elsewhere restarts the
     * full countdown.
     */
    private CountDownTimer responseTimer = new CountDownTimer(1000 * 60, 1000 * 60) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            finished = true;
            showAlert(3, "응답 없음!", "동글이 응답 시간이 초과되었습니다. 처음부터 다시 시도해 주세요.");
        }
    };

    /** 보안 데이터 수신 요청을 보내고 응답 타이머를 다시 시작합니다. */
    private void loadDongleInfo() {
        // Sends command 501 with no payload, then waits for the reply under a fresh 60 s timeout.
        showProgress("보안 데이터를 수신 중 입니다...");
        sendSecureCommand(501, (String) null);

        responseTimer.cancel();
        responseTimer.start();
    }


    /**
     * Runs after a successful key exchange or authentication (event 19103 when the work type is
     * not 1).
     */
    private void saveDonglePairAuth() {

        TerminalSettings.setDonglePairAuth(getActivity(), true);

        // Old auth values are cleared first, so no stale model, version or serial outlives a new
        // pairing.
        DongleAuthPrefs.clearAuth(getActivity());

        DongleAuthPrefs.saveAuthValue(getActivity(), "dongleModelName", getDeviceValue(20008).trim());
        DongleAuthPrefs.saveAuthValue(getActivity(), "dongleVersion", getDeviceValue(20003).trim());
        DongleAuthPrefs.saveAuthValue(getActivity(), "dongleSerial", getDeviceValue(20002).trim());
        DongleAuthPrefs.setKeyExpired(getActivity(), false);
        DongleAuthPrefs.setVerified(getActivity(), true);

        // Set before the alert so no further event is handled.
        finished = true;

        String successMessage = "키 교환 및 상호 인증이 완료되었습니다. 거래가 가능합니다.";

        // When started through a payment link, result OK and result value 5 are returned, and the
        // message asks the user to start the transaction again.
        if (PaymentLinkParams.isEnabled()) {
            setResult(RESULT_OK);
            PaymentLinkParams.setResultVal(5);
            successMessage = "키 교환 및 상호 인증이 완료되었습니다. 정상적인 거래를 위해 처음부터 시도해 주세요.";
        }

        showAlert(3, "처리 완료!", successMessage);
    }

    /**
     * Picks the dongle command from the deal code: 176, the code that event 19100 passes to
     * initTranParam, sends 502 (key check); 177, used by event 19101, sends 503 (key update); any
     * other code does nothing.
     */
    private void storeFallbackCode() {
        int reqCode = 0;

        if (CommNative.getDealCode() == 176) {
            showProgress("동글 암호키를 검증 중 입니다...");
            reqCode = 502;
        } else if (CommNative.getDealCode() == 177) {
            showProgress("동글에 암호키를 갱신 중 입니다...");
            reqCode = 503;
        } else {
            return;
        }

        // Transaction parameter 23048 is sent to the dongle as the command payload, and the reply
        // is timed.
        sendSecureCommand(reqCode, CommNative.getTranParamOrEmpty(23048));
        responseTimer.cancel();
        responseTimer.start();
    }

    /** VAN 통신 세션을 새로 만들고 시작합니다. */
    private void sendDonglePayment() {
        // An earlier session is stopped and closed first, so only one VAN session exists at a
        // time.
        if (commSession != null) {
            commSession.stop();
            commSession.close();
        }

        commSession = new CommClient(this, true, "VAN", 1);
        commSession.setListener(new CommClient.ResultListener() {
            @Override
            public void onResult(int code, int resValue) {
                Logger.log("OnCommEvent() iMsgID = " + code);

                // Progress codes only update the text; each error code sets finished and shows an
                // alert, and codes not listed are ignored.
                switch (code) {
                    case 5001:
                        showProgress("예시페이 서버에 접속 중 입니다...");
                        // The server exchange has begun, so the dongle response timeout no longer
                        // applies here.
                        responseTimer.cancel();
                        break;
                    case 5002:
                        showProgress("서버 접속 완료, 데이터를 주고 받는 중 입니다...");
                        break;
                    case 5000:
                        finished = true;
                        showAlert(2, "연결 오류!", "인터넷이 가능한 상태가 아닙니다. WIFI 또는 데이터 통신 상태를 확인해 주세요.");
                        break;
                    case 5003:
                        finished = true;
                        showAlert(2, "접속 오류!", "서버 접속에 실패하였습니다.");
                        break;
                    case 5012:
                        Logger.log("**** CommNative.gotTranParam(CommNative.ID_MSGINFO_RESPCODE) = " + CommNative.getTranParamOrEmpty(23033));
                        // Response code "00" hands the server reply to the dongle via
                        // storeFallbackCode; any other code shows the server's message from
                        // parameter 23041.
                        if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
                            storeFallbackCode();
                        } else {
                            finished = true;
                            showAlert(2, "서버 거절!", CommNative.getTranParamOrEmpty(23041));
                        }
                        break;
                    case 5013:
                        finished = true;
                        showAlert(2, "통신 도중 오류!", "통신 중 장애로 인해 거래가 취소되었습니다.");
                        break;
                    case 5006:
                    case 5007:
                    case 5008:
                    case 5009:
                    case 5011:
                    case 5014:
                    case 5031:
                    case 5032:
                        finished = true;
                        showAlert(2, "통신 오류!", "통신 도중 오류가 발생 되었습니다. (" + code + ")");
                        break;
                    default:
                        break;
                }
            }
        });
        commSession.start();
    }

    /**
     * Starts the dongle in mode true and then resumes it; types 16 and 17 use
     * startDongleByType(false) alone instead.
     */
    private void waitDongleInit() {
        startDongleByType(true);
        resumeDongle();
    }

    /** 작업 종류를 표시하고 동글을 시작합니다. */
    private void procICCardInsert() {
        // Example: no dongleType extra leaves -1, so the type comes from PrinterModelHelper; an
        // extra of 18 is used as is.
        int nPrinterType = dongleType != -1 ? dongleType : PrinterModelHelper.getPrinterType(getActivity());

        if (workType == 1) {
            addMessageItem(new InputFormActivity.MessageItem(2001, 3, "동글 무결성을 점검 중 입니다..."));
        } else if (workType == 2) {
            addMessageItem(new InputFormActivity.MessageItem(2001, 3, "동글 키교환을 시작 합니다..."));
        } else if (workType == 4) {
            addMessageItem(new InputFormActivity.MessageItem(2001, 3, "동글  업그레이드를 진행합니다..."));
        } else if (workType == 5) {
            addMessageItem(new InputFormActivity.MessageItem(2001, 3, "동글 정보를 조회 합니다"));
        } else {
            addMessageItem(new InputFormActivity.MessageItem(2001, 3, "동글과의 상호 인증을 진행합니다."));
        }

        // Warm-up is needed only for type 13: with a payment link when the dongle command is
        // "0001", otherwise when the work type is 2.
        boolean warmUp = false;

        if (true == PaymentLinkParams.isEnabled()) {
            if (true == PaymentLinkParams.getDongleCmd().equals("0001") && 13 == nPrinterType) {
                warmUp = true;
            }
        } else {
            if (workType == 2 && 13 == nPrinterType) {
                warmUp = true;
            }
        }

        // With warm-up, the dongle is started only from the dialog's onFinish callback, after the
        // user closes the guide.
        if (1 == (warmUp ? 1 : 0)) {
            final int finalCount = nPrinterType;
            SignGuideDialog signDialog = new SignGuideDialog(
                SpFuncDonglePair.this,
                TerminalSettings.getUsingMSRType(getActivity()),
                new SignGuideDialog.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        if (finalCount == 16 || finalCount == 17) {
                            startDongleByType(false);
                        } else {
                            waitDongleInit();
                        }
                    }
                });

            signDialog.show();
        } else {
            if (nPrinterType == 16 || nPrinterType == 17) {
                startDongleByType(false);
            } else {
                waitDongleInit();
            }
        }

        // Device events arrive as code 31007 and go to setReadResult; its exceptions are logged
        // and never reach the caller.
        setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int code, int resValue, int arg2) {
                if (code == 31007) {
                    try {
                        setReadResult(resValue, arg2);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            }
        });
    }

    /**
     * Called by event 19101 to run the existing VAN session with the key exchange flag; with no
     * session the job ends with an error alert.
     */
    private void procCardInserted(boolean isKeyExchange) {
        if (commSession != null) {
            commSession.execute(isKeyExchange);
        } else {
            finished = true;
            showAlert(2, "통신 도중 오류!", "처리 도중 문제가 발생되었습니다.");
        }
    }

    /**
     * Stores one verification record with the dongle serial, model name, a 14-digit timestamp and
     * the pass flag; the database is closed right after.
     */
    private void sendDeviceInfo(boolean verified) {
        String sRegDate = DateUtil.format("yyyyMMddHHmmss");
        String sSerialNo = getDeviceValue(20002).trim();
        String sDeviceName = getDeviceValue(20008).trim();
        RecordDb recordDBM = new RecordDb(this);
        recordDBM.insertVerify(sSerialNo, sDeviceName, sRegDate, verified);
        recordDBM.close();
    }

    /** 인텐트에서 작업 종류를 읽습니다. */
    private void saveAndSetBrightness() {
        String sType = getIntent().getStringExtra("extraWorkType");

        if (null != sType) {
            workType = Integer.parseInt(sType);
        }
    }

    /** 펌웨어 다운로드의 현재 단계를 진행합니다. */
    private void restoreBrightness() {
        byte[] sndMsg1 = {0x1b, 0x59, (byte) 0xFF};
        byte[] sndMsg2 = {0x1b, 0x59, (byte) 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] lengthBytes = null;
        String sHexLength;

        if (fwUpdater == null) {
            fwUpdater = getDongleControl();
        }

        Logger.log("******************************************************************");
        Logger.log(" procFWDownlad() CALL!!");
        Logger.log(" m_iStep = " + step);
        Logger.log("******************************************************************");

        switch (step) {
            case 0:
                firmwareData = null;
                firmwareLength = 0;

                // Example: dongle version "XXXXX0100230" (over 10 chars) gives 100230; a resource
                // named MH...100500 gives 100500, which is greater, so it is loaded. With a
                // version of 10 chars or fewer the dongle counts as 0.
                if (workType == 4) {
                    String sVersion = getDeviceValue(20010).trim();
                    Logger.log(" * super.getDeviceValue(ID_STRING_DONGLE_FWVERSION) = " + sVersion);

                    Field[] fields = RawResources.class.getFields();
                    for (Field f : fields) {
                        String sName = f.getName().toUpperCase();
                        Logger.log(" * Raw Resource File-name : " + sName);

                        if (sName == null || !sName.substring(0, 2).equals("MH")) continue;

                        try {
                            int nCheckVer = Integer.parseInt(sName.substring(sName.length() - 6, sName.length()));
                            int nOrgVer = 0;
                            if (sVersion.length() > 10) {
                                nOrgVer = Integer.parseInt(sVersion.substring(sVersion.length() - 6, sVersion.length()));
                            }

                            Logger.log(" * Raw Resource Version : " + nCheckVer);
                            Logger.log(" * Dongle Version : " + nOrgVer);

                            // Only the first newer MH resource in getFields order is loaded; the
                            // break leaves the field loop, not just the try.
                            if (nCheckVer > nOrgVer) {
                                int nFirmwareID = f.getInt(f);
                                InputStream inputStream = getResources().openRawResource(nFirmwareID);
                                if (inputStream != null) {
                                    // The image is read in a loop into a 1 MB buffer. If nothing
                                    // is read, firmwareLength stays at 0 and the no-update branch
                                    // runs.
                                    firmwareData = new byte[1024 * 1024]; // max 1 MB
                                    firmwareLength = 0;
                                    int nRead;
                                    while (firmwareLength < firmwareData.length
                                            && (nRead = inputStream.read(firmwareData, firmwareLength, firmwareData.length - firmwareLength)) > 0) {
                                        firmwareLength += nRead;
                                    }
                                    Logger.log("Raw Resource File-size = " + firmwareLength);
                                    inputStream.close();
                                }
                                break;
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    }
                }

                // 펌웨어 업데이트 필요 시
                if (firmwareLength > 0) {
                    setDongleMode(true);
                    fwUpdater.notifyReady();
                    fwUpdater.sendAbortWithFlag();

                    try {
                        // Pause between the abort command and the next ready notice before the
                        // download begins.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Logger.log(e);
                    }

                    firmwareStarted = true;

                    setTransactionRunningFlag(true);

                    showProgress("펌웨어 다운로드를 준비 중 입니다...");

                    fwUpdater.notifyReady();

                    fwUpdater.sendRaw(sndMsg1, sndMsg1.length);

                    // The 90 s timer stays running until a progress event 19016 cancels it.
                    fwTimer.cancel();
                    fwTimer.start();
                } else {
                    // No update is needed, so the job continues as on the non-firmware path: pause
                    // for an integrity check, finish an info query, or else request secure data.
                    setDongleMode(false);

                    if (workType == 1) {
                        pauseDongle();
                    } else if (workType == 5) {
                        showAlert(3, "처리 완료!", "조회를 완료하였습니다");
                    } else {
                        loadDongleInfo();
                    }
                }
                break;

            case 1:
                // 헤더 3바이트 + 길이 4바이트 + 짝수/홀수 체크섬
                sndMsg1 = new byte[sndMsg2.length];
                int idx = 0;

                for (int ii = 0; ii < 3; ii++) {
                    sndMsg1[idx++] = sndMsg2[ii];
                }

                try {
                    // Example: a 300000-byte image formats as "000493E0", which becomes the four
                    // length bytes 00 04 93 E0, most significant byte first.
                    sHexLength = String.format("%08X", firmwareLength);
                    Logger.log(" * Length = " + sHexLength);
                    lengthBytes = ByteUtils.hexToBytes(sHexLength);
                } catch (Exception e) {
                    Logger.log(e);
                }

                for (int ii = 0; ii < 4; ii++) {
                    sndMsg1[idx++] = lengthBytes[ii];
                }

                // XOR of bytes at even and at odd offsets; for data 01 02 03 04 the even sum is
                // 01^03 = 02 and the odd sum is 02^04 = 06.
                byte byEvenCheckSum = 0;
                byte byOddCheckSum = 0;
                for (int ii = 0; ii < firmwareLength; ii++) {
                    if (ii % 2 == 0) {
                        byEvenCheckSum ^= firmwareData[ii];
                    } else {
                        byOddCheckSum ^= firmwareData[ii];
                    }
                }
                Logger.log(" * Even Checksum = " + String.format("%02X", byEvenCheckSum));
                Logger.log(" * Odd Checksum = " + String.format("%02X", byOddCheckSum));
                sndMsg1[idx++] = byEvenCheckSum;
                sndMsg1[idx++] = byOddCheckSum;

                fwUpdater.sendRaw(sndMsg1, sndMsg1.length);

                fwTimer.cancel();
                fwTimer.start();
                break;

            case 2:
                // The whole image goes in one send; the dongle then reports progress as 19016 and
                // text as 19014.
                fwUpdater.sendRaw(firmwareData, firmwareLength);
                break;
        }
    }

    /** 동글 버전보다 새로운 SJ 펌웨어 리소스 ID를 찾습니다. 없으면 -1을 돌려줍니다. */
    private int initNfcReader() {
        // Used for type 18 dongles, where the resource ID goes to FirmwareUpgradeTask instead of
        // the byte protocol.
        int retResId = -1;

        String sVersion = getDeviceValue(20010).trim();
        Logger.log(" * super.getDeviceValue(ID_STRING_DONGLE_FWVERSION) = " + sVersion);

        Field[] fields = RawResources.class.getFields();
        int nCheckVer = 0;
        int nOrgVer = 0;

        for (Field f : fields) {
            String sName = f.getName().toUpperCase();
            Logger.log(" * Raw Resource File-name : " + sName);

            if (sName == null) continue;
            // Names of 5 chars or fewer are skipped, so the six-digit version suffix can always be
            // cut from what is left.
            if (5 >= sName.length()) continue;
            if (!sName.substring(0, 2).equals("SJ")) continue;

            try {
                // A name whose last six chars are not digits throws here; the exception is logged
                // and the next field is checked.
                nCheckVer = Integer.parseInt(sName.substring(sName.length() - 6, sName.length()));

                nOrgVer = 0;
                if (sVersion.length() > 10) {
                    nOrgVer = Integer.parseInt(sVersion.substring(sVersion.length() - 6, sVersion.length()));
                }

                Logger.log(" * Raw Resource Version : " + nCheckVer);
                Logger.log(" * Dongle Version : " + nOrgVer);

                // The first SJ resource in getFields order that is newer than the dongle wins;
                // with version 0 any suffix above 0 qualifies.
                if (nCheckVer > nOrgVer) {
                    retResId = f.getInt(f);
                    break;
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        return retResId;
    }

    /**
     * Handles one dongle event: nType is the event ID and nValue its argument, used only as the
     * progress percent for 19016.
     */
    public void setReadResult(int nType, int nValue) throws InterruptedException {
        Logger.log("SpFuncDonglePair ...procDeviceEvent!!");
        Logger.log("*******************************");
        Logger.log(" ID : " + nType);
        Logger.log("*******************************");

        // Event 19008 still passes after the job ends, so the screen can close.
        if (finished && nType != 19008) {
            return;
        }

        int nPrinterType = (dongleType != -1) ? dongleType : PrinterModelHelper.getPrinterType(this);
        String sRawLog;

        switch (nType) {
            case 19000:
                if (workType == 1) {
                    showProgress("동글 무결성을 검사하고 있습니다...");
                } else {
                    showProgress("동글 정보를 수신 중 입니다...");
                }
                // The dongle has reported in; refreshDongle asks for its info, which comes back as
                // 19105, under a fresh timeout.
                refreshDongle();
                responseTimer.cancel();
                responseTimer.start();
                break;

            case 19008:
                responseTimer.cancel();
                // If an alert is up the screen stays, so the user can read the result before
                // leaving.
                if (!isAlertShowing()) {
                    finish();
                }
                break;

            case 19100:
                // Key exchange starts: deal code 176 plus dongle and terminal data fill the
                // request, the serial is shown, and a new VAN session starts; a "00" reply sends
                // command 502.
                CommNative.initTranParam(176);
                CommNative.putTranParam(23057,
                        (18 == nPrinterType) ? "CP" : "  ");
                CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
                CommNative.putDataParam(1000, storeInfo.catid);
                CommNative.putDataParam(2000, getDeviceValue(20002));
                CommNative.putTranParam(23047, getDeviceValue(20007));

                addInputItem(new InputFormActivity.InputItem(1001, "제품번호",
                        getDeviceValue(20002), 17, 3, 0, 1));

                sendDonglePayment();
                break;

            case 19101:
                // Second stage under deal code 177; it runs the session opened by 19100, whose
                // "00" reply then sends command 503.
                CommNative.initTranParam(177);
                CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
                CommNative.putDataParam(1000, storeInfo.catid);
                CommNative.putDataParam(2001, getString(R.string.INITIAL_SN));
                CommNative.putTranParam(23057,
                         (18 == nPrinterType) ? "CP" : "  ");
                CommNative.putTranParam(23047, getDeviceValue(20007));

                procCardInserted(true);
                break;

            case 19102:
                showProgress("동글 무결성을 검사하고 있습니다... (시간이 좀 걸릴 수 있습니다)");
                // A 100 ms delay before pauseDongle, then a new 60 s wait for the integrity result
                // (19103 or 19104).
                Thread.sleep(100);
                pauseDongle();
                responseTimer.cancel();
                responseTimer.start();
                break;

            case 19103:
                responseTimer.cancel();

                // Integrity check (workType 1) only records the serial and the verified flag.
                // Other work types also store pairing auth through saveDonglePairAuth.
                if (workType == 1) {
                    DongleAuthPrefs.saveAuthValue(getActivity(), "dongleSerial", getDeviceValue(20002).trim());
                    DongleAuthPrefs.setVerified(getActivity(), true);
                    finished = true;
                    sendDeviceInfo(true);
                    showAlert(3, "처리 완료!", "무결성 검증이 정상 완료되었습니다.");
                } else {
                    sendDeviceInfo(true);
                    saveDonglePairAuth();
                }
                break;

            case 19104:
                responseTimer.cancel();
                // A failed check clears the verified flag and records the failure before the
                // alert.
                DongleAuthPrefs.setVerified(getActivity(), false);
                finished = true;
                sendDeviceInfo(false);
                showAlert(3, "처리 오류!", "무결성 검증 실패! 이 문제가 지속적으로 발생할 경우 구입처에 문의해 주시기 바랍니다.");
                break;

            case 19105:
                // An info query shows model and version joined, untrimmed, in one field; other
                // jobs show them trimmed in two fields.
                if (workType == 5) {
                    String sMedelName = getDeviceValue(20008);
                    String sVerName = getDeviceValue(20003);
                    InputFormActivity.InputItem item = new InputFormActivity.InputItem(1002, "보안정보", sMedelName + sVerName, 17, 3, 0, 1);
                    addInputItem(item);
                } else {
                    addInputItem(new InputFormActivity.InputItem(1002, "모델명",
                            getDeviceValue(20008).trim(), 17, 3, 0, 1));
                    addInputItem(new InputFormActivity.InputItem(1003, "제품버전",
                            getDeviceValue(20003).trim(), 17, 3, 0, 1));
                }

                // After the info is shown, type 15 goes through the byte-level firmware download,
                // type 18 through FirmwareUpgradeTask, and all others go on with the job.
                if (nPrinterType == 15) {
                    // Every new firmware attempt starts again at stage 0 with progress gating
                    // turned off.
                    step = 0;
                    responseTimer.cancel();
                    firmwareStarted = false;

                    restoreBrightness();
                } else if (nPrinterType == 18) {
                    responseTimer.cancel();

                    int nConnFlag = -1;
                    // An SJ resource is looked up only for an upgrade job; for other jobs
                    // nConnFlag stays -1 and the job goes on as usual.
                    if (workType == 4) {
                        nConnFlag = initNfcReader();
                    }

                    if (-1 != nConnFlag) {
                        if (fwUpdater == null) {
                            fwUpdater = getDongleControl();
                        }

                        String sPeripheralName = BluetoothConnection.getConnectedAddress();

                        // Both are set before the upgrade task is created and run.
                        commStopType = 64;
                        fwUpdater.notifyDeviceError();

                        FirmwareUpgradeTask task = new FirmwareUpgradeTask(this, nConnFlag, sPeripheralName, new FirmwareUpgradeTask.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                // Whatever the upgrade result, result OK and value 5 are returned
                                // and the job ends; result 0 shows success, any other value
                                // failure.
                                setResult(RESULT_OK);
                                PaymentLinkParams.setResultVal(5);
                                finished = true;
                                if (result == 0) {
                                    showAlert(3, "업그레이드 완료!", "기기 업그레이드가 정상 완료되었습니다. 처음부터 다시 시도해 주세요.");
                                } else {
                                    showAlert(2, "업그레이드 샐패!", "기기 업그레이드가 실패하였습니다. 처음부터 다시 시도해 주세요.");
                                }
                            }
                        });
                        task.execute();
                    } else {
                        if (workType == 1) {
                            pauseDongle();
                        } else if (workType == 5) {
                            showAlert(3, "처리 완료!", "조회를 완료하였습니다");
                        } else {
                            loadDongleInfo();
                        }
                    }
                } else {
                    if (workType == 1) {
                        pauseDongle();
                    } else if (workType == 5) {
                        showAlert(3, "처리 완료!", "조회를 완료하였습니다");
                    } else {
                        loadDongleInfo();
                    }
                }
                break;

            case 19014:
                if (getSecureData() == null) {
                    return;
                }
                // The secure data bytes are read as text; checks run in order, so a message
                // holding both "RX" and "Success" counts as "RX".
                sRawLog = new String(getSecureData());
                Logger.log("RAW BYTES [" + sRawLog + "]");

                if (sRawLog.contains("RX")) {
                    // "RX" is the dongle's go-ahead: the stage moves on (0 to 1, 1 to 2) and the
                    // next part is sent.
                    step++;
                    restoreBrightness();
                } else if (sRawLog.contains("Writing")) {
                    showProgress("펌웨어를 적용하고 있습니다..");
                } else if (sRawLog.contains("Success")) {
                    setResult(RESULT_OK);
                    PaymentLinkParams.setResultVal(5);
                    finished = true;
                    showAlert(3, "업그레이드 완료!", "기기 업그레이드가 정상 완료되었습니다. 처음부터 다시 시도해 주세요.");
                }
                break;

            case 19016:
                // Progress is ignored unless this screen began the byte-level download.
                if (!firmwareStarted) {
                    return;
                }

                // The first progress report stops the 90 s timeout; later reports do not restart
                // it.
                fwTimer.cancel();

                // At 100 percent or more the text is left as is; completion is reported by
                // "Success" in event 19014.
                if (nValue >= 100) {
                    break;
                }

                String sMsg = "[중단 하지마세요 !]\n펌웨어를 전송 중 입니다... (" + nValue + "%)";
                showProgress(sMsg);

                break;

            default:
                break;
        }
    } // end-of setReadResult


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("동글 인증");

        // The work type must be read before procICCardInsert, which picks its message and warm-up
        // rule from it.
        saveAndSetBrightness();

        // Read before procICCardInsert, which uses it in place of the PrinterModelHelper type.
        dongleType = getIntent().getIntExtra("dongleType", -1);

        procICCardInsert();
    }


}
