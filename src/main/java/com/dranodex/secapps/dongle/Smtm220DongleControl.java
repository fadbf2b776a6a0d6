/*
 * Wraps a DongleHandler SDK object bound to an Activity as a DongleProtocol device. The
 * constructor hooks the SDK to the activity and registers swipeCallback. SDK events are bounced
 * through a static Handler to onSwipeEvent, which reads the current event from the SDK and turns
 * plug, unplug, probe, connect, failure, data and EMV-control events into callback codes or
 * protocol state. Incoming data events pull bytes from DongleHandler into sendRaw, and outgoing
 * frames leave through dongleListener.send. Teardown runs either at once in onReady or through
 * resetDongle, which reports onDisconnectDongle 2 s later; the started and registered flags make
 * each teardown step run at most once per registration.
 */
package com.dranodex.secapps.dongle;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.talvono.dranodex.handler.DongleHandler;
import com.dranodex.secapps.util.Logger;

public class Smtm220DongleControl extends DongleProtocol {
    /**
     * Static so that swipeHandler and restartTimer can reach the object; the latest constructed
     * instance wins.
     */
    private static Smtm220DongleControl instance = null;


    private DongleHandler dongle = null;
    private Activity activity = null;

    /**
     * Set by the first plug event and cleared on unplug and at registration, so repeated plug
     * events with no unplug between them are ignored.
     */
    private boolean plugged = false;

    /**
     * started and registered both become true in registerReceiver and are cleared by the teardowns
     * in onReady and resetDongle. started also gates whether incoming data is forwarded in
     * onSwipeEvent.
     */
    private boolean started = false;
    private boolean registered = false;
    /**
     * When it is false, or autoProbe is on, a plug event probes the dongle instead of reporting
     * code 203. onError clears it again.
     */
    private boolean probed = false;
    private boolean skipProbe = false;
    private boolean autoProbe = false;


    // Dongle routines
    public Smtm220DongleControl(Activity activity, DongleCallback callback, boolean skipProbe, boolean autoProbe) {
        super.setCallback(callback);

        Smtm220DongleControl.instance = this;

        this.activity = activity;
        this.skipProbe = skipProbe;
        this.autoProbe = autoProbe;

        // Runs last, after activity and skipProbe are set. The swipeCallback and dongleListener
        // fields it hands out were already built by field initializers.
        registerReceiver();
    }

    private static Smtm220DongleControl getInstance() {
        return instance;
    }

    private void registerReceiver() {
        if (dongle == null) {
            dongle = new DongleHandler(activity);
        }

        plugged = false;

        if (dongle != null) {
            try {
                Logger.log("&&&&&&&&&&&&& M220 REGISTER RECEIVER &&&&&&&&&&");

                dongle.setOnEventSwipeCallback(swipeCallback);
                // If this or an earlier step throws, the exception is logged and started,
                // registered and the protocol listener stay unset.
                dongle.HookAction(activity);
                started = true;

                // With skipProbe true, probed stays false, so the first plug probes the dongle.
                // With skipProbe false, the dongle counts as already probed.
                if (true == skipProbe) {
                    probed = false;
                } else {
                    probed = true;
                }

                registered = true;

                super.setListener(dongleListener);
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    private DongleListener dongleListener = new DongleListener() {
        @Override
        public void send(int cmd, byte[] d) {
            if (dongle != null) {
                Logger.logBytes("SEND DATA (" + d.length + ")", d);

                // cmd is not used here: every frame goes to the SDK with the same fixed first
                // argument. d must be non-null because its length is logged first.
                dongle.sendData((byte) 0x60, d);
            }
        }

        @Override
        public String getDeviceInfo() {
            // Returns the firmware version as decimal text; for example, 12 becomes "12".
            int i = dongle.getFirmwareVersion();

            Logger.log("M220 VERSION = " + i);

            return String.valueOf(i);
        }

        @Override
        public boolean isDeviceAvailable() {
            if (dongle == null) {
                return false;
            }

            // The availability check is the probe call itself.
            return dongle.probeDongle();
        }

        @Override
        public void start() {
            // NONE
        }

        @Override
        public void onReady() {
            // Acts only while started, so a second call after teardown does nothing. Unlike
            // resetDongle, it reports onDisconnectDongle at once, and it calls StopWatching only
            // while the receiver is still registered.
            if ((dongle != null) && (true == started)) {
                started = false;

                if (true == registered) {
                    registered = false;

                    DongleHandler.StopWatching();

                    dongle.FreeAction(activity);
                    dongle.Destroy();
                }

                Smtm220DongleControl c = Smtm220DongleControl.getInstance();
                if (c != null) {
                    c.onDisconnectDongle();
                }
            }
        }

        @Override
        public void close() {
            // NONE
        }

        @Override
        public void onTransactionNumber(long delay) {
            // Unhooks the dongle and schedules onDisconnectDongle through the 2 s restartTimer.
            resetDongle();
        }

        @Override
        public void onError() {
            // Clearing probed makes the next plug event probe the dongle again, even when
            // autoProbe is off.
            probed = false;

            if (dongle != null) {
                dongle.clearParameters();
            }
        }
    };


    // Swipe callback from the dongle SDK
    private static Handler swipeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Smtm220DongleControl.getInstance() == null) {
                return;
            }

            try {
                // The message content is ignored. The handler only moves the work onto its
                // looper's thread, and onSwipeEvent reads the event from the SDK itself.
                Smtm220DongleControl.getInstance().onSwipeEvent();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    };

    private DongleHandler.SwipeEventListener swipeCallback = new DongleHandler.SwipeEventListener() {
        @Override
        public void OnSwipeEvent(int type, int msg, String szMsg) {
            // Only msg becomes the posted what code; type and szMsg are dropped.
            swipeHandler.sendEmptyMessage(msg);
        }
    };

    private void onSwipeEvent() {
        // Without a callback, no event is processed at all, including connect and data events.
        if (super.getCallback() == null) return;

        try {
            if (dongle == null) return;


            int evt = dongle.getEvent();

            Logger.log("============ OnSwipeEventCallback ===========");
            Logger.log(" Handler.getEvent() EVT - " + eventName(evt));
            Logger.log(" m_isPluged - " + plugged);
            Logger.log(" super.isDongleConnect() - " + super.isDongleConnected());
            Logger.log(" m_smtm220donglecontrolInst - " + instance);
            Logger.log(" m_isProbeAlready - " + probed);
            Logger.log(" DongleHandler.GetResult() - " + DongleHandler.GetResult());
            Logger.log("=============================================");

            switch (evt) {
                case 2: // SEVENT_PLUG
                    // Only the first plug after registration or an unplug does anything.
                    if (!plugged) {
                        plugged = true;

                        if (false == probed || true == autoProbe) {
                            Logger.log("!! M220 PLUG - PROG DONGLE CALL !!");

                            dongle.probeDongle();
                        } else {
                            Logger.log("!! M220 PLUG - PLUGIN EVENT !!");

                            Smtm220DongleControl.getInstance().getCallback().onData(203, null);
                        }
                    }

                    break;


                case 1: // SEVENT_UNPLUG
                    plugged = false;

                    // Code 204 is sent only if the protocol was connected; unplugging an
                    // unconnected dongle only clears plugged.
                    if (super.isDongleConnected()) {
                        Smtm220DongleControl.getInstance().getCallback().onData(204, null);
                    }

                    break;

                case 176: // SEVENT_PROBE_NEXT
                    // Progress is shown as two zero-padded numbers; for example, mode 3 of 12
                    // gives "(03/12)".
                    Smtm220DongleControl.getInstance().getCallback().onData(202, String.format("(%02d/%02d)", dongle.getCurrentMode(), dongle.getTotalMode()));
                    break;

                case 33: // SEVENT_DRANODEX
                    // Any data event marks the protocol connected, even when the data is then not
                    // forwarded.
                    if (!super.isDongleConnected())
                        super.setConnectStatus(true);

                    Logger.log("INSTANCE : " + Smtm220DongleControl.getInstance() + ", m_isStartDongle = " + started);
                    // Data is forwarded only while started, and CleanData runs only on that path,
                    // after sendRaw returns.
                    if (Smtm220DongleControl.getInstance() != null && started) {
                        byte[] d = DongleHandler.GetData();
                        Logger.logBytes("RECV DATA (" + d.length + ")", d);

                        Smtm220DongleControl.getInstance().sendRaw(d);

                        DongleHandler.CleanData();
                    }

                    break;

                case 163: // SEVENT_CONNECTED
                    super.onConnectDongleForce();
                    break;


                case 160: // SEVENT_FAIL
                    super.onConnectFailed();
                    break;

                case 16: // SEVENT_EMV_CONTROL
                    if (Smtm220DongleControl.getInstance().dongle != null) {
                        // Forward the EMV control result to the callback
                        switch (DongleHandler.GetResult()) {
                            case 7:
                                Smtm220DongleControl.getInstance().getCallback().onData(205, null);
                                break;

                            case 8:
                                Smtm220DongleControl.getInstance().getCallback().onData(206, null);
                                break;

                            case 12:
                                Smtm220DongleControl.getInstance().getCallback().onData(200, null);
                                break;

                            case 13:
                                Smtm220DongleControl.getInstance().getCallback().onData(201, null);
                                break;
                        }

                        // Every result except 8 also marks the protocol connected. GetResult is
                        // read again here, after the callback has run.
                        if ((DongleHandler.GetResult() != 8) && (!super.isDongleConnected())) {
                            super.setConnectStatus(true);
                        }
                    }

                    break;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }


    /**
     * Used only for log lines. Unlisted codes show their number; for example, 99 gives
     * "UNKNOWN_RESULT (Value = 99)".
     */
    private String eventName(int evt) {
        switch (evt) {
            case 0:
                return "SEVENT_UNKNOWN";

            case 2:
                return "SEVENT_PLUG";

            case 1:
                return "SEVENT_UNPLUG";

            case 178:
                return "SEVENT_PROBE_FINISH";

            case 177:
                return "SEVENT_PROBE_DETECT";

            case 176:
                return "SEVENT_PROBE_NEXT";

            case 163:
                return "SEVENT_CONNECTED";

            case 160:
                return "SEVENT_FAIL";

            case 241:
                return "SEvent_SEVENT_ACK_RECEIVED";

            case 16:
                return "SEVENT_EMV_CONTROL";

            case 32:
                return "SEVENT_CASH_IC";

            case 33:
                return "SEVENT_DRANODEX";

            case 28:
                return "SEVENT_FRAME_DATA";
        }

        return "UNKNOWN_RESULT (Value = " + evt + ")";
    }


    public void resetDongle() {
        try {
            if (true == started) {
                started = false;

                // StopWatching runs whenever started was set, while FreeAction and Destroy run
                // only while still registered.
                DongleHandler.StopWatching();

                if (true == registered) {
                    Logger.log("&&&&&&&&&&&&& M220 UN-REGISTER RECEIVER &&&&&&&&&&");

                    registered = false;

                    if (dongle != null) {
                        dongle.FreeAction(activity);
                        dongle.Destroy();
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }

        // The timer restarts even when nothing was torn down or an exception was logged.
        // Cancelling first means repeated calls push onDisconnectDongle to 2 s after the last
        // call.
        restartTimer.cancel();
        restartTimer.start();
    }

    /**
     * A 2000 ms one-shot that ends in onDisconnectDongle on the current instance. onTick is empty.
     */
    private CountDownTimer restartTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onFinish() {
            Smtm220DongleControl c = Smtm220DongleControl.getInstance();
            if (c != null) {
                c.onDisconnectDongle();
            }
        }

        @Override
        public void onTick(long tick) {

        }
    };



    public void onKeyEvent(KeyEvent event) {
        // Key events are passed to the SDK only once a DongleHandler exists; otherwise they are
        // dropped.
        if (dongle != null) {
            dongle.HookKeyEvent(event);
        }
    }

    @Override
    // Battery level
    public String getEmptyValue() {
        // The SDK battery reading; -1 gives an empty string.
        int i = DongleHandler.GetBatteryLevel();
        if (-1 == i) {
            return "";
        }

        // A reading of 410 or more shows 100%, and 350 or less shows the fixed low label. In
        // between, each unit above 350 counts as 1.67 percent; for example, 380 gives 30 × 1.67 =
        // "50.1%", and 409 gives "98.53%".
        if (410 <= i) {
            return "100%";
        }

        if (350 >= i) {
            return "10% 이하";
        }

        float f = (float) (i - 350);

        return (float) (f * 1.67) + "%";
    }
}
