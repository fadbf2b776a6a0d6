/*
 * Connects a card reader, driven through PayfunControl, to a host that uses a framed byte
 * protocol, and keeps the shared protocol and transaction state in static fields. Reader events
 * arrive through eventCallback into processPayfunEvent, which builds a reply body, wraps it with
 * sendPacket into a frame held in sendBuffer, and forwards selected messages to the
 * PayfunEventListener. Host frames arrive through onReceiveData into handleIncomingPacket, which
 * reads the group byte, parses TLV bodies into s_tagList and turns them into reader calls through
 * dispatchEvent. The host side must fetch each frame with takePacket before the next one is built,
 * and card data with takeTransactionData. resetState wipes everything once event 5015 has been
 * forwarded.
 */
package com.dranodex.secapps.dongle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;

import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The state that drives the protocol is static, so only one instance is live at a time: each
 * constructor call replaces s_instance, and eventCallback sends reader events to whichever
 * instance was built last.
 */
public class PayfunControl2 {

    /**
     * Log tag passed to Logger for the second-AC and disconnect messages.
     */
    private static final String TAG = "n";
    /**
     * JCA algorithm name for the SecretKeySpec objects built in desDoubleEncrypt.
     */
    private static final String DONGLE_ENCRYPT_ALGORITHM_DES = "DES";

    /**
     * Holds msg.arg2 of the last 5051 event: types 1 and 2 get their own paths, and 4, 5 and 7 are
     * checked in the remaining branch. Event 5056 sets it to 1 and the empty-data branch of 5058
     * sets it to 2. buildTransactionRequest uses it to pick the flag byte and the date source,
     * then puts it back to 0.
     */
    private static int s_nReadCardType = 0; // 현재 카드 종류 저장 변수
    /**
     * Tag values from the host's last TLV body, keyed by tag name and stored as hex text.
     * parseTlvResponse clears the list before each parse, and makeSecondAcData and event 4026
     * clear it after use, so a tag is only seen by the transaction it came with.
     */
    private static Hashtable<String, String> s_tagList; // 사용 TAG List 관리

    // 동글 패킷의 Group / Sub Group 상태 및 저장된 이전 상태
    private static byte s_state;
    /**
     * s_state is written into byte 6 of every outgoing frame and read from byte 6 of every
     * incoming one. For groups 0x80 and 0x81, s_subState adds one more byte after the size.
     */
    private static byte s_subState;
    /**
     * The saved pair keeps the group that was active before a command packet switched to 0x80/0x31
     * or 0x81/0x10. It is restored when a C1/C2 command is framed, when the host answers under
     * 0x80/0x31 or 0x81/0x10, or by buildTransactionRequest. Zero means nothing is saved.
     */
    private static byte s_savedState;
    private static byte s_savedSubState;

    /**
     * Receives forwarded reader messages. While it is null, no event reaches the host and the 5015
     * cleanup in resetState does not run.
     */
    static private PayfunEventListener m_tListener = null;
    static private PayfunControl2 s_instance = null;
    /**
     * Holds only the last framed packet: sendPacket replaces it, and handleIncomingPacket and
     * takePacket set it to null.
     */
    private static byte[] sendBuffer = null; // 동글로 보낼 패킷
    /**
     * Card and device data collected for the host, keyed by tag names such as C4, DF8315, 5A and
     * 57. Events 5004 and 5056 replace it with the map from the message, and takeTransactionData
     * hands out a copy and empties it.
     */
    private static Hashtable<String, String> s_dataList; // DATA MAP 관리

    /**
     * Set while the host is asked to pick an application (5054), so that the host's 0x80/0x31
     * answer is read as a selected index rather than as a fallback prompt.
     */
    private static boolean s_bIsApplicationSelect = false;
    /**
     * Two-character result code, where "00" means nothing to report. Any other value is copied
     * once into tag A4 by buildCardDataTags, which then resets it.
     */
    private static String s_strResultCode = "00";
    private static boolean s_bIsFallbackProc = false; // fallback 처리 여부
    /**
     * True after a host frame in group 0x32. False after group 0x33, after event 5058, and when a
     * 5056 event is cancelled.
     */
    private static boolean s_bIsSecondACGenerate = false;
    /**
     * Set by the swipe-only read modes in dispatchEvent, and cleared when the host starts a new
     * transaction with group 0x32 or 0x33.
     */
    private static boolean s_bIsSwipe = false; // Swipe 전용 모드 여부
    private static boolean s_bIsReady = false;
    /**
     * Decided from tag 5F28 in event 5061 and reported back to the reader as DF84020101 or
     * DF84020100. Event 5060 clears it.
     */
    private static boolean s_bIsForeignCard = false; // 외국 카드 여부
    /**
     * The first 5050 event only arms this flag; later 5050 events with result code "00" are
     * forwarded. cancelTransaction disarms it.
     */
    private static boolean pendingStart = false;

    /**
     * Kept across 5004 events: when the reader reports no serial, ten spaces are added to the
     * previous value. The 5005 packet uses it.
     */
    private static String strSerialNumber = ""; // 단말의 시리얼 번호 저장 변수
    private static String strModelName = new String();
    private static String deviceId = new String();
    /**
     * Hex text of the 5004 model and version field followed by sixteen '#' bytes.
     * buildCardDataTags adds it as tag DF50 when it is not empty.
     */
    private static String strDeviceInfo = new String();

    /**
     * Passed to PayfunControl in the constructor. It looks up the instance on each message and
     * drops the message once resetState has cleared s_instance. Any exception from processing is
     * logged and not passed back to the sender.
     */
    static private PayfunControl.MessageListener eventCallback = new PayfunControl.MessageListener() {
        @Override
        public void onMessage(Message msg) {
            if (getInstance() == null) {
                Logger.log("onPayfunEvent - getInstance() is null");
                return;
            }
            try {
                getInstance().processPayfunEvent(msg);
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    };

    /**
     * Code of the event being handled. The default branch of processPayfunEvent sets it to -1 for
     * unknown codes, and cancelTransaction chooses how to stop based on it.
     */
    private int m_nEvent = -1;

    PayfunControl device = null;
    String m_btDevName = null; //각 단말기별 블루투스 디바이스 이름 저장
    String m_btDevMac = null; // 각 단말기별 블루투스 디바이스 MAC 주소 저장
    /**
     * Battery percentage string from the last 5004 device info, returned by getBatteryLevel.
     */
    String m_tBat = null;
    Activity mActivity;

    /**
     * Registers this object as the live instance and creates the reader controller, with
     * eventCallback as its message sink and msgType, deviceType and the address passed through. It
     * starts with an empty data map.
     */
    public PayfunControl2(Activity activity, int msgType, String deviceType, String bluetoothDeviceAddress)
    {

        s_instance = this;
        mActivity = activity;
        if (m_btDevName != null){
        	m_btDevName = deviceType;
        }
        if (m_btDevMac != null){
        	m_btDevMac = bluetoothDeviceAddress;
        }
        if (device == null){
        	device = new PayfunControl(mActivity, eventCallback, msgType, deviceType, bluetoothDeviceAddress);
        }

        s_dataList = new Hashtable<String, String>();
    }

    /**
     * Writes a command body whose first byte is state, and switches the outgoing group to
     * 0x80/0x31 after saving the current pair. Only state 0x05 adds more: obj must be an ArrayList
     * of strings, giving a count byte and then, for each entry, type 1, function id 0, a length
     * byte and the string bytes. Example: ["AB","C"] gives 05 02 01 00 02 'A' 'B' 01 00 01 'C',
     * length 11. Other states, such as C1, 02, 03 or FF, give a one-byte body and ignore obj.
     */
    @SuppressWarnings("unchecked")
    private int buildStringListCommand(byte state, Object obj, byte[] sendDate) {
        s_savedState = s_state;
        s_savedSubState = s_subState;

        s_state = (byte) 0x80;
        s_subState = 0x31;

        sendDate[0] = state;
        int nLen = 1;
        if (state == 0x05) { // String list data command ex)application list
            ArrayList<String> externalCmd = (ArrayList<String>) obj;

            // The count and each length sit in one byte each, and the whole body must fit the
            // 1024-byte buffer that processPayfunEvent passes in.
            sendDate[1] = (byte) externalCmd.size();
            nLen = 2;
            for (int i = 0; i < externalCmd.size(); i++) {
                sendDate[nLen++] = (byte) 1; // command type 0x01 String
                sendDate[nLen++] = (byte) 0; //function id
                sendDate[nLen++] = (byte) externalCmd.get(i).length(); // command length
                byte[] s = externalCmd.get(i).getBytes();
                System.arraycopy(s, 0, sendDate, nLen, s.length);
                nLen += s.length;
            }
        }
        return nLen;
    }

    /**
     * Does the same save-and-switch as buildStringListCommand, but for group 0x81/0x10, and gives
     * a one-byte body holding state. Event 5060 uses it for command 06.
     */
    private int buildSimpleCommand(byte state, byte[] sendData) {
        s_savedState = s_state;
        s_savedSubState = s_subState;

        s_state = (byte) 0x81;
        s_subState = 0x10;

        sendData[0] = state;

        int nLen = 1;

        return nLen;
    }

    /**
     * 2nd ac 데이터 조합
     *
     * @param callEvent 호출한 Action ID (4027 또는 4028)
     * @return 조합된 2nd AC 데이터
     */
    private String makeSecondAcData(int callEvent) {
        // For 4027 the result is built from the host tags. 8A comes first as tag, one hex length
        // byte and value. 91 follows in the same form unless it is judged empty. The raw F0 text
        // is appended last. For 4028 the result is the fixed TLV "8A023030". Lengths are the hex
        // character count divided by 2, so an 8A value of "3030" gives "8A023030".
        String tag8A;
        String tagF0;
        String tag91EMV;
        String tag91Spaces = new String();
        String tag91Zeros = new String();
        String secondAcData = new String();


        if (callEvent == 4027) {
            tag8A = s_tagList.get("8A");
            if (tag8A != null) {
                secondAcData = String.format("%s%02X%s", "8A", tag8A.length() / 2, tag8A);
            }

            tag91EMV = s_tagList.get("91");
            if (tag91EMV != null) {
                int tagLen = tag91EMV.length();

                // Tag 91 is only considered when its hex text is 5 to 32 characters long. The
                // space and zero strings built below have tagLen - 4 characters, to compare
                // against the part beside a 4-character "3030" marker.
                if (tagLen > 4 && tagLen < 33) {
                    for (int i = 0; i < tagLen - 4; i++) {
                        tag91Spaces += " ";
                    }

                    for (int i = 0; i < tagLen - 4; i++) {
                        tag91Zeros += "0";
                    }

                    byte[] bin91EMV = null;
                    int bin91EMVLen = 0;
                    // With a leading "3030", the rest is hex-decoded into bytes. Otherwise each
                    // character of the hex text becomes one byte. If decoding throws, the
                    // zero-filled array of the expected size stays in place.
                    if (tag91EMV.substring(0, 4).compareTo("3030") == 0) {
                        bin91EMV = new byte[(tagLen - 4) / 2];
                        bin91EMVLen = bin91EMV.length;
                        try {
                            bin91EMV = ByteUtils.hexToBytes(tag91EMV.substring(4));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        bin91EMV = new byte[tagLen];
                        bin91EMVLen = tagLen;
                        for (int i = 0; i < tagLen; i++) {
                            bin91EMV[i] = (byte) tag91EMV.charAt(i);
                        }
                    }

                    String secondACDATA;
                    if (bin91EMV.length > 0) {
                        secondACDATA = new String(bin91EMV);
                    } else {
                        secondACDATA = new String();
                    }

                    // Tag 91 is left out in two cases: its trailing "3030" follows only spaces or
                    // '0' characters, or its leading "3030" precedes bytes that read as only
                    // spaces or '0'. Example: "000000003030" (12 characters) matches the first
                    // test and is dropped. "0123456789ABCDEF" matches neither and is appended as
                    // "9108" followed by the value.
                    if (tag91EMV.substring(tagLen - 4, tagLen).compareTo("3030") == 0 &&
                            (tag91EMV.substring(0, tagLen - 4).compareTo(tag91Spaces.substring(0, tagLen - 4)) == 0 ||
                                    tag91EMV.substring(0, tagLen - 4).compareTo(tag91Zeros.substring(0, tagLen - 4)) == 0)) {// NULL값
                        Logger.log("[SMTandPayfunConvert] =====> MakeSecondACData ( IF )");

                    } else if (tag91EMV.substring(0, 4).compareTo("3030") == 0 &&
                            (secondACDATA.compareTo(tag91Spaces.substring(0, bin91EMVLen)) == 0 ||
                                    secondACDATA.compareTo(tag91Zeros.substring(0, bin91EMVLen)) == 0)) {// NULL값
                        Logger.log("[SMTandPayfunConvert] =====> MakeSecondACData ( IF ELSE )");
                    } else {
                        Logger.log("[SMTandPayfunConvert] =====> MakeSecondACData ( ELSE )");
                        String tmpSecondACData = String.format("%s%02X%s", "91", tag91EMV.length() / 2, tag91EMV);
                        secondAcData += tmpSecondACData;
                    }
                }
            }

            // F0 is appended exactly as stored, with no tag or length added in front.
            tagF0 = s_tagList.get("F0");
            if (tagF0 != null) {
                secondAcData += tagF0;
            }
        } else {
            secondAcData = "8A023030";
        }

        // Clearing the tag list here means a later second-AC call cannot reuse these host tags; a
        // new host TLV body is needed to refill them.
        if (s_tagList == null) {
            s_tagList = new Hashtable<String, String>();
        }
        s_tagList.clear();
        Logger.log(TAG, "2nd AC DATA : " + secondAcData);
        return secondAcData;
    }

    /**
     * Builds the encrypted PIN key string for the 4022 config. tag9F79 is the key index as hex
     * text, for example "03", and its last digit picks one of the ten master keys.
     * desDoubleEncrypt is called with that key, 9F78 and eight zero bytes, and the first six hex
     * characters of the result are appended as a check value. The result is 9F79 + 9F78 + those 6
     * characters, or six spaces when encryption fails. tag9F79 must be non-null and end in a digit
     * from 0 to 9. Lengths other than 1 or 2 keep index 0.
     */
    private String buildEncPinKey(String tag9F79, String tag9F78) {
        String[] PINMasterKey = {// PIN 마스터 키 (인덱스 0~9)
                "PIN_MASTER_KEY_0",
                "PIN_MASTER_KEY_1",
                "PIN_MASTER_KEY_2",
                "PIN_MASTER_KEY_3",
                "PIN_MASTER_KEY_4",
                "PIN_MASTER_KEY_5",
                "PIN_MASTER_KEY_6",
                "PIN_MASTER_KEY_7",
                "PIN_MASTER_KEY_8",
                "PIN_MASTER_KEY_9"};

        String pstrEncPinKey = new String();
        int nPPKIndex = 0;
        if (tag9F79.length() == 1) {
            nPPKIndex = ((int) tag9F79.charAt(0) - (int) '0');
        } else if (tag9F79.length() == 2) {
            nPPKIndex = ((int) tag9F79.charAt(1) - (int) '0');
        }
        String MLKEY = PINMasterKey[nPPKIndex];
        String EMVPinKey = desDoubleEncrypt(MLKEY, tag9F78, "0000000000000000");
        if (EMVPinKey == null) {
            pstrEncPinKey = tag9F79 + tag9F78 + "      ";
        } else {
            pstrEncPinKey = tag9F79 + tag9F78 + EMVPinKey.substring(0, 6);
        }

        return pstrEncPinKey;
    }

    /**
     * All three arguments are hex text. The master key must decode to a usable DES key, and both
     * the working key and the input must decode to a multiple of 8 bytes, because
     * DES/ECB/NoPadding adds no padding. Any exception, from hex parsing, key setup or a wrong
     * block size, makes it return null. On success it returns the encrypted data as hex text.
     */
    private static String desDoubleEncrypt(String masterKey, String workingKey, String input)
    {
        // masterKey 로 workingKey 를 복호화하여 세션키를 만들고, 세션키로 input 을 암호화한다.
        byte[] tmpdata = null;
        byte[] session_key = null;
        byte[] encrypt_data = null;
        byte[] SK_Key = null;
        try{
            tmpdata = ByteUtils.hexToBytes(input);
        } catch (Exception e ){
            return null;
        }
        Logger.log("INPUT DATA : " +input);
        try {
            Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding");
            byte[] masterKeyArByte = ByteUtils.hexToBytes(masterKey);
            byte[] Key = ByteUtils.hexToBytes(workingKey);
            SecretKeySpec keySpec = new SecretKeySpec(masterKeyArByte, DONGLE_ENCRYPT_ALGORITHM_DES);
            desCipher.init(Cipher.DECRYPT_MODE, keySpec);

            session_key = desCipher.doFinal(Key);
            if (session_key != null)
            {
                SK_Key = session_key;
            }
            else
            {
                return null;
            }
            desCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SK_Key, DONGLE_ENCRYPT_ALGORITHM_DES));
            encrypt_data = desCipher.doFinal(tmpdata);

            if (encrypt_data != null)
            {
                Logger.logBytes("ENCRYPT DATA", encrypt_data);
            }
            else
            {
                return null;
            }
            return ByteUtils.bytesToHexFast(encrypt_data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns an internal action code into one call on the reader controller. Codes in the 4000s
     * come from host frames and cancel paths; 5051 and 5061 answer reader prompts. Nothing happens
     * when there is no device, or for codes without a case, such as 5200. conf is a Hashtable,
     * which throws NullPointerException on a null value, so every tag read into it must be
     * present.
     */
    private void dispatchEvent(int callEvent, Object obj) {
        Hashtable<String, Object> conf = new Hashtable<String, Object>();
        String pinKey = new String();
        String terminalDateTime = new String();

        if (device == null) {
            return;
        }

        switch (callEvent) {
            case 4002: // 단말 전원  ON
                device.powerOn();
                break;
            case 4004: // 단말 초기확인용 수신 데이터  전송
            case 4005: // 단말 초기확인용 수신 데이터  전송
                // 4004 and 4005 both pass obj straight to sendData. 4004 is dispatched with null
                // from host group 0x60; 4005 carries the hex text cut from a 0x61 body.
                device.sendData((String) obj);

                break;
            case 4006: // 단말기의 KeyPad 데이터  전송
                device.sendKeyData((String) obj);
                break;
            case 4034: // 단말에게 수신된 종료 메시지에 대한 응답을 전송
                String endMsg = (String) obj;
                // The exact text "bypass" from the host's 0x81 end message only stops audio. Any
                // other text is sent back to the reader.
                if (endMsg.compareTo("bypass") == 0) {
                    device.stopAudio();
                } else {
                    device.sendMessageString(endMsg);
                }
                break;
            case 4007: // 카드 읽기 취소
                device.cancelCardAction();
                break;
            case 4008: // 단말기의 현재발생한 거래 종료
                device.shutdown();
                break;
            case 4009: // 단말기의 현재발생한 거래 종료
                device.abort();
                break;
            case 4020:
            case 4021: // 카드 Reading  대기상태
                // The timeout comes from host tag DF51, with "99" used when the tag is absent.
                conf.put("checkCardTimeout", s_tagList.get("DF51") != null ? s_tagList.get("DF51") : "99");
                // 4021, triggered by a host answer during fallback, forces swipe-only. 4020 picks
                // swipe-only only when host tag A4 is "02". An empty or "00" A4 allows swipe or
                // insert, as does a missing one.
                if (callEvent == 4021) {
                    conf.put("checkCardMode", com.bbpos.b.a.g.SWIPE);
                    s_bIsSwipe = true;
                } else {
                    String tagA4 = s_tagList.get("A4");
                    if (tagA4 != null && !tagA4.isEmpty()) {
                        if (tagA4.compareTo("02") == 0) {
                            conf.put("checkCardMode", com.bbpos.b.a.g.SWIPE);
                            s_bIsSwipe = true;
                        } else {// "" or "00"
                            conf.put("checkCardMode", com.bbpos.b.a.g.SWIPE_OR_INSERT);
                        }
                    } else {
                        conf.put("checkCardMode", com.bbpos.b.a.g.SWIPE_OR_INSERT);
                    }
                }

                device.sendTable(conf);

                break;
            case 4022: // EMV 설정데이터 전송 및 거래 시작
                conf.put("emvOption", "START");
                // Date and time are the hex text of host tags 9A and 9F21 joined together.
                terminalDateTime = s_tagList.get("9A") + s_tagList.get("9F21");

                conf.put("terminalTime", terminalDateTime);
                conf.put("checkCardTimeout", s_tagList.get("DF51"));
                conf.put("setAmountTimeout", s_tagList.get("DF51"));
                conf.put("selectApplicationTimeout", s_tagList.get("DF51"));
                // Every timeout except the online one uses DF51; the online process timeout uses
                // DF52.
                conf.put("onlineProcessTimeout", s_tagList.get("DF52"));
                conf.put("finalConfirmTimeout", s_tagList.get("DF51"));
                conf.put("pinEntryTimeout", s_tagList.get("DF51"));

                // buildEncPinKey needs 9F79 and 9F78 from the same host body.
                pinKey = buildEncPinKey(s_tagList.get("9F79"), s_tagList.get("9F78"));
                conf.put("encPinKey", pinKey);
                Logger.log("PIN ENC KEY DATA : " + pinKey);
                conf.put("amount", s_tagList.get("9F02"));
                conf.put("cashbackAmount", "0");
                conf.put("currencyCode", "410");// 원화
                conf.put("transactionType", com.bbpos.b.a.ai.PAYMENT);

                // A4 must be present here. "02" forces swipe-only and sets s_bIsSwipe; any other
                // value allows swipe or insert.
                if (true == s_tagList.get("A4").equals("02")) {
                    conf.put("checkCardMode", com.bbpos.b.a.g.SWIPE);
                    s_bIsSwipe = true;
                } else {
                    conf.put("checkCardMode", com.bbpos.b.a.g.SWIPE_OR_INSERT);
                }


                device.sendConfig(conf);

                break;
            case 4023: // 거래데이터 시작
                // Starts the reader transaction with the host amount from 9F02, using the same
                // cashback, currency and type as the 4022 config.
                device.startTransaction(s_tagList.get("9F02"), "0", "410", com.bbpos.b.a.ai.PAYMENT);
                break;
            case 4024: // EMV 거래 일시 전송
                terminalDateTime = s_tagList.get("9A") + s_tagList.get("9F21");
                device.setEmvData(terminalDateTime);
                break;
            case 4025: // 선택된 Application index 전송
                // The host's index arrives as text from handleIncomingPacket. A character at or
                // above 0x30 is shifted down by 0x30, so "2" becomes 2; a character below 0x30 is
                // used as is.
                int nIdx = ((String) obj).charAt(0);
                if (nIdx >= 0x30) {
                    nIdx = nIdx - 0x30;
                }
                device.setValueInt(nIdx);
                break;
            case 4026:
                if (s_tagList == null) {
                    s_tagList = new Hashtable<String, String>();
                }
                // Drops any host tags left from the last transaction before the reader enters
                // power saving.
                s_tagList.clear();
                device.setPowerSaving(true);
                break;
            case 4027:
            case 4028:
                // 4027 builds the second-AC data from the host tags; 4028 sends the fixed 8A
                // value.
                String tipData = makeSecondAcData(callEvent); // 2nd ac 생성
                device.setTip(tipData);
                break;
            case 4029: // 현재 처리하던 EMV 중지
                device.stopEmvProcess();
                break;
            case 4030:
                device.finalConfirm();
                break;
            case 4031: // 현재 거래 중지
                device.stopEmv();
                break;
            case 4032:
                device.encryptData((String) obj);
                break;
            case 5051:
                device.sendResponse("DF84020100");
                break;
            case 5061: // 외국 카드 여부 응답
                // The answer to the 5061 prompt depends only on the flag that processPayfunEvent
                // set from tag 5F28.
                if (s_bIsForeignCard) {
                    device.sendResponse("DF84020101");
                } else {
                    device.sendResponse("DF84020100");
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void processPayfunEvent(Message msg)
    {
        boolean sendEvent = false;
        String tmpString = new String();

        byte[] sendData = new byte[1024];
        m_nEvent = msg.arg1;

        Logger.log("============ procPayfunEvents ===========");
        Logger.log(" [SMTandPayfunConvert] m_nEvent - " + m_nEvent);
        Logger.log(" [SMTandPayfunConvert] m_bIsFallbackProc - " + s_bIsFallbackProc);
        Logger.log(" [SMTandPayfunConvert] m_bIsSecondACGenerate - " + s_bIsSecondACGenerate);
        Logger.log(" [SMTandPayfunConvert] m_bIsApplicationSelect - " + s_bIsApplicationSelect);
        Logger.log(" [SMTandPayfunConvert] m_nReadCardType - " + s_nReadCardType);
        Logger.log("=============================================");

        switch (m_nEvent) {

            case 5028:
            case 5100:
                sendEvent = true;
                break;
            case 5000:
                // arg2 2 restarts by cancelling the reader's transaction and is not forwarded. Any
                // other result is forwarded; dispatchEvent has no case for 5200.
                if (2 == msg.arg2) {
                    startPayfun();
                } else {
                    dispatchEvent(5200, null);
                    sendEvent = true;
                }
                break;
            case 5001:
            case 5009:
                if (device != null) {
                    // Device search restarts in the non-absolute mode before the message is
                    // forwarded.
                    device.startDeviceSearch(false);
                }
                sendEvent = true;
                break;
            case 5002:
            case 5007:
            case 5011:
            case 5012:
            case 5014:
                sendEvent = true;
                break;
            case 5004: { // 단말 정보 수신
                // The reader's info map replaces s_dataList and is cleared after the reply. The
                // model is right-aligned to 12 characters with '#' in front, so "M10" becomes
                // "#########M10".
                s_dataList = (Hashtable<String, String>) msg.obj;
                strDeviceInfo = new String();

                String modelName = s_dataList.get("modelName");
                if (modelName == null) {
                    modelName = new String();
                }
                String modelField;
                if (modelName.length() != 0) {
                    strModelName = modelName;
                    modelField = String.format("%12s", modelName).replace(' ', '#');
                } else {
                    modelField = "            ";
                }

                String firmwareVersion = s_dataList.get("firmwareVersion");
                if (firmwareVersion == null) {
                    firmwareVersion = new String();
                }
                String modelVersion;
                if (firmwareVersion.length() != 0) {
                    // The firmware text becomes four digits: "1.23" gives "0" + "1" + "23" =
                    // "0123", and "12.34" gives "12" + "34". substring throws if a version with a
                    // dot in second place is shorter than four characters, or any other version is
                    // shorter than five.
                    if (firmwareVersion.substring(1, 2).compareTo(".") == 0) {
                        modelVersion = modelField + "0" + firmwareVersion.substring(0, 1) + firmwareVersion.substring(2, 4);
                    } else {
                        modelVersion = modelField + firmwareVersion.substring(0, 2) + firmwareVersion.substring(3, 5);
                    }
                } else {
                    modelVersion = modelField + "    ";
                }

                // 모델명+버전을 HEX 로 변환하고 '#' 16개를 덧붙인다.
                for (int i = 0; i < modelVersion.length() + 16; i++) {
                    // Bytes past the end of modelVersion are 35, the '#' code. A 16-character
                    // modelVersion therefore gives 32 bytes, or 64 hex characters, in
                    // strDeviceInfo.
                    byte ch = i < modelVersion.length() ? (byte) modelVersion.charAt(i) : (byte) 35;
                    strDeviceInfo += String.format("%02X", ch);
                }

                String serialNumber = s_dataList.get("serialNumber");
                if (serialNumber == null) {
                    serialNumber = new String();
                }
                // An empty serial keeps the previous one with ten spaces added. The serial's first
                // two characters are reused below, so it must then hold at least two characters.
                if (serialNumber.length() != 0) {
                    strSerialNumber = serialNumber;
                } else {
                    strSerialNumber = strSerialNumber + "          ";
                }
                // deviceData is the model field, the version digits, the serial and the constant
                // "1001000000". Then come two serial characters and the firmware text left-padded
                // with '0' to 11 characters, so "1.23" becomes "00000001.23". A version over 11
                // characters gets a negative pad count and is cut to its first 11 characters.
                String deviceData = modelVersion + strSerialNumber + "1001000000";

                String version = s_dataList.get("firmwareVersion");
                if (version == null) {
                    version = new String();
                }
                if (version.length() != 0) {
                    int padCount = 11 - version.length();
                    for (int i = 0; i < padCount; i++) {
                        version = "0" + version;
                    }
                    deviceData = deviceData + strSerialNumber.substring(0, 2) + version.substring(0, 11);
                } else {
                    deviceData = deviceData + "             ";
                }

                m_tBat = s_dataList.get("batteryPercentage");

                // The body is byte 1 followed by the deviceData characters, one byte each.
                sendData[0] = 1;
                int nLen = 1;
                for (int i = 0; i < deviceData.length(); i++) {
                    sendData[nLen++] = (byte) deviceData.charAt(i);
                }
                sendPacket(sendData, nLen);
                s_dataList.clear();
                sendEvent = true;
            }
            break;
            case 5005: {
                // The body text is "00" for success or "FF", then "EC", the stored serial, a
                // four-digit decimal byte count and the raw bytes. Example: success with serial
                // "S1" and data "A1B2" gives "00ECS10002" followed by bytes A1 B2, 12 bytes in
                // all. A failed hex decode leaves zero bytes of the same count.
                tmpString = (msg.arg2 == 1 ? "00" : "FF") + "EC";
                tmpString += strSerialNumber;

                int Datalen;
                byte[] dataTmp = null;
                if (msg.arg2 == 1) {
                    Hashtable<String, String> msgObj = (Hashtable<String, String>) msg.obj;
                    Datalen = msgObj.get("data").length() / 2;
                    tmpString += String.format("%04d", Datalen);
                    dataTmp = new byte[Datalen];
                    try {
                        dataTmp = ByteUtils.hexToBytes(msgObj.get("data"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    tmpString += "0000";
                    Datalen = 0;
                }

                int nLen = 0;
                for (int i = 0; i < tmpString.length(); i++) {
                    sendData[nLen++] = (byte) tmpString.charAt(i);
                }
                for (int i = 0; i < Datalen; i++) {
                    sendData[nLen++] = dataTmp[i];
                }
                sendPacket(sendData, nLen);
                sendEvent = true;
            }
            break;
            case 5006:
                // 5006 answers with the two characters "00" or "FF"; 5010 sends the single byte
                // 0x00 or 0xFF.
                if (msg.arg2 == 1) {
                    sendData[0] = '0';
                    sendData[1] = '0';
                } else {
                    sendData[0] = 'F';
                    sendData[1] = 'F';
                }
                sendPacket(sendData, 2);
                sendEvent = true;
                break;
            case 5010:
                if (msg.arg2 == 1) {
                    sendData[0] = 0x00;
                } else {
                    sendData[0] = (byte) 0xFF;
                }
                sendPacket(sendData, 1);
                sendEvent = true;
                break;
            case 5013:
                // arg2 2 switches to fallback handling and keeps msg.obj, which must be a String,
                // as the result code reported later in tag A4.
                if (2 == msg.arg2) {
                    s_bIsFallbackProc = true;
                    s_strResultCode = (String) msg.obj;
                }
                sendEvent = true;
                break;
            case 5015:
                Logger.log(TAG, "PayfunControl.PAYFUN_EVENTS_ON_BT_DISCONNECTED 1");
                if (device != null) {
                    Logger.log(TAG, "PayfunControl.PAYFUN_EVENTS_ON_BT_DISCONNECTED 2");
                    // The reader is released before forwarding; resetState then runs after the
                    // listener has seen the message.
                    device.release();
                }
                sendEvent = true;
                break;
            case 5050:
                // The first 5050 only arms pendingStart. After that, each 5050 with result code
                // "00" is forwarded; dispatchEvent has no case for 5050.
                if (pendingStart && true == s_strResultCode.equals("00")) {
                    dispatchEvent(5050, null);
                    sendEvent = true;
                }
                pendingStart = true;
                break;
            case 5051: {

                // Handles a card read result, with arg2 as the read type. Type 1 answers the
                // reader and sends a C1 command. Type 2 checks the card's service code. Types 4
                // and 7 switch to fallback and stop the EMV process, with no reply and no
                // forwarding. Type 5 outside swipe-only mode asks the host with command 02. Any
                // other type sends an FF transaction request.
                s_nReadCardType = msg.arg2;
                int sendType; // -1: 거래 요청 패킷, -2: 명령 패킷, 0: 전송 없음
                int cmdTpye = 2;
                boolean bIsSendEvent;

                if (1 == s_nReadCardType) {
                    dispatchEvent(5051, null);
                    setReady(false);
                    sendType = -2;
                    // C1 sent through buildStringListCommand gives a one-byte body, and sendPacket
                    // restores the saved group right after framing it.
                    cmdTpye = 0xC1;
                    bIsSendEvent = true;
                } else if (2 == s_nReadCardType) {
                    setReady(true);
                    String rawTrackData = (String) ((Hashtable) msg.obj).get("serviceCode");
                    // With no service code, an FF request (cmdTpye -1 becomes byte 0xFF) goes out
                    // without card tags.
                    if (rawTrackData == null || rawTrackData.isEmpty()) {
                        setFallbackProc(false);
                        sendType = -1;
                        cmdTpye = -1;
                    } else if (s_bIsSwipe || isFallbackProc()
                            || rawTrackData.substring(0, 1).compareTo("2") != 0
                            && rawTrackData.substring(0, 1).compareTo("6") != 0) {
                        // Because && binds before ||, the condition reads: swipe-only, or
                        // fallback, or a first service-code digit that is neither '2' nor '6'. In
                        // that case the masked PAN goes to C4, DF8315 to its own key, and the
                        // service code, as hex, to DF63. With DF8315 the request uses state 1 and
                        // card tags; without it, state FF.
                        s_dataList = new Hashtable<String, String>();

                        String rawTrackData2 = (String) ((Map) msg.obj).get("maskedPAN");

                        if (rawTrackData2 != null && !rawTrackData2.isEmpty()) {
                            s_dataList.put("C4", rawTrackData2);

                            rawTrackData2 = (String) ((Map) msg.obj).get("DF8315");
                            if (rawTrackData2 != null && !rawTrackData2.isEmpty()) {
                                s_dataList.put("DF8315", rawTrackData2);
                                cmdTpye = 1;
                            } else {
                                setFallbackProc(false);
                                cmdTpye = -1;
                            }

                            if (rawTrackData != null && !rawTrackData.isEmpty()) {
                                s_dataList.put("DF63", ByteUtils.stringToHex(rawTrackData));
                            }
                            sendType = -1;
                        } else {
                            setReady(false);
                            sendType = -1;
                            cmdTpye = -1;
                        }
                    } else {
                        // IC 카드인데 swipe 된 경우
                        s_nReadCardType = 0;
                        // For a service code of 2 or 6 read outside swipe-only and fallback, the
                        // read type is reset and command 02 is sent instead of a transaction
                        // request.
                        sendType = -2;
                    }
                    bIsSendEvent = true;
                } else {
                    setReady(true);
                    if (s_nReadCardType == 7 || s_nReadCardType == 4) {
                        if (s_nReadCardType == 7) {
                            // Type 7 reports "01" and type 4 reports "03", both through A4 of the
                            // next card data. The fallback flag lets the host's next 0x31 answer
                            // start a swipe-only read.
                            s_strResultCode = "01";
                        } else if (s_nReadCardType == 4) {
                            s_strResultCode = "03";
                        }
                        setFallbackProc(true);
                        dispatchEvent(4029, null);
                        sendType = 0;
                        cmdTpye = 0;
                        bIsSendEvent = false;
                    } else {
                        if (s_bIsSwipe || s_nReadCardType != 5) {
                            setFallbackProc(false);
                            setReady(false);
                            sendType = -1;
                            cmdTpye = -1;
                        } else {
                            s_nReadCardType = 0;
                            sendType = -2;
                        }
                        bIsSendEvent = true;
                    }
                }

                // cmdTpye is cast to a byte: -1 gives 0xFF, 0xC1 stays C1, and 1 selects the
                // request with PIN and card data.
                if (sendType == -1) {
                    int sendLength = buildTransactionRequest((byte) cmdTpye, sendData);
                    sendPacket(sendData, sendLength);
                } else if (sendType == -2) {
                    int sendLength = buildStringListCommand((byte) cmdTpye, msg.obj, sendData);
                    sendPacket(sendData, sendLength);
                }
                sendEvent = bIsSendEvent;
            }
            break;
            case 5052:
                dispatchEvent(4023, null);
                break;
            case 5053:
                dispatchEvent(4024, null);
                break;
            case 5054: {
                sendEvent = true;
                int nLen = 0;

                s_bIsApplicationSelect = true;
                // The application names in msg.obj go out as a 0x05 string list; the host's
                // 0x80/0x31 answer carries the chosen index.
                nLen = buildStringListCommand((byte) 0x05, msg.obj, sendData);
                sendPacket(sendData, nLen);
            }
            break;
            case 5055: {
                sendEvent = true;
                dispatchEvent(4026, null);
                int nLen = 0;
                // After 4026 clears the tags and enables power saving, command 01 is sent with a
                // one-byte body.
                nLen = buildStringListCommand((byte) 0x01, null, sendData);
                sendPacket(sendData, nLen);
            }
            break;
            case 5056: {
                sendEvent = true;
                setReady(true);
                s_dataList = (Hashtable<String, String>) msg.obj;

                int sendLength = 0;

                // Without DF8315, an ED request with an empty PIN tag goes out. With it, the read
                // type becomes 1, so the request carries the date from tags 9A and 9F21 of this
                // map and the card tags built from C4.
                if (s_dataList.get("DF8315") == null) {
                    sendLength = buildTransactionRequest((byte) 0xED, sendData);
                } else {
                    s_nReadCardType = 1;
                    sendLength = buildTransactionRequest((byte) 0x01, sendData);
                }
                sendPacket(sendData, sendLength);
            }
            break;
            case 5058: { // 거래 결과
                String tmp = null;

                // Maps the reader's result to a two-character code: -10 gives "03", and unlisted
                // values, including -4 and -7, give "FF".
                switch (msg.arg2) {
                    case -13:
                    case -5:
                        tmp = "02";
                        break;
                    case -12:
                        tmp = "01";
                        break;
                    case -11:
                    case -6:
                        tmp = "04";
                        break;
                    case -10:
                        tmp = "03";
                        break;
                    case -9:
                        tmp = "C0";
                        break;
                    case -8:
                        tmp = "07";
                        break;
                    case -3:
                    case -1:
                        tmp = "06";
                        break;
                    case 1:
                        tmp = "00";
                        break;
                    default:
                        tmp = "FF";
                        break;
                }
                s_strResultCode = tmp;
                int nLen;
                // tmp always holds one of the literals above, and equal literals are the same
                // interned object, so these == tests match the mapped codes. "00" sends 00. "C0"
                // stops EMV and sends FF. Other non-FF codes switch to fallback, stop EMV and send
                // command 03. "FF" splits on arg2: -4 sends E3, -7 sends FF, an empty data map
                // sends a fallback FF request under forced group 0x32, and anything else sends FF.
                if (s_strResultCode == "00") {
                    s_bIsFallbackProc = false;
                    sendData[0] = 0x00;
                    nLen = 1;
                } else if (s_strResultCode == "C0") {
                    s_bIsFallbackProc = false;
                    dispatchEvent(4029, null);
                    sendData[0] = (byte) 0xFF;
                    nLen = 1;
                } else if (s_strResultCode != "FF") {
                    s_bIsFallbackProc = true;
                    dispatchEvent(4029, null);
                    nLen = buildStringListCommand((byte) 0x03, null, sendData);
                } else if (-4 == msg.arg2) {
                    s_bIsFallbackProc = false;
                    sendData[0] = (byte) 0xE3;
                    nLen = 1;
                } else if (-7 == msg.arg2) {
                    s_bIsFallbackProc = false;
                    sendData[0] = (byte) 0xFF;
                    nLen = 1;
                } else if (s_dataList.isEmpty()) {
                    s_bIsFallbackProc = true;
                    // Forcing group 0x32 with sub state 0 and read type 2 makes the request go out
                    // as a transaction packet with flag byte 0x80.
                    s_state = 0x32;
                    s_subState = 0;
                    s_nReadCardType = 2;
                    nLen = buildTransactionRequest((byte) 0xFF, sendData);
                } else {
                    s_bIsFallbackProc = false;
                    sendData[0] = (byte) 0xFF;
                    nLen = 1;
                }
                sendPacket(sendData, nLen);
                s_bIsSecondACGenerate = false;
                sendEvent = true;
            }
            break;
            case 5059:
                if (isFallbackProc()) {
                    // This runs only while fallback is active. arg2 1 sends command 03 and
                    // anything else sends command FF, each as a one-byte body, since obj is only
                    // read for state 0x05.
                    int nLen = msg.arg2 == 1
                            ? buildStringListCommand((byte) 0x03, msg.obj, sendData)
                            : buildStringListCommand((byte) 0xFF, msg.obj, sendData);
                    sendPacket(sendData, nLen);
                    sendEvent = true;
                }
                break;
            case 5060: {
                // Ready is reset and then set, and command 06 goes out under group 0x81/0x10; the
                // foreign-card flag is cleared for the next card.
                setReady(false);
                setReady(true);
                sendPacket(sendData, buildSimpleCommand((byte) 0x06, sendData));
                s_bIsForeignCard = false;
                sendEvent = true;
            }
            break;
            case 5061: {
                setReady(false);
                // With arg2 0, the card's 5F28 decides the flag: missing or "0410" counts as
                // domestic, and any other value as foreign. The reply is sent for every arg2 and
                // is not forwarded.
                if (msg.arg2 == 0) {
                    Hashtable<String, String> cardData = null;
                    cardData = (Hashtable<String, String>) msg.obj;
                    String pan = cardData.get("9F1A");
                    if (cardData.get("5F28") == null || (cardData.get("5F28")).compareTo("0410") == 0) {// 국내 카드
                        s_bIsForeignCard = false;
                    } else {
                        s_bIsForeignCard = true;
                    }
                }
                dispatchEvent(5061, null);
            }
            break;
            case 5062:
                setReady(false);
                // arg2 1 sends the reader the EMV config built from the host tags.
                if (msg.arg2 == 1) {
                    dispatchEvent(4022, null);
                }
                break;
            default:
                // Unknown codes reset m_nEvent, so cancelTransaction treats them as no event in
                // progress; such messages are not forwarded.
                m_nEvent = -1;
                break;
        }

        // Forwarding needs a listener. After event 5015 is delivered, the whole static state is
        // wiped, including the listener and s_instance.
        if (m_tListener != null) {
            if (true == sendEvent) {
                m_tListener.onEvent(msg);
                if (5015 == m_nEvent) {
                    resetState();
                }
            }
        }
    }

    /**
     * Stores len bytes from index as hex text under tag. An out-of-range slice is caught and only
     * printed, leaving the tag unset.
     */
    private void putTag(String tag, byte[] buf, int index, int len) {
        try {
            s_tagList.put(tag, ByteUtils.bytesToHex(buf, index, len));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a transaction request body: state; a flag byte (0x14 for read type 1, 0x80 for type
     * 2, 0x00 otherwise); 14 date and time characters; then tags D1, D2, D3 and D4. Only D2 can
     * carry data, namely the PIN block from DF8315 when state is 1; the others have length 0.
     * Example: state FF gives 2 + 14 + 2 + 2 + 4 = 24 bytes. State 1 with a 16-hex-character
     * DF8315 gives 32.
     */
    @SuppressLint("SimpleDateFormat")
    private int buildTransactionRequest(byte state, byte[] sendData) {
        int nLen = 0;

        // For read type 1, a state-1 request first returns to the group saved before a command
        // packet, if one was saved, so the request is framed under that group.
        if (1 == s_nReadCardType && state == 1 && s_savedState != 0 &&
                s_savedSubState != 0) // 저장된 state, sub_state 복구
        {
            s_state = s_savedState;
            s_subState = s_savedSubState;
            s_savedState = 0;
            s_savedSubState = 0;
        }

        sendData[0] = state;

        String strdate = new String();
        if (1 == s_nReadCardType) {

            sendData[1] = (byte) 0x14;
            // For read type 1, the date is "20" plus the card data's 9A and 9F21 text, and both
            // must be present. The other types use the current local time as yyyyMMddHHmmss.
            strdate = "20" + s_dataList.get("9A");

            strdate += s_dataList.get("9F21");
        } else {
            if (2 == s_nReadCardType) {
                sendData[1] = (byte) 0x80;
            } else // other
            {
                sendData[1] = 0x00;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar calendar = Calendar.getInstance();

            strdate = formatter.format(calendar.getTime());
        }

        int nIndex2 = 0;
        for (int i = 0; i < strdate.length(); i++) {
            sendData[2 + nIndex2++] = (byte) strdate.charAt(i);
        }

        sendData[2 + nIndex2++] = (byte) 0xD1; // EKSN  tag

        sendData[2 + nIndex2++] = (byte) 0x00;

        if (state == 1) { // PIN Encryption data
            String inputData = null;
            inputData = s_dataList.get("DF8315");

            sendData[2 + nIndex2++] = (byte) 0xD2; // PIN tag
            if (inputData != null) {
                // The length byte is the PIN block's hex length divided by 2, and the index
                // advances by that count even when decoding fails.
                sendData[2 + nIndex2++] = (byte) (inputData.length() / 2);
                try {
                    System.arraycopy(ByteUtils.hexToBytes(inputData), 0, sendData, 2 + nIndex2, inputData.length() / 2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                nIndex2 += inputData.length() / 2;
            } else {
                sendData[2 + nIndex2++] = 0;
            }
        } else {
            sendData[2 + nIndex2++] = (byte) 0xD2; // PIN tag
            sendData[2 + nIndex2++] = (byte) 0x00;
        }
        nLen = 2 + nIndex2;
        sendData[nLen++] = (byte) 0xD3; // MI tag
        sendData[nLen++] = (byte) 0x00; //값없음

        sendData[nLen++] = (byte) 0xD4; // CI tag
        sendData[nLen++] = (byte) 0x00; //값없음

        // State 1 also adds 5A, 57, DF50 and A4 to s_dataList for takeTransactionData.
        if (state == 1) {
            buildCardDataTags();
        }

        // The read type is used up here, so the next request falls back to flag 0x00 and the
        // current time unless the type is set again.
        s_nReadCardType = 0;

        return nLen;
    }

    /**
     * Walks a TLV body from the host and stores the known tags (9F02, 9F78, 9F79, 9F21, DF51,
     * DF52, DF54, 9A, A4, 8A, 91, F0) as hex text in s_tagList, which it clears first. Each known
     * tag is followed by a one-byte length and its value. Example: 9A 03 x y z puts the three
     * value bytes under "9A" and moves i from 0 to 5. Length bytes are signed, so a length of 0x80
     * or more reads as negative.
     */
    private void parseTlvResponse(byte[] data, int len) { // APDU TLV Response
        if (s_tagList == null) {
            s_tagList = new Hashtable<String, String>();
        }
        s_tagList.clear();

        int i = 0;
        while (i < len) {
            int valuePos;
            byte nLen;
            if (data[i] == (byte) 0x9F)
            {
                if (i >= len) return;
                i++;
                if (data[i] == 0x02) // 거래 금액 tag
                {
                    if (++i >= len) return;
                    valuePos = i + 1;
                    nLen = data[i];
                    putTag("9F02", data, valuePos, nLen);
                } else if (data[i] == 0x78)
                {
                    if (++i >= len) return;
                    valuePos = i + 1;
                    nLen = data[i];
                    putTag("9F78", data, valuePos, nLen);
                } else if (data[i] == 0x79) // PIN key index
                {
                    if (++i >= len) return;
                    valuePos = i + 1;
                    nLen = data[i];
                    putTag("9F79", data, valuePos, nLen);
                } else if (data[i] != 0x21) {
                    valuePos = i;
                    nLen = 0;
                } else // 거래시각
                {
                    i++;
                    valuePos = i + 1;
                    nLen = data[i];
                    putTag("9F21", data, valuePos, nLen);
                }
            } else if (data[i] == (byte) 0xDF)
            {
                if (++i >= len) return;
                if (data[i] == 0x51) {
                    if (++i >= len) return;
                    nLen = data[i];
                    i++;
                    putTag("DF51", data, i, nLen);
                } else if (data[i] == 0x52) {
                    if (++i >= len) return;
                    nLen = data[i];
                    i++;
                    putTag("DF52", data, i, nLen);
                } else if (data[i] != 0x54) {
                    nLen = 0;
                } else {
                    if (++i >= len) return;
                    nLen = data[i];
                    i++;
                    putTag("DF54", data, i, nLen);
                }

                // A 0xDF byte at i makes the following byte the length of a DFF0 value. At this
                // point i is at the second tag byte of an unrecognized DF tag, or at the first
                // value byte of DF51, DF52 or DF54.
                if (data[i] != (byte) 0xDF) {
                    valuePos = i;
                } else {
                    if (++i >= len) return;
                    valuePos = i + 1;
                    nLen = data[i];
                    putTag("DFF0", data, valuePos, nLen);
                }
            } else if (data[i] == (byte) 0x9A) // 거래 일자
            {
                if (++i >= len) return;
                valuePos = i + 1;
                nLen = data[i];
                putTag("9A", data, valuePos, nLen);
            } else if (data[i] == (byte) 0xA4) // Fallback 플래그
            {
                if (++i >= len) return;
                valuePos = i + 1;
                nLen = data[i];
                putTag("A4", data, valuePos, nLen);
            } else if (data[i] == (byte) 0x8A) // Auth Resp Code
            {
                if (++i >= len) return;
                valuePos = i + 1;
                nLen = data[i];
                putTag("8A", data, valuePos, nLen);
            } else if (data[i] == (byte) 0x91) // IssuerAuth Data
            {
                if (++i >= len) return;
                valuePos = i + 1;
                nLen = data[i];
                putTag("91", data, valuePos, nLen);
            } else if (data[i] != (byte) 0xF0) {
                valuePos = i;
                nLen = 0;
            } else
            {
                if (++i >= len) return;
                valuePos = i + 1;
                nLen = data[i];
                putTag("F0", data, valuePos, nLen);
            }

            // 길이가 0이면 한 바이트만 건너뛴다.
            if (nLen == 0) {
                // For an unrecognized byte, valuePos is that byte, so i moves on by one. For a
                // known tag with length 0, i lands one byte past the position after its length
                // byte.
                i = valuePos + 1;
                continue;
            }
            // Otherwise i jumps to the first byte after the value.
            i = nLen + valuePos;
        }
    }

    /**
     * Adds to s_dataList the tags a state-1 request reports. C4 must be present: each 'F' in it is
     * masked as '*', and every character is written as two hex digits of its code under 5A, so
     * "12FF" becomes "31322A2A". 57 copies DF8315, DF50 gets the device info when known, and A4
     * gets any pending result code.
     */
    private void buildCardDataTags() {
        String tmpString = new String();
        String splitString = new String();

        tmpString = s_dataList.get("C4");

        String maskingStr = tmpString.replace('F', '*');
        int idx;
        for (idx = 0; idx < maskingStr.length(); idx++) {
            if (idx == 0) {
                splitString = String.format("%02X", (byte) maskingStr.charAt(idx));
            } else {
                splitString += String.format("%02X", (byte) maskingStr.charAt(idx));
            }
        }

        s_dataList.put("5A", splitString);
        s_dataList.put("57", s_dataList.get("DF8315"));

        if (!strDeviceInfo.isEmpty())
          s_dataList.put("DF50", strDeviceInfo);

        // The code goes into A4 once and is reset to "00", so the next card data carries no A4
        // unless a new code is set.
        if (s_strResultCode != "00") {
            s_dataList.put("A4", s_strResultCode);
            s_strResultCode = "00";
        }
    }

    /**
     * Wraps a body into a frame in sendBuffer: STX 02, bytes 00 0E 01 0B 01, the group s_state, a
     * two-byte big-endian body size, the sub state for groups 0x80 and 0x81, the body, a CRC from
     * DongleProtocol.crc16, and ETX 03. Example: command 06 under 0x81/0x10 gives a 14-byte frame
     * with body size 2 (the sub state plus one byte).
     */
    private void sendPacket(byte[] sendData, int packetSize) {
        byte[] sendArray = new byte[4096];

        sendArray[0] = 0x02; // STX
        sendArray[1] = (byte) 0x00;
        sendArray[2] = (byte) 0x0E; //header size
        sendArray[3] = 0x01; //protocol mark
        sendArray[4] = 0x0B;
        sendArray[5] = 0x01; // major
        sendArray[6] = s_state; // Minor
        int bodySize = packetSize;
        // The size counts the sub-state byte for groups 0x80 and 0x81. It is written high byte
        // first, so it holds up to 65535.
        if (s_state == (byte) 0x80 || s_state == (byte) 0x81) {
            bodySize += 1; // add sub state
        }

        sendArray[7] = (byte) ((bodySize >> 8) & 0xFF); //body size high
        sendArray[8] = (byte) (bodySize & 0xFF); //body size low

        int nIndex = 9;
        switch (s_state) {
            case (byte) 0x80: {
                sendArray[nIndex++] = s_subState;
                if (s_subState == 0x31) {
                    // For a C1 or C2 body, the saved group is restored as soon as the sub state is
                    // written, so the next frame goes out under the previous group without waiting
                    // for a host answer.
                    if (sendData[0] == (byte) 0xC1 || sendData[0] == (byte) 0xC2) // 시작 명령어
                    {
                        s_state = s_savedState; // state recovery
                        s_subState = s_savedSubState;
                        s_savedState = 0;
                        s_savedSubState = 0;
                    }
                } else if (s_subState != 0x30 && s_subState != 0x32 && s_subState != 0x33) {
                    break;
                }
                for (int i = 0; i < packetSize; i++) {
                    sendArray[nIndex++] = sendData[i];
                }
                break;
            }
            case (byte) 0x81: {
                sendArray[nIndex++] = s_subState;
                if (s_subState == 0x10) {
                    for (int i = 0; i < packetSize; i++) {
                        sendArray[nIndex++] = sendData[i];
                    }
                }
            }
            break;
            case 0x32:
            case 0x33:
            case 0x60:
            case 0x61:
            case 0x62:
                for (int i = 0; i < packetSize; i++) {
                    sendArray[nIndex++] = sendData[i];
                }
                break;
            default:
                break;
        }
        // crc16 is called with start 1, just after STX, and nIndex. The CRC is stored big-endian
        // before ETX.
        int sCRC = DongleProtocol.crc16(sendArray, 1, nIndex);
        sendArray[nIndex++] = (byte) ((sCRC >> 8) & 0xFF);
        sendArray[nIndex++] = (byte) (sCRC & 0xFF);

        sendArray[nIndex++] = 0x03;

        // Only this last frame is kept: a frame not taken with takePacket before the next
        // sendPacket call is lost.
        sendBuffer = new byte[nIndex];
        for (int i = 0; i < nIndex; i++) {
            sendBuffer[i] = sendArray[i];
        }
    }

    /**
     * Parses a host frame laid out like sendPacket's: group at byte 6, body size at bytes 7 and 8,
     * and sub state at byte 9 for groups 0x80 and 0x81. It sets s_state and s_subState to the
     * received values and hands the work to dispatchEvent. No reply frame is built here; replies
     * come from later reader events. A length of -1 shuts down the reader's current transaction.
     */
    private void handleIncomingPacket(byte[] mRecvBuffer, int nLen) {
        int msg_size = 0;
        // Any untaken frame is dropped once the host sends again.
        sendBuffer = null;
        if (nLen == -1) {
            dispatchEvent(4008, null);
            return;
        }

        s_subState = 0;
        s_state = 0;

        s_state = mRecvBuffer[6];
        msg_size = ((mRecvBuffer[7] << 8) & 0xFF00);
        msg_size |= (mRecvBuffer[8] & 0xFF);

        switch (s_state) {
            case (byte) 0x80:
            {
                s_subState = mRecvBuffer[9];
                switch (s_subState) {
                    case 0x30: { // 2nd AC 메시지
                        // The body starts after the sub state, at offset 10. Its tags are parsed,
                        // then 4028 gives the reader the fixed 8A second-AC value, which also
                        // clears the tags again.
                        byte[] recvBuffer = new byte[msg_size];
                        System.arraycopy(mRecvBuffer, 10, recvBuffer, 0, msg_size);
                        Logger.logBytes("M241-2ND MSG", recvBuffer, 0, msg_size);
                        parseTlvResponse(recvBuffer, msg_size);
                        dispatchEvent(4028, null);
                        return;
                    }
                    case 0x31:
                        // The host's 0x31 answer completes a command sent by
                        // buildStringListCommand, so the group active before that command comes
                        // back.
                        if (s_savedState != 0x00 || s_savedSubState != 0x00)
                        {
                            s_state = s_savedState; // state recovery
                            s_subState = s_savedSubState;
                        }
                        s_savedState = 0;
                        s_savedSubState = 0;

                        // A first body byte of 0xFF means no choice. During application selection,
                        // any other byte is an index: byte 0x02 becomes "2" and then index 2. In
                        // fallback, it triggers a swipe-only read.
                        if (mRecvBuffer[10] != (byte) 0xFF) {
                            if (s_bIsApplicationSelect) {
                                String tt = String.format("%x", mRecvBuffer[10]);
                                dispatchEvent(4025, tt);
                            } else if (true == isFallbackProc()) {
                                dispatchEvent(4021, null);
                            }
                        }

                        s_bIsApplicationSelect = false;
                        return;
                    case 0x32:
                        dispatchEvent(4007, null);
                        return;
                    case 0x33:
                        dispatchEvent(4002, null);
                        return;
                    default:
                        return;
                }
            }
            case (byte) 0x81:
            {
                // Only sub state 0x10 is handled. When byte 10 is 0, byte 11 gives a message
                // length and the text that follows from byte 12 goes to 4034.
                s_subState = mRecvBuffer[9];
                if (s_subState != 0x10) {
                    return;
                }
                if (s_savedState != 0x00 || s_savedSubState != 0x00)
                {
                    s_state = s_savedState; // state recovery
                    s_subState = s_savedSubState;
                }
                s_savedState = 0;
                s_savedSubState = 0;

                if (mRecvBuffer[10] == 0) {
                    byte msgLen = mRecvBuffer[11];
                    byte[] endMsg = new byte[msgLen];
                    System.arraycopy(mRecvBuffer, 12, endMsg, 0, msgLen);
                    dispatchEvent(4034, new String(endMsg));
                }
                return;
            }
            case 0x32:
            case 0x33:
            {
                // Starts a new host transaction: the swipe flag and card data are reset, the TLV
                // body from byte 9 fills s_tagList, and 4022 sends the EMV config to the reader.
                // Group 0x32 also sets the second-AC flag.
                s_bIsSwipe = false;
                if (s_state == 0x32) {
                    s_bIsSecondACGenerate = true;
                } else {
                    s_bIsSecondACGenerate = false;
                }
                if (s_dataList == null) {
                    s_dataList = new Hashtable<String, String>();
                }
                s_dataList.clear();

                byte[] recvBuffer = new byte[msg_size];
                System.arraycopy(mRecvBuffer, 9, recvBuffer, 0, msg_size);
                parseTlvResponse(recvBuffer, msg_size);
                dispatchEvent(4022, null);
            }
            break;
            case 0x60:
            {
                // The 0x60 body is copied into a throwaway array, and the reader gets 4004 with no
                // data.
                System.arraycopy(mRecvBuffer, 9, new byte[msg_size], 0, msg_size);
                dispatchEvent(4004, null);
            }
            break;
            case 0x61: {

                byte[] recvBuffer = new byte[msg_size];

                System.arraycopy(mRecvBuffer, 9, recvBuffer, 0, msg_size);

                // Characters 10 to 13 of the body are a decimal byte count; "0004" gives 4. Offset
                // 14 and that count go to ByteUtils.bytesToHexFast, and the resulting text goes to
                // 4005.
                String rawString = ByteUtils.bytesToHexFast(recvBuffer, 0xE, Integer.parseInt(new String(recvBuffer).substring(0xA, 0xE)));
                dispatchEvent(4005, rawString);
            }
            break;
            case 0x62: {
                byte[] recvBuffer = new byte[msg_size];

                System.arraycopy(mRecvBuffer, 9, recvBuffer, 0, msg_size);

                // 0x62 is read the same way, but its text goes to the reader as key data (4006).
                String rawString = ByteUtils.bytesToHexFast(recvBuffer, 0xE, Integer.parseInt(new String(recvBuffer).substring(0xA, 0xE)));
                dispatchEvent(4006, rawString);
            }
            break;
            default:
                return;
        }
    }

    private static PayfunControl2 getInstance() {
        return s_instance;
    }

    /**
     * Returns all static state to its start values, including the listener and s_instance, after
     * which eventCallback drops reader messages. The reader itself is released by the 5015 case
     * before this runs.
     */
    private void resetState() {
        s_nReadCardType = 0;
        if (s_tagList == null) {
            s_tagList = new Hashtable<String, String>();
        }
        s_tagList.clear();
        s_state = 0;
        s_subState = 0;
        s_savedState = 0;
        s_savedSubState = 0;
        m_nEvent = -1;

        m_tListener = null;
        s_instance = null;
        sendBuffer = null;
        if (s_dataList == null) {
            s_dataList = new Hashtable<String, String>();
        }
        s_dataList.clear();
        s_bIsApplicationSelect = false;
        s_strResultCode = "00";
        setFallbackProc(false);
        s_bIsSwipe = false;
        setReady(false);
        s_bIsForeignCard = false;
    }

    /**
     * Stores the listener that gets forwarded messages. When the reader reports mode 1, device
     * search starts with the given isAbsolute flag.
     */
    public void setEventListener(PayfunEventListener tListener, boolean isAbsolute) {
        m_tListener = tListener;

        if (device != null) {
            if (device.getMode() == 1) {
                device.startDeviceSearch(isAbsolute);
            }
        }
    }

    public void setFallbackProc(boolean isSet) {
        s_bIsFallbackProc = isSet;
    }

    /**
     * Entry point for frames from the host. A len of -1 signals that the link ended, which shuts
     * down the reader's transaction.
     */
    public void onReceiveData(byte[] buffer, int len) {
        handleIncomingPacket(buffer, len);
    }

    public boolean isFallbackProc() {
        return s_bIsFallbackProc;
    }

    public void setReady(boolean isReady) {
        s_bIsReady = isReady;
    }

    public boolean isReady() {
        return s_bIsReady;
    }


    /**
     * Used for event 5000 with arg2 2: cancels whatever transaction the reader has running.
     */
    public void startPayfun() {
        if (device != null) {
            device.cancelTransaction();
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Stops the reader according to the event last handled: 5007, 5011 and 5012 abort; 5050, 5051
     * and 5060 stop EMV; 5054 stops the transaction; 5056 sends the fixed second-AC value. For
     * 5052 and 5055 only the fallback flag changes, because dispatchEvent has no case for those
     * codes. Every path with a device ends in shutdown, and pendingStart is cleared even without a
     * device.
     */
    public void cancelTransaction() {
        if (null != device) {
            // 현재 진행중인 이벤트에 따라 중지 방법을 나누어 처리
            switch (m_nEvent) {
                case 5007:
                case 5011:
                case 5012:
                    dispatchEvent(4009, null);
                    break;
                case 5050:
                case 5051:
                case 5060:
                    setFallbackProc(false);
                    dispatchEvent(4029, null);
                    break;
                case 5052:
                    setFallbackProc(false);
                    dispatchEvent(5052, null);
                    break;
                case 5054:
                    dispatchEvent(4031, null);
                    break;
                case 5055:
                    setFallbackProc(false);
                    dispatchEvent(5055, null);
                    break;
                case 5056:
                    s_bIsSecondACGenerate = false;// 2nd ac data를 붙이지 않음.
                    dispatchEvent(4028, null);
                    break;
                default:
                    break;

            }
            dispatchEvent(4008, null);
        }
        pendingStart = false;
    }

    /**
     * Returns a copy of the pending frame and clears it. Call it only after a frame was built,
     * since sendBuffer is null otherwise.
     */
    public byte[] takePacket() {
        byte[] packet = null;
        int packetLen = sendBuffer.length;
        if (packetLen > 0) {
            packet = new byte[packetLen];
            System.arraycopy(sendBuffer, 0, packet, 0, packetLen);
        }
        sendBuffer = null;
        return packet;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> takeTransactionData() {
        Map<String, String> new_info = new HashMap<String, String>();

        new_info = (Hashtable) s_dataList.clone();

        if (s_dataList == null) {
            s_dataList = new Hashtable<String, String>();
        }
        s_dataList.clear();
        return new_info;
    }

    /**
     * Battery percentage text from the last 5004 device info; null until one has arrived.
     */
    public String getBatteryLevel() {
        return m_tBat;
    }


    /**
     * Receives, unchanged, each reader Message that processPayfunEvent forwards, with arg1 as the
     * event code.
     */
    public interface PayfunEventListener {
        void onEvent(Message msg);
    }

}
