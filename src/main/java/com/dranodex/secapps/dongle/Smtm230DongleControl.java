/*
 * Runs DongleProtocol over a Bluetooth link managed by BluetoothConnection. The constructor starts
 * an asynchronous connection, and connectionListener posts status codes to a static Handler. That
 * handler acts on the latest constructed instance: it passes received bytes to sendRaw (or, in
 * sticky mode, to the callback as 3000), reports failures, and starts timers. A 500 ms timer ends
 * in onConnectDongle, and a 350 ms timer ends in onDisconnectDongle. restartConnection either
 * sends two aborts and shuts the link down, or starts the 350 ms timer.
 */
package com.dranodex.secapps.dongle;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.dranodex.secapps.util.Logger;

public class Smtm230DongleControl extends DongleProtocol {
    /**
     * Every constructor overwrites this static field, and the handler and timers read it, so only
     * the newest instance receives events.
     */
    private static Smtm230DongleControl instance = null;


    public Smtm230DongleControl() {
        super();

        Smtm230DongleControl.instance = this;
    }


    // Dongle routines
    public static Smtm230DongleControl getInstance() {
        return instance;
    }

    /**
     * Field initializers run before this body, so connectionListener and dongleListener are
     * non-null when they are passed on.
     */
    public Smtm230DongleControl(DongleCallback callback, String name, String mac) {
        super();

        Smtm230DongleControl.instance = this;

        super.setClientIds(name, mac);
        super.setCallback(callback);

        // Connecting starts before the listener is set. Status codes arrive later through
        // connectionListener and the handler.
        BluetoothConnection.connectAsync("SMT-M230", connectionListener, name, mac);
        super.setListener(dongleListener);
    }

    private BluetoothConnection.ConnectionListener connectionListener = new BluetoothConnection.ConnectionListener() {
        @Override
        public void onStatus(int status) {
            handler.sendEmptyMessage(status);
        }
    };

    private DongleListener dongleListener = new DongleListener() {
        @Override
        public void send(int cmd, byte[] d) {
            // cmd and the frame are passed unchanged to BluetoothConnection.
            BluetoothConnection.sendData(d, 0, cmd);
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
            return null;
        }

        @Override
        public void start() {
            // NONE
        }

        @Override
        public void onReady() {
            // Drops any bytes still held by BluetoothConnection once the protocol reports ready.
            BluetoothConnection.clearReceived();
        }

        @Override
        public void onTransactionNumber(long delay) {
            // The delay argument is ignored; every transaction number restarts the connection.
            Smtm230DongleControl.this.restartConnection();
        }

        @Override
        public void onError() {
            // NONE
        }
    };

    /**
     * When connected, each abort is waited out before shutdown so both reach the device. When not
     * connected, onDisconnectDongle runs 350 ms later, and repeated calls restart that wait.
     */
    public void restartConnection() {
        if (super.isDongleConnected()) {
            sendAbort();
            BluetoothConnection.waitForSend();

            sendAbortWithFlag();
            BluetoothConnection.waitForSend();


            BluetoothConnection.shutdown();
        } else {
            retryTimer.cancel();
            retryTimer.start();
        }
    }




    // Bluetooth handler
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (Smtm230DongleControl.getInstance() == null) {
                return;
            }

            try {
                Smtm230DongleControl c = Smtm230DongleControl.getInstance();

                // Three switches run in order, so one code can trigger several steps; for example,
                // -3 shuts down, reports failure and resets the frame sequence. Unknown codes are
                // ignored. An exception is logged and skips the remaining switches for that
                // message.
                switch (msg.what) {
                    case -3: // connection failed
                        BluetoothConnection.shutdown();

                        c.onConnectFailed();
                        break;

                    case -99:
                        c.getCallback().onData(3001, null);
                        break;

                    case -98:
                        c.getCallback().onData(3002, null);
                        break;

                    case 3: // data received
                        // Outside sticky mode, received bytes go straight into the protocol
                        // through sendRaw.
                        if (!c.isSticky()) {
                            c.sendRaw(BluetoothConnection.readReceived());
                        } else {
                            c.getCallback().onData(3000, BluetoothConnection.readReceived());
                        }
                        break;
                }

                switch (msg.what) {
                    case 1:
                        c.timeoutTimer.cancel();
                        c.timeoutTimer.start();
                        break;

                    case 2:
                        // Status 2 starts the disconnect timer only on a live link; otherwise it
                        // only resets the frame sequence.
                        if (c.isDongleConnected()) {
                            c.retryTimer.cancel();
                            c.retryTimer.start();
                        }
                        break;
                }

                switch (msg.what) {
                    case -99:
                    case -3:
                    case 1:
                    case 2:
                        c.resetFrameSequence();
                        break;
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    };

    /**
     * Cancel-then-start in the handler means repeated status 1 messages push onConnectDongle to
     * 500 ms after the last one.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(500, 500) {
        @Override
        public void onFinish() {
            Smtm230DongleControl c = Smtm230DongleControl.getInstance();
            if (c != null) {
                c.onConnectDongle();
            }
        }

        @Override
        public void onTick(long tick) {

        }
    };

    /**
     * Its onFinish catches and logs exceptions from onDisconnectDongle, which timeoutTimer does
     * not.
     */
    private CountDownTimer retryTimer = new CountDownTimer(350, 350) {
        @Override
        public void onFinish() {
            try {
                Smtm230DongleControl c = Smtm230DongleControl.getInstance();
                if (c != null) {
                    c.onDisconnectDongle();
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        @Override
        public void onTick(long tick) {

        }
    };
}
