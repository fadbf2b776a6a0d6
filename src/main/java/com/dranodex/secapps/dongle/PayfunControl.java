/*
 * Wraps a card-reader SDK object, `device`, behind static state and turns its callback events into
 * Android `Message`s with a fixed integer code in `arg1` and detail in `arg2`/`obj`. Those
 * messages go to one `MessageListener` through a static `Handler`. The constructor records the
 * activity, listener, mode and target Bluetooth name/address, creates `device` once with a
 * `PayfunCallback`, and puts mode 0 into silent mode. Mode 0 keeps a saved setting in
 * `SharedPreferences`, which the callbacks write or wipe and `restoreSettings` sends back. Other
 * modes scan and connect to the device whose name and address match the target. Public methods
 * forward commands to `device`, and `close` or `release` tear it down; since every field is
 * static, a new instance overwrites the previous instance's listener, mode and target.
 */
package com.dranodex.secapps.dongle;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class PayfunControl {
    private static final String TAG = "g";

    public interface MessageListener {
        void onMessage(Message msg);
    }

    /**
     * Each constructor call overwrites this, and neither `close` nor `release` clears it, so
     * `getInstance` can return an instance whose `device` is already gone.
     */
    public static PayfunControl instance = null;
    private static Activity activity = null;
    /**
     * Shared by every instance and the callback; it is null before the first construction and
     * after `close` or `release`, and a later constructor then creates a fresh one.
     */
    protected static com.bbpos.b.c device = null;
    private static MessageListener listener = null;
    /**
     * Mode 0 selects the branch of `close` and `startDeviceSearch` that uses pause and saved
     * settings; any other value selects the Bluetooth scan branch.
     */
    private static int mode = 0;
    /**
     * The target name and address are matched against each scanned device with exact,
     * case-sensitive `equals`; if either is null, scan results are only stored and never matched.
     */
    private static String deviceName = null;
    private static String deviceAddress = null;
    /**
     * Holds the list reference last passed to the scan-result callback; clearing it on a match, or
     * in `b()`, empties that same list object.
     */
    private static List<BluetoothDevice> scannedDevices = null;
    /**
     * Set only by `startDeviceSearch`, and cleared by `close`, `b()` and `c()`; `close` uses it to
     * decide whether a scan must be stopped first.
     */
    private static boolean scanRequested = false;
    /**
     * Set when a scanned device matches the target; `b()` reads it to skip the 5028 message, then
     * resets it for the next scan.
     */
    private static boolean deviceMatched = false;
    /**
     * Only 0, 2 and 4 are used: 2 after a card prompt was posted, 4 after a processing notice, and
     * 0 once the next card-state event has consumed a prompt.
     */
    private static int displayState = 0;
    /**
     * Preference file name and the single key under which the mode-0 setting string is kept.
     */
    private static String settingsFileName = "payfunsetting.xml";
    private static String audioSetKey = "AUDIO_SET";

    public static PayfunControl getInstance() {
        return instance;
    }

    public PayfunControl(Activity ctx, MessageListener messageListener, int deviceMode, String name, String address) {
        activity = ctx;
        instance = this;
        listener = messageListener;
        mode = deviceMode;
        deviceName = name;
        deviceAddress = address;

        if(Logger.isDebugMode()) {
            com.bbpos.b.c.q(true);
        }

        // A second construction keeps the existing device and its callback; because the callback
        // reads the static fields live, it then serves the new listener, mode and target.
        if(device == null) {
            device = com.bbpos.b.c.a(activity, new PayfunCallback());
        }

        // `getInstance()` already returns `this` here, since `instance` was assigned above.
        if(mode == 0){
            getInstance().setSilentMode(true);
        }
    }

    public int getMode() {
        return mode;
    }

    public void close() {
        if (device == null) {
            return;
        }
        // Mode 0 only pauses; scan modes first stop a scan started by `startDeviceSearch`, clear
        // the flag, and then call `resume`.
        if (mode == 0) {
            pause();
        } else {
            if (scanRequested == true) {
                stopBluetoothScan();
                scanRequested = false;
            }
            resume();
        }
        // `releaseSdk` must run before `device` is nulled, because it does nothing once `device`
        // is null; `activity` and `instance` are left set.
        releaseSdk();
        device = null;
        listener = null;
    }

    public void shutdown() {
        close();
    }

    // forwards SDK events to the listener; arg1 carries the event code
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After `close` or `release` the listener is null, so events still arriving are
            // dropped here. The no-argument `Handler` is bound to the Looper of the thread that
            // initialized this class, so `onMessage` runs on that thread whatever thread posted.
            if (listener != null)
                listener.onMessage(msg);
        }
    };

    /**
     * Static nested class with no reference to a `PayfunControl`; it works only through the static
     * fields. Empty overrides discard their events; non-empty ones mostly build a fresh `Message`,
     * set its code, and post it via `handler`.
     */
    static class PayfunCallback implements com.bbpos.b.c.a {
        @Override
        public void a() {
        }

        @Override
        public void b() {
            // Order matters: the scan flag and list are reset first. Only when no device matched
            // is `device.as()` called and 5028 posted. `deviceMatched` is reset last so the next
            // scan starts unmatched.
            scanRequested = false;
            if (scannedDevices != null)
                scannedDevices.clear();
            if (deviceMatched == false) {
                Message msg = new Message();
                device.as();
                msg.arg1 = 5028;
                handler.sendMessage(msg);
            }
            deviceMatched = false;
        }

        @Override
        public void c() {
            // Resets both scan flags without posting anything, so the listener is not told about
            // this event.
            deviceMatched = false;
            scanRequested = false;
            Logger.log(" [PayfunControl] onBTScanStopped");
        }

        @Override
        public void a(com.bbpos.b.a.m errorState) {
        }

        @Override
        public void a(com.bbpos.b.a.aa resultType, String data) {
        }

        @Override
        public void a(com.bbpos.b.a.ak keyType, Hashtable<String, Object> keyValues) {
        }

        @Override
        public void a(com.bbpos.b.a.ab type, Hashtable<String, String> data) {
        }

        @Override
        public void a(com.bbpos.b.a.h cardStatus, Hashtable<String, String> cardData) {
            // Card status becomes `arg2` in 1..8 in the order of the cases, with 9 for anything
            // else; for example `MSR` gives `arg2` 2. The raw card table travels in `obj`.
            Message msg = new Message();
            msg.arg1 = 5051;
            int code;
            switch (cardStatus) {
                case INSERTED_CARD:
                    code = 1;
                    break;
                case MSR:
                    code = 2;
                    break;
                case TAP_CARD_DETECTED:
                    code = 3;
                    break;
                case NO_CARD:
                    code = 4;
                    break;
                case BAD_SWIPE:
                    code = 5;
                    break;
                case MAG_HEAD_FAIL:
                    code = 6;
                    break;
                case NOT_ICC:
                    code = 7;
                    break;
                case USE_ICC_CARD:
                    code = 8;
                    break;
                default:
                    code = 9;
                    break;
            }
            msg.arg2 = code;
            msg.obj = cardData;
            handler.sendMessage(msg);
        }

        @Override
        public void a(Hashtable<String, String> info) {
            Message msg = new Message();
            msg.arg1 = 5004;
            msg.obj = info;
            Logger.log(" [PayfunControl] onReturnDeviceInfo Info Data (" + info + ")");
            handler.sendMessage(msg);
        }

        @Override
        public void c(String param) {
        }

        @Override
        public void a(com.bbpos.b.a.ac status) {
            // The status value itself is not forwarded; the listener only sees code 5060.
            Message msg = new Message();
            msg.arg1 = 5060;
            handler.sendMessage(msg);
        }

        @Override
        public void a(boolean isSuccess, String responseData, String aid, int index) {
        }

        @Override
        public void b(List<com.bbpos.b.b> paramList) {
        }

        @Override
        public void i(boolean isSuccess, Hashtable<String, String> tlv) {
        }

        @Override
        public void a(com.bbpos.b.a.a_2 arg0, int arg1) {
        }

        @Override
        public void j(boolean isSuccess, Hashtable<String, String> data) {
            Message msg = new Message();
            msg.arg1 = 5006;
            // Success flags here and in `k` become 1 or 0; note that other callbacks use 1/-1 or
            // 0/-1 instead.
            if (isSuccess) {
                msg.arg2 = 1;
            } else {
                msg.arg2 = 0;
            }

            msg.obj = data;

            handler.sendMessage(msg);
        }

        @Override
        public void k(boolean isSuccess, Hashtable<String, String> clearingData) {
            Message msg = new Message();
            msg.arg1 = 5005;
            if (isSuccess) {
                msg.arg2 = 1;
            } else {
                msg.arg2 = 0;
            }

            msg.obj = clearingData;

            handler.sendMessage(msg);

        }

        @Override
        public void e() {
        }

        @Override
        public void e(String ksn) {
            Message msg = new Message();
            Hashtable<String, String> tlv;
            // The string is run through the static `c.s` parser and the resulting table becomes
            // `obj`; the debug log below does not change what is posted.
            tlv = com.bbpos.b.c.s(ksn);

            msg.arg1 = 5056;
            msg.obj = tlv;

            if (Logger.isDebugMode()) {
                String text = new String();

                Object[] arr = tlv.keySet().toArray();
                // Keys are sorted by natural `String` order before logging; for example keys "B1",
                // "A2", "x" log as "[A2] : <…>" then "[B1] : <…>", and "x" is left out by the
                // check below.
                Arrays.sort(arr);

                int count = 0;
                for (Object key : arr) {
                    String tag = (String) key;
                    // only tags without lower-case letters are logged
                    if (tag.matches(".*[a-z].*")) {
                    } else {
                        String val = tlv.get(key);

                        if (count == 0)
                            text = "[" + key + "] : <" + val + ">\n";
                        else
                            text += "[" + key + "] : <" + val + ">\n";
                        count++;
                    }
                }
                Logger.log(" [PayfunControl] onRequestOnlineProcess Tag Data (" + text + ")");
            }

            handler.sendMessage(msg);
        }

        @Override
        public void b(String arg0) {
        }

        @Override
        public void a(ArrayList<String> candidateList) {
            Message msg = new Message();
            msg.arg1 = 5054;
            msg.obj = candidateList;

            handler.sendMessage(msg);
        }

        @Override
        public void a(com.bbpos.b.a.ah result) {
            // `APPROVED` maps to 1, each listed failure to -1 through -14 in case order, and
            // anything else to -15; for example `DECLINED` gives `arg2` -7. No `obj` is set.
            Message msg = new Message();
            msg.arg1 = 5058;
            Logger.log(TAG, "onReturnTransactionResult = " + result);
            int code = 0;
            switch (result) {
                case APPROVED:
                    code = 1;
                    break;
                case APPLICATION_BLOCKED:
                    code = -1;
                    break;
                case CANCELED_OR_TIMEOUT:
                    code = -2;
                    break;
                case CAPK_FAIL:
                    code = -3;
                    break;
                case CARD_BLOCKED:
                    code = -4;
                    break;
                case CARD_NOT_SUPPORTED:
                    code = -5;
                    break;
                case CONDITION_NOT_SATISFIED:
                    code = -6;
                    break;
                case DECLINED:
                    code = -7;
                    break;
                case DEVICE_ERROR:
                    code = -8;
                    break;
                case ICC_CARD_REMOVED:
                    code = -9;
                    break;
                case INVALID_ICC_DATA:
                    code = -10;
                    break;
                case MISSING_MANDATORY_DATA:
                    code = -11;
                    break;
                case NOT_ICC:
                    code = -12;
                    break;
                case NO_EMV_APPS:
                    code = -13;
                    break;
                case TERMINATED:
                    code = -14;
                    break;
                default:
                    code = -15;
            }

            msg.arg2 = code;
            handler.sendMessage(msg);
        }

        @Override
        public void a(com.bbpos.b.a.ag result) {
            // `SUCCESS` maps to 1, the listed failures to -1 through -7, and any other value to
            // -8; for example `TLV_INCORRECT` gives -6.
            Message msg = new Message();
            msg.arg1 = 5062;
            int code;
            switch (result) {
                case BOOTLOADER_NOT_SUPPORT:
                    code = -1;
                    break;
                case LENGTH_INCORRECT:
                    code = -2;
                    break;
                case SUCCESS:
                    code = 1;
                    break;
                case TAG_NOT_ALLOWED_TO_ACCESS:
                    code = -3;
                    break;
                case TAG_NOT_FOUND:
                    code = -4;
                    break;
                case TAG_NOT_WRITTEN_CORRECTLY:
                    code = -5;
                    break;
                case TLV_INCORRECT:
                    code = -6;
                    break;
                case USER_DEFINED_DATA_NOT_ENALBLED:
                    code = -7;
                    break;
                default:
                    code = -8;
                    break;
            }
            msg.arg2 = code;
            handler.sendMessage(msg);
        }

        @Override
        public void g() {
        }

        @Override
        public void f() {
        }

        @Override
        public void b(boolean arg0, String arg1) {
        }

        @Override
        public void a(com.bbpos.b.a.q displayMsg) {
            Message msg = new Message();

            Logger.log(" [PayfunControl] onRequestDisplayText displayMessage (" + displayMsg + ")");

            // The three card-prompt messages share `arg1` 5013 and `arg2` 2, differing only in the
            // `obj` string. Once `displayState` is 2, repeats are suppressed; for example
            // `INSERT_SWIPE_OR_TRY_ANOTHER_CARD` then `USE_MAG_STRIPE` posts only "02".
            if (displayMsg == com.bbpos.b.a.q.INSERT_SWIPE_OR_TRY_ANOTHER_CARD) {
                msg.arg1 = 5013;
                msg.arg2 = 2;
                msg.obj = "02";

                if (2 != displayState)
                    handler.sendMessage(msg);
            } else if (displayMsg == com.bbpos.b.a.q.USE_MAG_STRIPE) {
                msg.arg1 = 5013;
                msg.arg2 = 2;
                msg.obj = "03";

                if (2 != displayState)
                    handler.sendMessage(msg);
            } else if (displayMsg == com.bbpos.b.a.q.NOT_ICC_CARD) {
                msg.arg1 = 5013;
                msg.arg2 = 2;
                msg.obj = "01";

                if (2 != displayState)
                    handler.sendMessage(msg);
            } else if (displayMsg == com.bbpos.b.a.q.PROCESSING) {
                // `PROCESSING` is always posted with `arg2` 4 and sets state 4, returning early so
                // the state is not forced back to 2.
                msg.arg1 = 5013;
                msg.arg2 = 4;
                handler.sendMessage(msg);

                displayState = 4;
                return;
            } else {
                // Any other display message is only logged and leaves `displayState` unchanged.
                return;
            }

            displayState = 2;
        }

        @Override
        public void a(com.bbpos.b.a.g state) {
            // the first event after a card prompt only resets the display state
            if (displayState == 2) {
                displayState = 0;
                return;
            }
            // From state 0 or 4 every such event posts 5050; state 4 is not reset here, so it
            // persists until the next card prompt.
            Message msg = new Message();
            msg.arg1 = 5050;
            handler.sendMessage(msg);
        }

        @Override
        public void a(com.bbpos.b.a.e batteryLevel) {
            Message msg = new Message();

            msg.arg1 = 5100;

            // `arg2` is -1 for `LOW`, -2 for `CRITICALLY_LOW`, and stays at the `Message` default
            // of 0 for other levels; the level itself is always in `obj`.
            if (batteryLevel == com.bbpos.b.a.e.LOW) {
                msg.arg2 = -1;
            } else if (batteryLevel == com.bbpos.b.a.e.CRITICALLY_LOW) {
                msg.arg2 = -2;
            }

            msg.obj = batteryLevel;
            handler.sendMessage(msg);
        }

        @Override
        public void a(com.bbpos.b.a.y type, Hashtable<String, Object> decodeData) {
        }

        @Override
        public void a(String ksn) {
        }

        @Override
        public void a(com.bbpos.b.b paramPulseTable) {
        }

        @Override
        public void b(Hashtable<String, String> displayData) {
        }

        @Override
        public void c(boolean isSuccess, String responseData) {
            Message msg = new Message();
            // On success the whole preference file is wiped; otherwise `responseData` is stored
            // under `audioSetKey`, where `restoreSettings` will read it and send it back. Either
            // way 5007 is posted with no detail.
            if ( isSuccess ) {
                clearSavedSettings();
            } else {
                saveAudioSetting(responseData);
            }
            msg.arg1 = 5007;
            handler.sendMessage(msg);
        }

        @Override
        public void d() {
            Logger.log(TAG, "CALL - onBTDisconnected");
            Message msg = new Message();
            msg.arg1 = 5015;
            handler.sendMessage(msg);
        }

        @Override
        public void d(String arg0) {
        }

        @Override
        public void c(boolean status) {
        }

        @Override
        public void d(boolean isSuccess, String arg1) {
        }

        @Override
        public void e(boolean arg0) {
        }

        @Override
        public void b(boolean isSuccess) {
        }

        @Override
        public void f(boolean isSuccess) {
        }

        /**
         * Unlike `j` and `k`, failure here is reported as `arg2` -1 rather than 0.
         */
        @Override
        public void a(boolean isSuccess) {
            Message msg = new Message();
            msg.arg1 = 5059;
            if ( isSuccess )
                msg.arg2 = 1;
            else
                msg.arg2 = -1;

            handler.sendMessage(msg);
        }

        @Override
        public void a(boolean isSuccess, Hashtable<String, com.bbpos.b.a.ag> responseTlv) {
        }

        @Override
        public void b(boolean isSuccess, Hashtable<String, com.bbpos.b.a.ag> responseTlv) {
        }

        @Override
        public void l() {
            Message msg = new Message();
            msg.arg1 = 5055;

            handler.sendMessage(msg);
        }

        @Override
        public void c(boolean status, Hashtable<String, Object> tlv) {
        }

        @Override
        public void h(boolean isSuccess, Hashtable<String, Object> responseValues) {
        }

        @Override
        public void h(boolean isSuccess) {
        }

        @Override
        public void d(boolean isSuccess, Hashtable<String, Object> responseValues) {
        }

        @Override
        public void g(boolean isSuccess) {
        }

        @Override
        public void f(boolean isSuccess, Hashtable<String, String> responseData) {
        }

        @Override
        public void i(boolean isSuccess) {
        }

        @Override
        public void g(boolean isSuccess, Hashtable<String, String> responseValues) {
        }

        @Override
        public void i() {
            Message msg = new Message();
            msg.arg1 = 5052;
            handler.sendMessage(msg);
        }

        @Override
        public void j() {
        }

        @Override
        public void k() {
        }

        @Override
        public void n() {
        }

        @Override
        public void m() {
        }

        @Override
        public void o() {
            Message msg = new Message();
            msg.arg1 = 5001;
            handler.sendMessage(msg);
        }

        @Override
        public void p() {
            Message msg = new Message();
            msg.arg1 = 5002;
            handler.sendMessage(msg);
        }

        @Override
        public void q() {
        }

        @Override
        public void r() {
            // Only logged: no message is posted, so the listener cannot react to this event.
            Logger.log(" [PayfunControl] onNoAudioDeviceDetected");

        }

        @Override
        public void a(com.bbpos.b.a.c error) {
            Message msg = new Message();

            Logger.log(" [PayfunControl] onAudioAutoConfigError (" + error + ")");
            msg.arg1 = 5011;

            int code = 0;
            // `INTERRUPTED` gives -1, `PHONE_NOT_SUPPORTED` -2, anything else -3.
            switch (error) {
                case INTERRUPTED:
                    code = -1;
                    break;
                case PHONE_NOT_SUPPORTED:
                    code = -2;
                    break;
                default:
                    code = -3;
                    break;
            }

            msg.arg2 = code;
            // Any config error wipes the saved setting before the listener is told, so the next
            // `restoreSettings` sends nothing.
            clearSavedSettings();
            handler.sendMessage(msg);
        }

        @Override
        public void a(double paramDouble) {
            Message msg = new Message();

            msg.arg1 = 5012;
            // The cast truncates toward zero; for example 42.7 is posted as 42.
            msg.arg2 = (int) paramDouble;

            Logger.log(" [PayfunControl] onAudioAutoConfigProgressUpdate (" + paramDouble + ")");

            handler.sendMessage(msg);
        }

        @Override
        public void a(int value) {
        }

        @Override
        public void a(BluetoothDevice bluetoothDevice) {
            Message msg = new Message();
            msg.arg1 = 5014;
            msg.obj = bluetoothDevice;

            handler.sendMessage(msg);
        }

        @Override
        public void s() {
        }

        @Override
        public void a(com.bbpos.b.a.af opType, String data) {
        }

        @Override
        public void h() {
        }

        @Override
        public void a(List<BluetoothDevice> paramList) {
            // The list is stored even when no target is set, so `b()` can clear it later.
            scannedDevices = paramList;

            if (scannedDevices != null && deviceName != null && deviceAddress != null) {
                for (BluetoothDevice bluetoothDevice : paramList) {
                    String name = bluetoothDevice.getName();
                    String address = bluetoothDevice.getAddress();

                    if (name != null && address != null) {
                        if (true == name.equals(deviceName)
                                && true == address.equals(deviceAddress)) {
                            // On the first exact match, `device.as()` is called, the matched
                            // device is passed to `device.c`, and the flag tells `b()` not to
                            // report 5028. The loop must stop right away because the list it
                            // iterates was just cleared.
                            device.as();
                            device.c(bluetoothDevice);
                            deviceMatched = true;
                            scannedDevices.clear();

                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void a(int arg0, boolean arg1) {
        }

        @Override
        public void t() {
        }

        @Override
        public void a(com.bbpos.b.a.ad errorCode) {
        }

        @Override
        public void a(com.bbpos.b.a.p arg0) {
        }

        @Override
        public void a(com.bbpos.b.a.w error, String errorMessage) {
            Message msg = new Message();
            String text;
            int code;
            // Each error type gets a fixed text and a code in `arg2`; for example `TIMEOUT` gives
            // code 2 with "Device no response", and a following `errorMessage` "x" makes `obj`
            // "Device no response\n ErrorMsg (x)". Unlisted values get code 19.
            switch (error) {
                case BLUETOOTH_PERMISSION_DENIED:
                    text = "Bluetooth Permission Denied";
                    code = 20;
                    break;
                case CASHBACK_NOT_SUPPORTED:
                    text = "Cashback not supported.";
                    code = 10;
                    break;
                case CHANNEL_BUFFER_FULL:
                    text = "Channel Buffer Full";
                    code = 21;
                    break;
                case CMD_NOT_AVAILABLE:
                    text = "Command not available";
                    code = 1;
                    break;
                case COMM_ERROR:
                    text = "Communication Error.";
                    code = 12;
                    break;
                case COMM_LINK_UNINITIALIZED:
                    text = "Communication link uninitialized";
                    code = 15;
                    break;
                case CRC_ERROR:
                    text = "CRC Error.";
                    code = 11;
                    break;
                case DEVICE_BUSY:
                    text = "Device Busy";
                    code = 5;
                    break;
                case FAIL_TO_START_AUDIO:
                    text = "Fail to start audio";
                    code = 14;
                    break;
                case FAIL_TO_START_BT:
                    text = "Fail To Start Bluetooth";
                    code = 22;
                    break;
                case FAIL_TO_START_SERIAL:
                    text = "Fail To Start Serial";
                    code = 23;
                    break;
                case INPUT_INVALID:
                    text = "Input invalid.";
                    code = 9;
                    break;
                case INPUT_INVALID_FORMAT:
                    text = "Input invalid format.";
                    code = 7;
                    break;
                case INPUT_OUT_OF_RANGE:
                    text = "Input out of range.";
                    code = 6;
                    break;
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    text = "Invalid function in current mode";
                    code = 16;
                    break;
                case TIMEOUT:
                    text = "Device no response";
                    code = 2;
                    break;
                case UNKNOWN:
                    text = "Unknown error";
                    code = 4;
                    break;
                case USB_DEVICE_NOT_FOUND:
                    text = "USB device not found";
                    code = 17;
                    break;
                case USB_DEVICE_PERMISSION_DENIED:
                    text = "USB device permission denied";
                    code = 18;
                    break;
                case USB_NOT_SUPPORTED:
                    text = "USB device Not Supported";
                    code = 24;
                    break;
                case VOLUME_WARNING_NOT_ACCEPTED:
                    text = "Volume warning not accepted";
                    code = 13;
                    break;
                default:
                    text = "Error Code is Not Defined";
                    code = 19;
                    break;
            }
            msg.arg1 = 5000;
            msg.arg2 = code;
            if (!errorMessage.equals("")) {
                text = text + "\n ErrorMsg (" + errorMessage + ")";
            }
            msg.obj = text;
            Logger.log(" [PayfunControl] Payfun onError Callback Error Msg (" + text + ")");
            handler.sendMessage(msg);
        }

        @Override
        public void u() {
        }

        @Override
        public void j(boolean paramBoolean) {
            Message msg = new Message();
            msg.arg1 = 5009;

            // Here and in `k(boolean)`, the flag becomes `arg2` 1 or 0, with no `obj`.
            if (paramBoolean) {
                msg.arg2 = 1;
            } else {
                msg.arg2 = 0;
            }

            handler.sendMessage(msg);
        }

        @Override
        public void k(boolean paramBoolean) {
            Message msg = new Message();
            msg.arg1 = 5010;

            if (paramBoolean) {
                msg.arg2 = 1;
            } else {
                msg.arg2 = 0;
            }

            handler.sendMessage(msg);
        }

        @Override
        public void d(boolean arg0) {
        }

        @Override
        public void x() {
        }

        @Override
        public void a(com.bbpos.b.a.l arg0) {
        }

        @Override
        public void e(boolean paramboolean, Hashtable<String, String> paramHashtable){
        }

        @Override
        public void c(Hashtable<String, com.bbpos.b.a.ag> arg0) {

        }

        @Override
        public void f(Hashtable<String, String> paramHashtable) {

        }

        @Override
        public void d(Hashtable<String, Object> paramHashtable) {

        }

        @Override
        public void y() {
        }

        @Override
        public void v() {

        }

        @Override
        public void w() {
        }

        @Override
        public void e(Hashtable<String, Object> paramHashtable) {
        }

        @Override
        public void a(boolean acknowledgement, String data) {
            Message msg = new Message();

            Hashtable<String, String> info = null;
            // The data string goes through the same `c.s` parser as in `e(String)`.
            // Acknowledgement is encoded as 0 and its absence as -1, which differs from the
            // 1-based flags elsewhere.
            info = com.bbpos.b.c.s(data);

            msg.arg1 = 5061;

            if ( acknowledgement ) {
                msg.arg2 = 0;
            } else {
                msg.arg2 = -1;
            }

            msg.obj = info;

            if (Logger.isDebugMode()) {
                String text = new String();

                // Same sorted, lower-case-free tag dump as in `e(String)`; it only runs in debug
                // mode.
                Object[] arr = info.keySet().toArray();
                Arrays.sort(arr);

                int count = 0;
                for (Object key : arr) {
                    String tag = (String) key;
                    // only tags without lower-case letters are logged
                    if (tag.matches(".*[a-z].*")) {
                    } else {
                        String val = info.get(key);
                        if (count == 0)
                            text = "[" + key + "] : <" + val + ">\n";
                        else
                            text += "[" + key + "] : <" + val + ">\n";
                        count++;
                    }
                }
                Logger.log(" [PayfunControl] onReturnEmvCardDataResult Tag Data (" + text + ")");
            }

            handler.sendMessage(msg);
        }

    }

    /**
     * Without an activity there is no preference store, so this reports false.
     */
    private static boolean hasSavedSettings() {
        if (activity == null) {
            return false;
        }
        SharedPreferences setting = activity.getSharedPreferences(settingsFileName, 0);
        return setting.contains(audioSetKey);
    }

    /**
     * Returns an empty string when there is no activity or no saved key; callers must therefore
     * treat both empty and null as "nothing saved".
     */
    private static String readSavedValue() {
        String value = new String();

        if (activity == null) {
            return (value);
        }

        if ( hasSavedSettings() == true ) {
            SharedPreferences setting = activity.getSharedPreferences(settingsFileName, 0);
            value = setting.getString(audioSetKey, null);
        }

        return (value);
    }

    /**
     * Mode 0 is `MODE_PRIVATE`. `commit` writes synchronously on the calling thread, which here is
     * whichever thread delivers the callback.
     */
    private static void saveAudioSetting(String setting) {
        if ( activity == null )  {
            return;
        }

        SharedPreferences settings = activity.getSharedPreferences(settingsFileName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(audioSetKey, setting);
        editor.commit();
    }

    /**
     * `clear` removes every key in this preference file, not just `audioSetKey`.
     */
    private static void clearSavedSettings() {
        if (activity == null) {
            return;
        }

        SharedPreferences settings = activity.getSharedPreferences(settingsFileName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();

        editor.commit();
    }

    ///////////////////////////////////////////////////////
    /// PayFun SDK functions
    ///////////////////////////////////////////////////////

    public void setValueInt(int newReaderSlot) {
        // Every call on `device` in this section sits behind a null check, so after `close` or
        // `release` these methods silently do nothing.
        if (device != null)
            device.b(newReaderSlot);
    }

    public void sendString(String info) {
        if (device != null)
            device.r(info);
    }


    public void sendTable(Hashtable<String, Object> data) {
        if (device != null)
            device.h(data);
    }

    public void sendData(String stcData) {
        if (device != null) {
            Hashtable<String, Object> dataList = new Hashtable<String, Object>();

            // The data always gets a "02" prefix; for example "ABCD" becomes "02ABCD", and null
            // becomes just "02".
            if (stcData == null) {
                dataList.put("data", "02");
            } else {
                dataList.put("data", "02" + stcData);
            }
            device.l(dataList);
        }
    }

    public void sendKeyData(String stcData) {
        if (device != null) {
            Hashtable<String, Object> dataList = new Hashtable<String, Object>();
            // Same "02" prefix as `sendData`, plus a fixed `keyManagementType` entry, handed to
            // `device.k` instead of `device.l`.
            dataList.put("keyManagementType", "1");
            dataList.put("data", "02" + stcData);
            device.k(dataList);
        }
    }

    public void prepareDevice() {
        if (device != null) {
            device.ad();
        }
    }

    public void initDevice() {
        if (device != null) {
            device.ac();
        }
    }

    public boolean isAudioReady() {
        boolean ret = false;
        // Reports false when no device exists, which makes the mode-0 branch of
        // `startDeviceSearch` a no-op.
        if (device != null)
            ret = device.aj();
        return ret;
    }

    public void startDeviceSearch(boolean audioReady) {
        // In mode 0 the argument is ignored, and saved settings are restored only if the device
        // reports ready.
        if ( mode == 0 ) {
            if ( true == isAudioReady() ) {
                restoreSettings();
            }
        } else { // other modes connect over Bluetooth
            if (audioReady == false) {
                // The flag is set even if `device` is null, in which case `startBluetoothScan` did
                // nothing; it lets `close` stop the scan later.
                startBluetoothScan();
                scanRequested = true;
            }
        }
    }

    public void sendMessageString(String message) {
        if (device != null) {
            device.n(message);
        }
    }

    public void cancelTransaction() {
        // Also requires an activity, unlike the other wrappers, so this does nothing before
        // construction.
        if (activity == null) {
            return;
        }

        if (device == null) {
            return;
        }

        device.ah();
    }

    public void startEmv() {
        if (device != null)
            device.af();
    }

    public void stopAudio() {
        if (device != null)
            device.ae();
    }

    public void stopEmv() {
        if (device != null)
            device.ag();
    }

    public void cancelCardAction() {
        if (device != null)
            device.cancelCardAction();
    }

    public void stopEmvProcess() {
        if (device != null)
            device.stopEmvProcess();
    }

    public void finalConfirm() {
        if (device != null)
            device.finalConfirm();
    }

    public void pause() {
        if (device != null) {
            device.aq();
        }
    }

    public void resume() {
        if (device != null) {
            device.at();
        }
    }

    public void powerOn() {
        if (device != null) {
            device.aa();
        }
    }

    /**
     * Kept private so outside callers go through `close` or `release`, which also null `device`
     * and `listener`.
     */
    private void releaseSdk() {
        if (device != null) {
            device.aH();
        }
    }

    public void release() {
        // Unlike `close`, this skips pause, scan stop and resume, and releases straight away.
        if (device != null) {
            releaseSdk();
            device = null;
            listener = null;
        }
    }

    public void startBluetoothScan() {
        // Unlike `startDeviceSearch`, this does not set `scanRequested`, so `close` will not stop
        // a scan started only through here.
        String[] name = {"", ""};
        Logger.log("[PayfunControl] startBTScan");
        if (device != null) {
            device.a(name, 30);
        }
    }

    public void stopBluetoothScan() {
        if (device != null) {
            device.as();
        }
    }


    public void restoreSettings() {
        String info = new String();
        if (device != null) {
            // `device.ap()` is called before the saved value is read. If the value is non-empty it
            // is sent with `sendString`, and then the calling thread blocks for 500 ms; an
            // interruption just ends the wait early.
            device.ap();
            info = readSavedValue();
            if ( info != null && !info.isEmpty() == true )
            {
                getInstance().sendString( info );
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean startTransaction(String amount, String cashbackAmount, String currencyCode, com.bbpos.b.a.ai transactionType) {
        boolean ret = false;
        if (device != null) {
            // The currency list is fixed to a single `WON` entry whatever `currencyCode` is
            // passed.
            com.bbpos.b.a.n_2[] currency = { com.bbpos.b.a.n_2.WON };
            // Returns the device's result, or false when there is no device.
            ret = device.a(amount, cashbackAmount, currencyCode, transactionType, currency);
        }

        return (ret);
    }

    public void sendConfig(Hashtable<String, Object> config) {
        if (device != null)
            device.i(config);
    }

    public void encryptData(String stcData) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // Options go in one table keyed by these names and are handed to `device.j`; the table is
        // built even when `device` is null and then discarded.
        data.put("data", stcData);
        data.put("encryptionMethod", com.bbpos.b.a.u.AES_CBC);
        data.put("encryptionKeySource", com.bbpos.b.a.s.BY_DEVICE_16_BYTES_RANDOM_NUMBER);
        data.put("encryptionPaddingMethod", com.bbpos.b.a.v.PKCS7);
        data.put("initialVector", "000102030405060708090A0B0C0D0E0F");
        data.put("macLength", "8");

        if (device != null)
            device.j(data);
    }

    public void setTip(String tipValue) {
        if (device != null)
            device.o( tipValue );
    }

    /**
     * `setSilentMode` and `setEmvData` both call `device.p`, and `setTip` and `setPowerSaving`
     * both call `device.o`; the overload is chosen by the argument type, boolean or `String`.
     */
    public void setSilentMode(boolean paramBoolean) {
        if (device != null)
            device.p(paramBoolean);
    }

    public void sendResponse(String response) {
        if (device != null)
            device.q(response);
    }

    public void abort() {
        if (device != null)
            device.ai();
    }

    public void setEmvData(String paramString) {
        if (device != null)
            device.p(paramString);
    }

    public void setPowerSaving(boolean paramBoolean) {
        if (device != null)
            device.o(paramBoolean);
    }
}
