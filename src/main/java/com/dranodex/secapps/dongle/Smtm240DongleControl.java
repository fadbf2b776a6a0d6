/*
 * Bridges DongleProtocol to a PayfunControl2 object created for an Activity, a mode and the client
 * ids held by DongleProtocol. Protocol frames go to PayfunControl2.onReceiveData. PayfunControl2
 * reports back through payfunCallback with an event code in msg.arg1, and onPayfunEvent maps each
 * code to callback data, connection state, auto-configuration or packets fed to sendRaw. The flags
 * plugged, started and autoConfig, together with PayfunControl2's ready flag, decide which of
 * these events take effect.
 */
package com.dranodex.secapps.dongle;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Message;

import com.dranodex.secapps.util.Logger;

public class Smtm240DongleControl extends DongleProtocol {

    private static final String logTag = "l";
    private static Smtm240DongleControl instance = null;
    private Activity activity = null;

    private boolean plugged = false;
    private boolean started = false;
    private boolean autoConfig = true;

    /**
     * Created only once, in initDongle, from the clientId and clientSecret held by DongleProtocol.
     * The first constructor never sets them, so it uses whatever values the superclass holds.
     */
    private PayfunControl2 payfunControl = null;
    private int mode = 0;


    /**
     * Dongle routines
     */
    public Smtm240DongleControl(Activity activity, DongleCallback callback, int mode) {
        super.setCallback(callback);
        Smtm240DongleControl.instance = this;
        this.activity = activity;

        initDongle(mode);
    }

    public Smtm240DongleControl(Activity activity, DongleCallback callback, int mode, String clientId, String clientSecret) {
        super.setCallback(callback);
        // The ids must be set before initDongle, because PayfunControl2 is built from them there.
        super.setClientIds(clientId, clientSecret);
        Smtm240DongleControl.instance = this;
        this.activity = activity;

        initDongle(mode);
    }

    public static Smtm240DongleControl getInstance() {
        return instance;
    }

    private void initDongle(int mode) {
        this.mode = mode;

        if (payfunControl == null)
            payfunControl = new PayfunControl2(activity, mode, clientId, clientSecret);

        payfunControl.setEventListener(payfunCallback, false);
        // plugged starts true, so packet events are forwarded right away. autoConfig starts false,
        // so the first 5001 goes to the callback instead of starting auto-configuration.
        plugged = true;
        autoConfig = false;
        super.setListener(dongleListener);
    }

    private DongleListener dongleListener = new DongleListener() {

        @Override
        public void send(int cmd, byte[] d) {
            if (payfunControl != null) {
                // The protocol's outgoing frame and its cmd both go into
                // PayfunControl2.onReceiveData.
                getInstance().payfunControl.onReceiveData(d, cmd);
            }
        }

        @Override
        public void close() {
            // NONE
        }

        @Override
        public boolean isDeviceAvailable() {
            return false;
        }

        @Override
        public String getDeviceInfo() {
            // Returns an empty string when there is no PayfunControl2.
            String model = new String();
            if (payfunControl != null)
                model = payfunControl.getDeviceId();

            return model;
        }

        @Override
        public void start() {
            // NONE
        }

        @Override
        public void onReady() {
            if (payfunControl != null)
                payfunControl.onReceiveData(null, -1);
        }

        @Override
        public void onTransactionNumber(long delay) {
            // Auto-configuration is turned off, so later connect events are reported to the
            // callback.
            autoConfig = false;
            stopDongle();
        }

        @Override
        public void onError() {
            // With autoConfig on, the next 5001 or 5009 event calls startPayfun instead of
            // reporting 5001.
            autoConfig = true;
        }
    };

    private void stopDongle() {
        // Clearing plugged stops packet forwarding in onPayfunEvent. cancelTransaction runs in
        // both branches; only the log line differs. onDisconnectDongle is then reported at once,
        // not through a timer.
        plugged = false;

        if (true == connected) {
            if (payfunControl != null) {
                Logger.log(logTag, "stopDongle - m_nEvent : 0");

                payfunControl.cancelTransaction();
            }
        } else {
            if (payfunControl != null) {
                payfunControl.cancelTransaction();
            }
        }

        Smtm240DongleControl.getInstance().onDisconnectDongle();
    }


    /**
     * Callback from Payfun
     */
    private PayfunControl2.PayfunEventListener payfunCallback = new PayfunControl2.PayfunEventListener() {
        @Override
        public void onEvent(Message msg) {
            if (Smtm240DongleControl.getInstance() == null) {
                return;
            }

            Smtm240DongleControl.getInstance().onPayfunEvent(msg);
        }
    };

    private void onPayfunEvent(Message msg) {

        if (super.getCallback() == null) {
            Logger.log("********* [procPayfunEvents] getDongleEvents Data Null");

            return;
        }

        // The event code is in arg1. Some events also read arg2 or pass the whole Message to the
        // callback.
        int evt = msg.arg1;

        Logger.log("============ onPayfunEventCallback ===========");
        Logger.log(" [SMTM240DongleControl] getDongleEvents() EVT - " + evt);
        Logger.log(" [SMTM240DongleControl] m_isPluged - " + started);
        Logger.log(" [SMTM240DongleControl] m_isAutoConfigRequest - " + autoConfig);
        Logger.log(" [SMTM240DongleControl] super.isDongleConnect() - " + super.isDongleConnected());
        Logger.log(" [SMTM240DongleControl] m_smtm240donglecontrolInst - " + instance);
        Logger.log("=============================================");

        switch (evt) {
            case 5028:
                // Calls the callback's onConnectFailed, whereas 5200 calls DongleProtocol's own
                // onConnectFailed.
                Smtm240DongleControl.getInstance().getCallback().onConnectFailed();
                break;

            case 5002:
                // Clearing started lets the next 5001 or 5009 be handled again; 5002 is forwarded
                // only while connected.
                started = false;
                autoConfig = false;

                if (super.isDongleConnected()) {
                    Smtm240DongleControl.getInstance().getCallback().onData(5002, null);
                }

                break;

            case 5013:
                Logger.log("PAYFUN_EVENTS_ON_REQUEST_DISPLAY_TEXT, second msg : " + msg.arg2);

                // Only display requests whose arg2 is 1, 2 or 4 reach the callback; all others are
                // dropped.
                if ((1 == msg.arg2)
                        || (2 == msg.arg2)
                        || (4 == msg.arg2)) {

                    Smtm240DongleControl.getInstance().getCallback().onData(5013, msg);
                }

                break;

            case 5015:
                // Stops the 5 s timer so onDisconnectDongle is not reported a second time.
                timeoutTimer.cancel();

                Smtm240DongleControl.getInstance().onDisconnectDongle();
                break;

            case 5014:
                // Setting started makes a later 5001 return early.
                started = true;
                Smtm240DongleControl.getInstance().getCallback().onData(evt, msg);
                break;

            case 5004:
            case 5005:
            case 5006:
            case 5010:
            case 5054:
            case 5055:
            case 5058:
            case 5059:
                // Packet-carrying events mark the protocol connected and, while plugged, pass the
                // next packet to sendRaw.
                if (!super.isDongleConnected()) {
                    super.setConnectStatus(true);
                }

                if (Smtm240DongleControl.getInstance() != null && plugged) {
                    Smtm240DongleControl.getInstance().sendRaw(payfunControl.takePacket());
                }

                break;

            case 5200:
                Smtm240DongleControl.getInstance().onConnectFailed();
                break;

            case 5009:
                if (msg.arg2 == 1) {
                    super.onConnectDongle();
                }
                // fall through: continue as a successful connection

            case 5001:

                // Repeated connect events are ignored until 5002 clears started.
                if (started) {
                    return;
                }

                started = true;

                // With auto-configuration requested, the protocol is marked disconnected before
                // startPayfun; otherwise the callback gets 5001.
                if (autoConfig) {
                    Logger.log("[procPayfunEvents] StrartAutoConfig");

                    super.setConnectStatus(false);

                    getInstance().payfunControl.startPayfun();
                } else {
                    Smtm240DongleControl.getInstance().getCallback().onData(5001, null);
                }

                break;

            case 5007:

                autoConfig = false;
                // Ends auto-configuration and forces the protocol into the connected path.
                Smtm240DongleControl.getInstance().onConnectDongleForce();

                break;

            case 5011:

                autoConfig = false;
                Smtm240DongleControl.getInstance().getCallback().onData(5011, msg);
                break;

            case 5012:
            case 5050:
            case 5100:
                Smtm240DongleControl.getInstance().getCallback().onData(evt, msg);
                break;

            case 5051:
            case 5056:
                // If PayfunControl2 is ready, the transaction data goes to setResponseMap before
                // the packet goes to sendRaw. If not, the callback gets 5051 even for event 5056.
                if (payfunControl.isReady()) {
                    if (!super.isDongleConnected()) {
                        super.setConnectStatus(true);
                    }

                    if (Smtm240DongleControl.getInstance() != null && plugged) {
                        Smtm240DongleControl.getInstance().setResponseMap(payfunControl.takeTransactionData());
                        Smtm240DongleControl.getInstance().sendRaw(payfunControl.takePacket());
                    }
                } else {
                    Smtm240DongleControl.getInstance().getCallback().onData(5051, msg);
                }

                // Readiness is cleared on both paths, so the next 5051 or 5056 needs a fresh ready
                // state.
                payfunControl.setReady(false);
                break;

            case 5060:
                // Like the packet events, but only when ready, and readiness is left set
                // afterwards.
                if (payfunControl.isReady()) {
                    if (!super.isDongleConnected()) {
                        super.setConnectStatus(true);
                    }

                    if (Smtm240DongleControl.getInstance() != null && plugged) {
                        Smtm240DongleControl.getInstance().sendRaw(payfunControl.takePacket());
                    }
                }

                break;
        }

    }

    @Override
    public String getEmptyValue() {
        if (payfunControl != null) {
            // PayfunControl2's battery level with a percent sign appended; for example, 80 gives
            // "80%".
            return payfunControl.getBatteryLevel() + "%";
        }

        return "";
    }

    /**
     * One-shot 5000 ms delay that ends in onDisconnectDongle. Event 5015 cancels it.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onFinish() {
            Smtm240DongleControl c = Smtm240DongleControl.getInstance();
            if (c != null) {
                c.onDisconnectDongle();
            }
        }

        @Override
        public void onTick(long tick) {

        }
    };
}
