/*
 * Connects to a Bluetooth LE dongle whose name matches a fixed prefix pattern, exchanges framed
 * packets over three GATT characteristics, and turns dongle frames and link changes into callback
 * codes. init resets state, builds a main-looper handler and a MessageController, then sendAck
 * either connects straight to a bonded device matching clientId or starts a scan whose callbacks
 * connect to the first acceptable device. After connection, service discovery, characteristic
 * lookup and notification enabling run as a chain of handler messages, ending in
 * onConnectDongleForce once the descriptor write succeeds. Outgoing data is split into 20-byte
 * chunks written to TX, each completed TX write pulling the next chunk; incoming RX notifications
 * are reassembled by a RingFrameParser on a worker thread. Results reach handleEvent and
 * handleResponse through the static eventHandler, and both return at once while eventStop is set.
 */
package com.dranodex.secapps.dongle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.dranodex.secapps.protocol.EmvResponse;
import com.dranodex.secapps.protocol.PacketReader;
import com.dranodex.secapps.protocol.RingFrameParser;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * The static instance is what the static eventHandler, the timers and most callbacks reach through
 * getInstance; while it is null, eventHandler drops every message.
 */
@TargetApi(18)
public class BleConnector extends DongleProtocol {

    static final String TAG = "j";
    /**
     * Overwritten by each constructor, so only the most recently built connector receives events.
     */
    private static BleConnector instance = null;

    /**
     * One-shot timer for delayed disconnects; each startConnectTimer call cancels the pending one,
     * so only the latest delay counts.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Discovery watchdog armed by event 300; message 120 cancels it when services arrive, and if
     * it expires it raises event 301 to retry.
     */
    private CountDownTimer serviceTimer = null;

    /**
     * On API 21+ the scan filter matches this service, and findCharacteristics requires the TX, RX
     * and mode characteristics inside it.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    public final static UUID TX_UUID = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    public final static UUID RX_UUID = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    public final static UUID MODE_UUID = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
    /**
     * Client Characteristic Configuration descriptor; writing the enable-notification value to it
     * on RX makes the dongle push data to onCharacteristicChanged.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Fixed frame sent back to the dongle when the receive parser asks for an ack (code 50) and
     * before each full response is dispatched in postResponse.
     */
    public final byte[] ackPacket = {0x02, 0x00, 0x08, 0x01, 0x0E, 0x01, 0x06, 0x00, 0x00, 0x00, 0x00, 0x03};

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * True only while a scan runs; stopScan and disconnect check it so they do not stop a scan
     * that never started.
     */
    private boolean scanning = false;
    /**
     * The current connection; while it is non-null both scan callbacks ignore further results.
     */
    BluetoothGatt gatt = null;

    BluetoothGattCharacteristic txCharacteristic = null;
    BluetoothGattCharacteristic rxCharacteristic = null;
    BluetoothGattCharacteristic modeCharacteristic = null;

    /**
     * Set false when message 100 opens a connection and true by closeGatt and init; close, start
     * and disconnect only act on an open GATT.
     */
    private boolean gattClosed = true;
    /**
     * Latches on the first accepted scan result so later results in the same scan are ignored;
     * sendAck clears it before each scan or direct connect.
     */
    private boolean deviceFound = false;

    /**
     * While true, scan callbacks accept only bonded devices, and when clientId and clientSecret
     * are both set, only one whose name and address equal them; bondedTimer turns it off after 20
     * seconds.
     */
    private boolean bondedScan = false;
    private CountDownTimer bondedTimer = null;

    private Context context = null;
    private Activity activity = null;
    /**
     * Format for reading the mode characteristic back as one unsigned byte at offset 0.
     */
    private final int defaultMode = BluetoothGattCharacteristic.FORMAT_UINT8;
    /**
     * Passed as the subtype of events 110, 300 and 302.
     */
    private final int defaultStatus = BluetoothGatt.GATT_SUCCESS;

    MessageController messageController = null;
    /**
     * Once true, handleEvent and handleResponse return at once; set by onReady, event 40 and a
     * completed disconnect, cleared by init and sendAck.
     */
    private boolean eventStop = false;

    /**
     * Gate for chunked sending: cleared as each chunk is written to TX, set when that write or the
     * notification descriptor write succeeds.
     */
    private boolean writeReady = false;

    /**
     * Set by onReady; the next full response then triggers disconnect(0) instead of being
     * delivered.
     */
    private boolean readPending = false;
    /**
     * True while connecting directly to a bonded device chosen in sendAck; a drop in that state
     * runs the terminate path and a fresh scan.
     */
    private boolean pairing = false;

    /**
     * Counts reconnects after service discovery goes silent; reset only by init, so at most two
     * retries happen per init.
     */
    private int retryCount = 0;
    /**
     * Marks a disconnect caused by the service timeout, so onConnectionStateChange reconnects
     * through event 302 instead of reporting a lost dongle.
     */
    private boolean serviceMuteReconnect = false;

    /**
     * Count from the last parsed response, -1 until one arrives; getEmptyValue turns it into a
     * percentage.
     */
    private int progress = -1;

    public BleConnector() {
        super();

        instance = this;
    }

    /**
     * Only this constructor installs eventListener, through which DongleProtocol routes send,
     * ready and close requests here; the no-argument form sets only the static instance.
     */
    public BleConnector(DongleConnection.DongleCallback callback) {
        super();

        instance = this;

        setCallback(callback);
        setListener(eventListener);
    }

    public static BleConnector getInstance() {
        return instance;
    }

    /**
     * Created in init on the main looper; the post helpers below need init to have run first, or
     * they fail on a null handler.
     */
    Handler handler = null;

    /**
     * Message 110 closes the GATT and raises event 120, which calls onDisconnectDongle.
     */
    private void postDisconnect() {
        Message msg = new Message();
        msg.what = 110;
        handler.sendMessage(msg);
    }

    /**
     * Message 130 runs enableNotification after findCharacteristics has set all three
     * characteristics.
     */
    private void postServiceDiscovery() {
        Message msg = new Message();
        msg.what = 130;
        handler.sendMessage(msg);
    }

    /**
     * Message 140 closes the GATT and re-runs init with null arguments and bonded true, so the
     * stored context and activity are kept and the bonded list is skipped in favour of a scan.
     */
    private void postTerminate() {
        Message msg = new Message();
        msg.what = 140;
        handler.sendMessage(msg);
    }

    /**
     * Turns on RX notifications: enables them locally, finds or creates the client configuration
     * descriptor, sets the enable value and writes it. Success continues in onDescriptorWrite; any
     * failed step posts event 130, which calls onConnectFailed.
     */
    @SuppressLint("NewApi")
    private void enableNotification() {
        boolean ackSet = true;

        if (gatt == null) {
            return;
        }

        if (true == gatt.setCharacteristicNotification(rxCharacteristic, true)) {
            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            // If the characteristic has no configuration descriptor, one is added locally so there
            // is something to write; if adding fails, descriptor becomes null and the failure
            // branch runs.
            if (descriptor == null) {
                descriptor = new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED);
                if (false == rxCharacteristic.addDescriptor(descriptor)) {
                    descriptor = null;
                }
            }

            if (descriptor != null
                    && (true == descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && true == gatt.writeDescriptor(descriptor))) {
                ackSet = true;
            } else {
                ackSet = false;
            }
        } else {
            ackSet = false;
        }

        if (ackSet == false) {
            getInstance().postEvent(130, 0, null);
        }
    }

    private void cancelServiceTimer() {
        if (serviceTimer != null) {
            serviceTimer.cancel();
            serviceTimer = null;
        }
    }

    /**
     * Hands the device to message 100, which closes any earlier GATT before calling connectGatt
     * with auto-connect off; below API 18 nothing is posted.
     */
    @SuppressLint("NewApi")
    private void connectDevice(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Message msg = new Message();
            msg.what = 100;
            msg.obj = device;
            handler.sendMessage(msg);
        }
    }

    /**
     * Message 120 cancels the service watchdog and looks up the characteristics on the gatt passed
     * here.
     */
    private void postConnected(BluetoothGatt gatt) {
        Message msg = new Message();
        msg.what = 120;
        msg.obj = gatt;
        handler.sendMessage(msg);
    }

    /**
     * Resets link state, then starts a connection attempt through sendAck. Null context or
     * activity keeps the stored ones, which the terminate path relies on, but the first call needs
     * a non-null activity for the BLE feature check. Without an adapter, below API 18 or without
     * BLE it returns before any handler or controller is created.
     */
    private void init(Context context, Activity activity, boolean bonded) {
        scanning = false;
        gattClosed = true;
        eventStop = false;
        writeReady = false;
        readPending = false;
        retryCount = 0;

        if (null != context) {
            this.context = context;
        }

        if (null != activity) {
            this.activity = activity;
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter == null) {
            return;
        }

        // Clearing the adapter makes later sendAck calls return at once and disconnect set
        // eventStop without touching the link.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || !this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothAdapter = null;
            return;
        }

        // Created once and reused; GATT and scan callbacks pass work to it through the post
        // helpers, so connecting, closing and characteristic lookup run on the main looper.
        if (handler == null) {
            handler = new Handler(this.context.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (100 == msg.what) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        if (gatt != null) {
                            gatt.close();
                        }
                        // The new connection replaces gatt at once, so the scan callbacks stop
                        // accepting devices from here on.
                        gatt = device.connectGatt(BleConnector.this.context, false, gattCallback);
                        gattClosed = false;
                    } // 블루투스 CONNECT
                    else if (110 == msg.what) {
                        closeGatt(true);
                        getInstance().postEvent(120, 0, null);
                    } // 블루투스 연결 해제
                    else if (120 == msg.what) {
                        BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                        cancelServiceTimer();
                        findCharacteristics(gatt);
                    } // 서비스 검색 완료
                    else if (130 == msg.what) {
                        enableNotification();
                    } // ENABLE NOTIFICATION
                    else if (300 == msg.what) {
                        byte[] packet = (byte[]) msg.obj;
                        txCharacteristic.setValue(packet);
                        gatt.writeCharacteristic(txCharacteristic);
                        writeReady = false;
                    } // 패킷 전송
                    else if (140 == msg.what) {
                        closeGatt(true);
                        init(null, null, true);
                    } // 터미네이트
                    return true;
                }
            });
        }

        // Receives MessageController results on its worker thread: 11 writes a chunk to TX, 60
        // delivers a full response or ends the link, 50 answers with ackPacket, and 40 and 70 are
        // forwarded as events.
        Transformer ble = new Transformer() {
            @Override
            public int transform(int what, Object obj) {
                Logger.log(TAG, "BLEMessageController.OnResult : " + what);

                if (11 == what) {
                    // Chunks are dropped when there is no adapter or DongleProtocol reports no
                    // dongle connection.
                    if (null == bluetoothAdapter || false == isDongleConnected()) {
                        return 0;
                    }

                    byte[] packet = (byte[]) obj;

                    Logger.logBytes("BLEMessageController.OnResult : [SEND]", packet);

                    parseFrame(packet);
                } else if (60 == what) {
                    Logger.log(TAG, "BLEMessageController.OnResult : [RECV_RESULT]");

                    if (null != bluetoothAdapter && true == isDongleConnected()) {
                        Logger.log(TAG, "BLEMessageController.OnResult : [SEND ACK 2 !]");
                    }

                    // After onReady, the first full response closes the link rather than reaching
                    // handleResponse; readPending is cleared so this happens once.
                    if (true == readPending) {
                        readPending = false;
                        disconnect(0);
                    } else {
                        getInstance().postResponse((EmvResponse) obj);
                    }
                } else if (50 == what) {
                    Logger.log(TAG, "BLEMessageController.OnResult : [SEND ACK 1 !]");

                    // The ack is queued like any other data, so it goes out in chunks behind
                    // whatever is already waiting.
                    if (null != bluetoothAdapter && true == isDongleConnected()) {
                        messageController.sendData(ackPacket, ackPacket.length);
                    }
                } else if (20 == what) {
                    Logger.log(TAG, "BLEMessageController.OnResult : [RECV]");
                } else if (40 == what) {
                    getInstance().postEvent(40, 0, null);
                } else if (70 == what) {
                    getInstance().postEvent(70, 0, null);
                }

                return 0;
            }
        };

        // A controller whose thread has ended (code 40 quits its looper through postEvent) is
        // replaced, so each init works with a live worker thread.
        if (null == messageController || false == messageController.handlerThread.isAlive()) {
            messageController = new MessageController(ble);
        }

        // sendAck starts the scan or connection while the controller is still stopped; quit then
        // posts message 0, which clears stopped so parsePacket, sendData and requestNextSend stop
        // dropping input.
        sendAck(bonded);

        messageController.quit();
    }

    /**
     * Requires the service and all three characteristics; the loop stops at the first missing one
     * and posts event 130, leaving the fields from any earlier connection unchanged. With all
     * three found the fields are replaced together and notification enabling is queued.
     */
    private void findCharacteristics(BluetoothGatt gatt) {
        BluetoothGattCharacteristic[] characteristics = {null, null, null};
        UUID[] uuids = {TX_UUID, RX_UUID, MODE_UUID};

        BluetoothGattService service = gatt.getService(SERVICE_UUID);

        if (service == null) {
            getInstance().postEvent(130, 0, null);
            return;
        }

        boolean found = true;

        for (int index = 0; index < 3; index++) {
            characteristics[index] = service.getCharacteristic(uuids[index]);

            if (characteristics[index] == null) {
                found = false;
                break;
            }
        }

        if (true == found) {
            txCharacteristic = characteristics[0];
            rxCharacteristic = characteristics[1];
            modeCharacteristic = characteristics[2];

            postServiceDiscovery();
        } else {
            getInstance().postEvent(130, 0, null);
        }
    }

    /**
     * Writes one chunk to TX and clears writeReady until onCharacteristicWrite reports the result;
     * returns whether the write was started, and false when gatt is null. txCharacteristic must
     * already have been set by findCharacteristics.
     */
    @SuppressLint("NewApi")
    private boolean parseFrame(byte[] packet) {
        boolean success = false;

        if (null == gatt) {
            Logger.logBytes(TAG + " $$$$ GATT IS NULL $$$$$", packet);
        } else {
            txCharacteristic.setValue(packet);
            writeReady = false;
            success = gatt.writeCharacteristic(txCharacteristic);
        }

        return success;
    }

    /**
     * A CountDownTimer whose interval equals its length acts as a one-shot delay: after tick
     * milliseconds it clears readPending and calls disconnect(0).
     */
    private void startConnectTimer(long tick) {
        if (connectTimer != null) {
            connectTimer.cancel();
        }

        connectTimer = new CountDownTimer(tick, tick) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                try {
                    if (getInstance() != null) {
                        readPending = false;
                        disconnect(0);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        };
        connectTimer.start();
    }

    /**
     * Closes and drops the connection without waiting for a disconnect callback; gattClosed
     * becomes true even when gatt was already null.
     */
    private boolean closeGatt(boolean forced) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        gattClosed = true;

        return true;
    }

    /**
     * Arms the discovery watchdog: unless message 120 cancels it within tick milliseconds, event
     * 301 is raised. Without an instance no new timer is made, though the old one is still
     * cancelled.
     */
    private void startServiceTimer(long tick) {
        if (serviceTimer != null) {
            serviceTimer.cancel();
        }

        if (getInstance() == null) {
            return;
        }

        serviceTimer = new CountDownTimer(tick, tick) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                getInstance().postEvent(301, 0, null);
            }
        };

        serviceTimer.start();
    }

    /**
     * Stack callbacks for the connection; each hands work to a handler or the MessageController
     * instead of acting on the stack directly.
     */
    @SuppressLint("NewApi")
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String deviceName = gatt.getDevice().getName();
            UUID uuid = characteristic.getUuid();

            Logger.log(TAG, "onCharacteristicChanged : " + deviceName + ", UUID : " + uuid.toString());

            byte[] rawData = characteristic.getValue();
            if (null != rawData) {
                Logger.logBytes(TAG + "[CHANGED DATA]", rawData);
            } else {
                Logger.log(TAG, "[CHANGED DATA] NULL");
            }

            // 이거 RX 처리용 !
            if (0 == uuid.compareTo(RX_UUID)) {
                // Only RX notifications feed the parser, and parsePacket drops them while the
                // controller is stopped.
                messageController.parsePacket(rawData);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String deviceName = gatt.getDevice().getName();
            UUID uuid = characteristic.getUuid();

            Logger.log(TAG, "onCharacteristicRead : " + deviceName + ", UUID : " + uuid.toString());

            byte[] rawData = characteristic.getValue();

            if (null != rawData) {
                Logger.logBytes(TAG + "[RECV DATA]", rawData);
            } else {
                Logger.log(TAG, "[RECV DATA] NULL");
            }

            // MODE !
            if (0 == uuid.compareTo(MODE_UUID)) {
                // NOTHING TO DO
            } // RX !!
            else if (0 == uuid.compareTo(RX_UUID)) {
                // A failed RX read becomes event 140 with subtype 208, which handleEvent forwards
                // as onData(208).
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    messageController.parsePacket(rawData);
                } else {
                    getInstance().postEvent(140, 208, null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String deviceName = gatt.getDevice().getName();
            UUID uuid = characteristic.getUuid();

            Logger.log(TAG, "onCharacteristicWrite : " + deviceName + ", UUID : " + uuid.toString());

            final byte[] rawData = characteristic.getValue();

            if (null != rawData) {
                Logger.logBytes(TAG + "[WRITE DATA]", rawData);
            } else {
                Logger.log(TAG, "[WRITE DATA] NULL");
            }

            // MODE !!!
            if (0 == uuid.compareTo(MODE_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The mode value is read back as one unsigned byte from offset 0 and only
                    // logged.
                    final int dongleMode = characteristic.getIntValue(defaultMode, 0);

                    Logger.log(TAG, "MODE_UUID !! [SUCCESS] : " + dongleMode);
                } else {
                    Logger.log(TAG, "MODE_UUID !! [FAIL]");

                    getInstance().postEvent(140, 209, null);
                }
            } else if (0 == uuid.compareTo(TX_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.log(TAG, "TX_UUID !! [SUCCESS]");

                    // A successful chunk write reopens the gate and asks the controller for the
                    // next queued chunk, so chunks go out one per completed write.
                    writeReady = true;

                    messageController.requestNextSend();
                } else {
                    Logger.log(TAG, "TX_UUID !! [FAIL]");

                    // A failed TX or mode write becomes event 140 with subtype 209, forwarded as
                    // onData(209).
                    getInstance().postEvent(140, 209, null);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStatus) {
            BluetoothDevice device = gatt.getDevice();
            String deviceName = device.getName();

            Logger.log(TAG, "onConnectionStateChange !! newStatus = " + newStatus + ", status = " + status + ", Name = " + deviceName);

            // Devices whose names do not match the prefix pattern are ignored entirely, including
            // their disconnects.
            if (deviceName.matches("SMT.*") == false) {
                return;
            }

            if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                Logger.log(TAG, "BOUND VALUE : " + device.getBondState());

                // An unbonded connection is not used: event 160 with subtype 300 reaches
                // onData(300) and discovery is not started.
                if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
                    getInstance().postEvent(160, 300, null);
                    return;
                }

                Logger.log(TAG, "Connected to GATT server.");
                Logger.log(TAG, "Attempting to start service discovery");

                // Discovery starts from event 300 in handleEvent, which also arms the three-second
                // watchdog.
                if (BleConnector.this.gatt != null) {
                    getInstance().postEvent(300, defaultStatus, gatt);
                }
            } else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.log(TAG, "Disconnected from GATT server.");
                Logger.log(TAG, "mBluetoothGatt = " + BleConnector.this.gatt + ", gatt = " + gatt + ", mIsParingConnect = " + pairing + "mIsServiceMuteReconnect = " + serviceMuteReconnect);

                // Only the current connection's disconnect is acted on; callbacks from a replaced
                // GATT are ignored.
                if (null != BleConnector.this.gatt && true == BleConnector.this.gatt.equals(gatt)) {
                    // Three outcomes: a dropped direct bonded connection restarts through
                    // terminate and a scan, a service-timeout disconnect reconnects through event
                    // 302, and any other disconnect reports the dongle as gone.
                    if (true == pairing) {
                        pairing = false;
                        postTerminate();
                    } else {
                        if (false == serviceMuteReconnect) {
                            postDisconnect();
                        } else {
                            getInstance().postEvent(302, defaultStatus, gatt);
                        }

                        serviceMuteReconnect = false;
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String deviceName = gatt.getDevice().getName();
            UUID uuidDesc = descriptor.getUuid();

            Logger.log(TAG, "onDescriptorWrite : " + deviceName + ", UUID (DESC) : " + uuidDesc.toString() + ", status : " + status + ", isDongleConnect : " + isDongleConnected());

            final byte[] rawData = descriptor.getValue();

            if (null != rawData) {
                Logger.logBytes(TAG + "[DECRIPT WRITE DATA]", rawData);
            } else {
                Logger.log(TAG, "[DECRIPT WRITE DATA] NULL");
            }

            // Both halves require GATT_SUCCESS, so only the status decides; success enables
            // sending and raises event 110, which calls onConnectDongleForce.
            if ((false == isDongleConnected() && status == BluetoothGatt.GATT_SUCCESS)
                    || (true == isDongleConnected() && status == BluetoothGatt.GATT_SUCCESS)) {
                writeReady = true;
                getInstance().postEvent(110, defaultStatus, null);
            } else {
                Logger.log(TAG, "[DECRIPT WRITE DATA] DATA SEND FAIL");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String devName = gatt.getDevice().getName();

            Logger.log(TAG, "onServicesDiscovered !! status = " + status + ", name = " + devName);

            if (devName.matches("SMT.*") == false) {
                return;
            }

            // Success continues on the main looper through message 120; failure reports
            // onConnectFailed through event 130.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                postConnected(gatt);
            } else {
                Logger.log(TAG, "onServicesDiscovered received: " + status);
                getInstance().postEvent(130, 0, null);
            }
        }
    };

    /**
     * Pre-Lollipop scan callback; startLeScan is given no filter, so every check happens here: LE
     * device type, a non-null name matching the prefix pattern, not the one excluded exact name,
     * and the bonded rules when bondedScan is set. The first device passing them is connected and
     * the scan stopped.
     */
    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                    if (null == device || true == deviceFound) {
                        String log = String.format("SCAN DEVICE : %d, DEVICE IS NULL", rssi);
                        Logger.log(TAG, log);
                        return;
                    }

                    String log = String.format("[%s] SCAN DEVICE : %d", TAG, rssi);
                    String deviceName = device.getName();
                    String address = device.getAddress();
                    int deviceType = device.getType();

                    Logger.log(TAG, "DEVICE NAME : " + deviceName + ", DEVICE ADDRESS : " + address + ", TYPE : " + deviceType);
                    Logger.logBytes(log, scanRecord);

                    // A live connection or a device already chosen ends processing, so at most one
                    // device is picked per scan.
                    if (null != gatt || true == deviceFound || null == deviceName) {
                        return;
                    }

                    // LE 장치만 연결한다.
                    if (BluetoothDevice.DEVICE_TYPE_LE != deviceType) {
                        return;
                    }

                    if (true == deviceName.equals("SMT-M230") || false == deviceName.matches("SMT.*")) {
                        return;
                    }

                    if (true == bondedScan) {
                        if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
                            return;
                        }

                        Logger.log(TAG, "CONNECT TO BOUNED DEVICE");

                        // 설정된 값이 있으면, PAIRING 등록한 설정값과 비교한다.
                        if (false == (null == clientId || null == clientSecret)) {
                            if (false == clientId.equals(deviceName)
                                    || false == clientSecret.equals(address)) {
                                return;
                            }
                        }
                    } else {
                        Logger.log(TAG, "CONNECT TO NEW DEVICE");
                    }

                    // deviceFound is set before connecting so results arriving before stopScan
                    // takes effect are dropped.
                    deviceFound = true;
                    connectDevice(device);
                    stopScan();
                }
            };

    /**
     * Lollipop and later scan callback with the same acceptance rules as leScanCallback; the scan
     * is already filtered by SERVICE_UUID, and match-lost reports are skipped.
     */
    @SuppressLint("NewApi")
    private final ScanCallback scanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = null;

                    if (ScanSettings.CALLBACK_TYPE_MATCH_LOST == callbackType) {
                        return;
                    }

                    device = result.getDevice();

                    if (null == device || true == deviceFound) {
                        String log = String.format("SCAN DEVICE : %d, DEVICE IS NULL", 0);
                        Logger.log(TAG, log);
                        return;
                    }

                    String deviceName = device.getName();
                    String address = device.getAddress();
                    int deviceType = device.getType();

                    Logger.log(TAG, "DEVICE NAME : " + deviceName + ", DEVICE ADDRESS : " + address + ", TYPE : " + deviceType);

                    if (null != gatt || true == deviceFound || null == deviceName) {
                        return;
                    }

                    // LE 장치만 연결한다.
                    if (BluetoothDevice.DEVICE_TYPE_LE != deviceType) {
                        return;
                    }

                    if (true == deviceName.equals("SMT-M230") || false == deviceName.matches("SMT.*")) {
                        return;
                    }

                    if (true == bondedScan) {
                        if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
                            return;
                        }

                        Logger.log(TAG, "CONNECT TO BOUNED DEVICE");

                        // 설정된 값이 있으면, PAIRING 등록한 설정값과 비교한다.
                        if (false == (null == clientId || null == clientSecret)) {
                            if (false == clientId.equals(deviceName) || false == clientSecret.equals(address)) {
                                return;
                            }
                        }
                    } else {
                        Logger.log(TAG, "CONNECT TO NEW DEVICE");
                    }

                    deviceFound = true;
                    connectDevice(device);
                    stopScan();
                }
            };

    private final DongleProtocol.DongleListener eventListener = new DongleProtocol.DongleListener() {
        @Override
        public void onReady() {
            // Stops event delivery and arms readPending, so the next complete response disconnects
            // instead of reaching handleResponse.
            eventStop = true;
            readPending = true;
        }

        @Override
        public void send(int length, byte[] data) {
            // The controller queues the data in 20-byte chunks; nothing is queued while the
            // controller is stopped.
            messageController.sendData(data, length);
        }

        @Override
        public void onTransactionNumber(long delay) {
            // A nonzero delay schedules the disconnect through connectTimer; zero disconnects now.
            BleConnector.this.disconnect(delay);
        }

        @Override
        public void onError() {
        }

        @Override
        public String getDeviceInfo() {
            return null;
        }

        @Override
        public boolean isDeviceAvailable() {
            return false;
        }

        @Override
        @TargetApi(18)
        public void close() {
            // Stops any scan and closes the GATT; only when a GATT existed on API 18+ is message
            // 40 posted, which clears the controller's queue and parsers and ends its thread
            // through code 40.
            stopScan();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && gatt != null) {
                if (false == gattClosed && gatt != null) {
                    Logger.log(TAG, "[B] CLOSE BLUETOOTH GATT !!");
                    closeGatt(true);
                    Logger.log(TAG, "[A] CLOSE BLUETOOTH GATT !!");
                }

                if (messageController != null) {
                    messageController.finish();
                }
            }
        }

        @Override
        public void start() {
            // Restarts service discovery on an existing connection; if it cannot start, the GATT
            // is closed and event 130 reports failure. Unlike event 300, this does not arm the
            // service watchdog.
            if (gatt != null) {
                if (false == gatt.discoverServices()) {
                    if (false == gattClosed && gatt != null) {
                        Logger.log(TAG, "[B] CLOSE BLUETOOTH GATT !!");
                        closeGatt(true);
                        Logger.log(TAG, "[A] CLOSE BLUETOOTH GATT !!");
                    }

                    getInstance().postEvent(130, 0, null);
                } else {
                    Logger.log(TAG, "Service discovery is TRUE");
                }
            }
        }
    };

    /**
     * Scans in balanced mode with a filter on SERVICE_UUID; results go to scanCallback.
     */
    @TargetApi(21)
    void startScanLollipop() {
        List<ScanFilter> scanFilmap = new ArrayList<ScanFilter>();

        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        scanFilmap.add(filter);

        ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilmap, setting, scanCallback);
    }

    @TargetApi(18)
    public void stopScan() {
        // Does nothing unless a scan is marked running; it cancels the bonded-window timer but
        // leaves bondedScan as it is.
        if (null != bluetoothAdapter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && true == scanning) {
            if (null != bondedTimer) {
                bondedTimer.cancel();
            }

            scanning = false;

            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                stopScanLollipop();
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    @TargetApi(21)
    void stopScanLollipop() {
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Worker-thread pipeline between GATT callbacks and the protocol code. One HandlerThread
     * serialises receive parsing (message 20), send queueing (10), next-chunk requests (11) and
     * stop or finish (30, 40); results go to the Transformer as codes 11, 40, 50, 60 and 70.
     * stopped starts true and is cleared only by message 0.
     */
    private class MessageController {

        final String TAG = MessageController.class.getSimpleName();

        /**
         * Chunks waiting for TX; queueData, pollSendQueue and clearQueue all lock this object
         * while touching it.
         */
        private Queue<byte[]> sendQueue = null;

        /**
         * recvParser gathers raw notification bytes into frames; sendBuilder turns a completed
         * frame into an EmvResponse.
         */
        RingFrameParser recvParser = null;
        PacketReader sendBuilder = null;

        Transformer callback = null;

        private boolean stopped = true;

        HandlerThread handlerThread = null;
        Handler handler = null;

        public MessageController(Transformer callback) {
            this.callback = callback;

            sendQueue = new LinkedList<byte[]>();

            recvParser = new RingFrameParser();
            sendBuilder = new PacketReader();

            handlerThread = new HandlerThread("BLEMessageHandlerThread");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    byte[] temp;
                    EmvResponse response;
                    Object obj = null;
                    int what = -1;

                    switch (msg.what) {
                        case 0:
                            stopped = false;
                            break;

                        case 20:
                            temp = (byte[]) msg.obj;

                            // Each notification is appended and parsed: result 2 is a full frame,
                            // result 1 makes the connector send ackPacket, 0 produces nothing, and
                            // any other value is reported as code 70.
                            recvParser.write(temp);
                            int result = recvParser.parse();

                            Logger.log(TAG, "mRecvPacketParser.parsePacket - result : " + result);

                            if (2 == result) {
                                sendBuilder.reset();
                                sendBuilder.write(recvParser.getData());

                                response = sendBuilder.parsePacket();

                                if (null != response) {
                                    // The response count becomes progress for getEmptyValue before
                                    // the response is passed on.
                                    progress = response.getCount();
                                    callback.transform(60, response);
                                }
                            } else if (1 == result) {
                                callback.transform(50, null);
                            } else if (0 != result) {
                                callback.transform(70, null);
                            }

                            break;

                        case 10:
                            temp = (byte[]) msg.obj;

                            // Data is always queued, but a chunk is written now only if the
                            // previous write has completed; otherwise the TX write callback pulls
                            // it later through message 11.
                            queueData(temp);

                            if (false == writeReady) {
                                break;
                            }

                            obj = pollSendQueue();

                            if (null == obj) {
                                break;
                            }

                            what = 11;
                            callback.transform(what, obj);

                            obj = null;

                            break;

                        case 11:
                            // Polls without checking writeReady; an empty queue leaves obj null
                            // and nothing is sent.
                            obj = pollSendQueue();
                            what = 11;

                            break;

                        case 30:
                            // Stops intake and drops queued chunks and parser state; message 40
                            // does the same and also reports code 40, which ends this thread.
                            stopped = true;

                            clearQueue();

                            if (null != recvParser) {
                                recvParser.clear();
                            }

                            if (null != sendBuilder) {
                                sendBuilder.clear();
                            }

                            break;

                        case 40:
                            stopped = true;
                            clearQueue();

                            if (null != recvParser) {
                                recvParser.clear();
                            }

                            if (null != sendBuilder) {
                                sendBuilder.clear();
                            }

                            callback.transform(40, null);
                            break;
                    }

                    // Shared exit for message 11: a polled chunk goes to the Transformer as code
                    // 11.
                    if (null != obj) {
                        callback.transform(what, obj);
                    }
                }
            };
        }

        /**
         * Splits data into chunks of at most 20 bytes, queued in order. Example: 45 bytes become
         * chunks at offsets 0, 20 and 40 with sizes 20, 20 and 5. Zero-length data still queues
         * one empty chunk because of the do-while.
         */
        private void queueData(byte[] data) {
            int totalLength = 0;
            int mtuSize = 20;
            int sendSize = 0;
            int remain = 0;

            synchronized (this) {

                totalLength = data.length;
                remain = totalLength;

                do {
                    sendSize = remain;

                    if (sendSize > mtuSize) {
                        sendSize = mtuSize;
                    }

                    byte[] send = new byte[sendSize];

                    System.arraycopy(data, (totalLength - remain), send, 0, sendSize);

                    Logger.logBytes("ADD SEND QUEUE [" + (totalLength - remain) + "]", send, 0, send.length);

                    sendQueue.offer(send);

                    remain -= sendSize;
                }
                while (remain > 0);
            }
        }

        private synchronized byte[] pollSendQueue() {
            if (null == sendQueue) {
                return null;
            }

            return sendQueue.poll();
        }

        private synchronized void clearQueue() {
            if (null == sendQueue) {
                return;
            }

            sendQueue.clear();
        }

        /**
         * Posts message 0, which clears stopped so the controller begins accepting data; init
         * calls it last.
         */
        public void quit() {
            handler.sendEmptyMessage(0);
        }

        /**
         * Returns false and drops the packet while stopped; otherwise the bytes are parsed later
         * on the worker thread.
         */
        public boolean parsePacket(byte[] packet) {
            boolean success = false;

            if (false == stopped) {
                Message msg = new Message();
                msg.what = 20;
                msg.obj = packet;
                success = handler.sendMessage(msg);
            }

            return success;
        }

        /**
         * When length is smaller than the array, only its first length bytes are copied and sent;
         * length must not exceed packet.length, since arraycopy would throw. Returns false while
         * stopped.
         */
        public boolean sendData(byte[] packet, int length) {
            boolean success = false;

            if (false == stopped) {
                Message msg = new Message();

                byte[] buffer = packet;

                if (buffer.length != length) {
                    byte[] temp = new byte[length];
                    System.arraycopy(packet, 0, temp, 0, length);
                    buffer = temp;
                }

                msg.what = 10;
                msg.obj = buffer;
                success = handler.sendMessage(msg);
            }

            return success;
        }

        /**
         * Posts message 40, which leads to code 40 and the end of the worker thread.
         */
        public void finish() {
            handler.sendEmptyMessage(40);
        }

        /**
         * Called after each successful TX write; while stopped it posts nothing.
         */
        public boolean requestNextSend() {
            Logger.log(TAG, "CALL : getNextSendMessage() !!");

            if (true == stopped) {
                Logger.log(TAG, "CALL[STOP] : getNextSendMessage() !!");
                return false;
            }

            return handler.sendEmptyMessage(11);
        }
    }

    /**
     * Wraps an event as message 100 for eventHandler, which calls handleEvent. For type 40 it
     * first quits the calling thread's looper; code 40 is raised from the controller's worker, so
     * this ends that HandlerThread and the next init builds a new controller.
     */
    public void postEvent(int type, int subType, Object obj) {
        Message msg;

        msg = new Message();
        msg.what = 100;
        msg.arg1 = type;
        msg.arg2 = subType;
        msg.obj = obj;

        if (40 == type) {
            Looper looper = Looper.myLooper();

            if (null != looper) {
                looper.quit();
            }
        }

        eventHandler.sendMessage(msg);
    }

    /**
     * Static handler made without an explicit looper, so it binds to the looper of the thread that
     * initialises the class. Message 100 goes to handleEvent and any other message, such as 200
     * from postResponse, to handleResponse; exceptions are logged and swallowed.
     */
    private static Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getInstance() == null) {
                return;
            }

            try {
                if (100 == msg.what) {
                    BleConnector.getInstance().handleEvent(msg.arg1, msg.arg2, msg.obj);
                } else {
                    BleConnector.getInstance().handleResponse((EmvResponse) msg.obj);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    public void init(Context context, Activity activity) {
        init(context, activity, false);
    }

    /**
     * Queues ackPacket to the dongle, then posts the response as message 200 for handleResponse.
     */
    public void postResponse(EmvResponse response) {
        Message msg = new Message();
        msg.what = 200;
        msg.obj = response;

        messageController.sendData(ackPacket, ackPacket.length);
        eventHandler.sendMessage(msg);
    }

    /**
     * Event 16 maps selected results to callback codes, and result 2 is ignored. Event 33 passes
     * its payload to sendRaw. Everything else reports 210.
     */
    private void handleResponse(EmvResponse response) {
        byte event = response.getResult();

        Logger.log(TAG, "eventProc : BleconnectResultForM221 - event : " + (int) event + ", mEventStop = " + eventStop);

        // While eventStop is set, responses are dropped without any callback.
        if (true == eventStop) {
            return;
        }

        if (event == 16) {
            byte result = response.getMode();

            Logger.log(TAG, "eventProc : BleconnectResultForM221 - result : " + (int) result);

            // Example: event 16 with mode 12 gives onData(200); mode 5 is unlisted, leaves the
            // switch and gives onData(210).
            switch (result) {
                case 2:
                    return;

                case 7:
                    getInstance().getCallback().onData(205, (Object) null);
                    return;

                case 8:
                    getInstance().getCallback().onData(206, (Object) null);
                    return;

                case 12:
                    getInstance().getCallback().onData(200, (Object) null);
                    return;

                case 13:
                    getInstance().getCallback().onData(201, (Object) null);
                    return;

                case 16:
                    getInstance().getCallback().onData(207, (Object) null);
                    return;

                default:
                    break;
            }
        } else if (event == 33) {
            getInstance().sendRaw(response.getPayload());
            return;
        }

        getInstance().getCallback().onData(210, (Object) null);
    }

    /**
     * Dispatches events from postEvent on eventHandler's thread and ignores all of them once
     * eventStop is set. Types 110, 120 and 130 map to the connect, disconnect and failure hooks,
     * 140 and 160 pass subType straight to onData, and 300 to 302 drive discovery, watchdog
     * retries and reconnects.
     */
    public void handleEvent(int type, int subType, Object obj) {
        Logger.log(TAG, "eventProc : type, subtype, obj - type : " + type + ", subtype - " + subType + ", mEventStop = " + eventStop);

        if (true == eventStop) {
            return;
        }

        switch (type) {
            case 40:
                // Code 40 follows finish and blocks every later event until init or sendAck clears
                // the flag.
                eventStop = true;
                break;

            case 70:
                getInstance().getCallback().onData(208, obj);
                break;

            case 100:
                getInstance().getCallback().onData(209, obj);
                break;

            case 110:
                getInstance().onConnectDongleForce();
                break;

            case 120:
                getInstance().onDisconnectDongle();
                break;

            case 130:
                getInstance().onConnectFailed();
                break;

            case 140:
            // Subtypes arriving here are 208 and 209 from failed reads and writes and 300 from
            // unbonded connections.
            case 160:
                getInstance().getCallback().onData(subType, obj);
                break;

            case 300: {
                BluetoothGatt discoverGatt = (BluetoothGatt) obj;

                // A null gatt skips discovery but still takes the else branch and arms the
                // watchdog.
                if (null != discoverGatt && false == discoverGatt.discoverServices()) {
                    if (false == gattClosed && gatt != null) {
                        closeGatt(true);
                    }

                    getInstance().postEvent(130, 0, null);
                } else {
                    Logger.log(TAG, "Service discovery is TRUE");
                    startServiceTimer(3000);
                }
                break;
            }

            case 301:
                // 서비스 응답이 없으면 최대 두 번까지 재연결한다.
                if (2 > retryCount) {
                    cancelServiceTimer();
                    serviceMuteReconnect = true;
                    disconnect(3000);
                    retryCount++;
                } else {
                    serviceMuteReconnect = false;
                    getInstance().postEvent(130, 0, null);
                }
                break;

            case 302: {
                BluetoothGatt reconnectGatt = (BluetoothGatt) obj;

                serviceMuteReconnect = false;

                if (null != reconnectGatt) {
                    connectDevice(reconnectGatt.getDevice());
                } else {
                    getInstance().postEvent(130, 0, null);
                }
                break;
            }
        }
    }

    /**
     * A nonzero delay only schedules disconnect(0). With delay 0 it stops any scan, then either
     * starts a GATT disconnect and returns, leaving the rest to onConnectionStateChange, or, with
     * no open GATT, reports onDisconnectDongle and sets eventStop. Clearing pairing first keeps a
     * drop it causes from being taken as a failed bonded connect.
     */
    @TargetApi(18)
    public void disconnect(long delay) {
        pairing = false;

        if (0 != delay) {
            startConnectTimer(delay);
            return;
        }

        if (null == bluetoothAdapter || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            eventStop = true;
            return;
        }

        if (true == scanning) {
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                stopScanLollipop();
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }

            scanning = false;
        }

        if (false == gattClosed && null != gatt) {
            Logger.log(TAG, "[B] DISCONNECT BLUETOOTH GATT !!");
            gatt.disconnect();
            Logger.log(TAG, "[A] DISCONNECT BLUETOOTH GATT !!");
            return;
        } else {
            getInstance().onDisconnectDongle();
        }

        eventStop = true;
    }

    /**
     * Chooses how to reach a dongle. Unless bonded is true it walks the bonded devices, counting
     * pure-LE ones whose name matches the prefix pattern (minus one excluded name) and picking one
     * whose name equals clientId; the last such match wins. A pick is connected directly with
     * pairing set; otherwise a scan starts.
     */
    @TargetApi(18)
    public void sendAck(boolean bonded) {
        if (null == bluetoothAdapter || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        Set<BluetoothDevice> list = null;
        BluetoothDevice mostCloseDevice = null;

        int deviceType = -1;
        String devName = null;
        String address = null;
        int count = 0;

        if (false == bonded) {
            list = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : list) {
                devName = device.getName();
                address = device.getAddress();
                deviceType = device.getType();

                // classic 은 제외 한다.
                if (BluetoothDevice.DEVICE_TYPE_CLASSIC != deviceType) {
                    if (null != devName
                            && true == devName.matches("SMT.*")
                            && true != devName.equals("SMT-M230")
                            && null != address) {
                        if (BluetoothDevice.DEVICE_TYPE_LE == deviceType) {
                            if (null != clientId
                                    && true == devName.equals(clientId)) {
                                mostCloseDevice = device;
                            }

                            count++;
                        }
                    }
                }
            }
        }

        if (mostCloseDevice == null) {
            // bondedScan is turned on only here; with count zero it keeps whatever value it had
            // before.
            if (0 < count) {
                bondedScan = true;

                // The timer is built once and restarted on every such call, so each one opens a
                // full 20-second bonded-only window.
                if (bondedTimer == null) {
                    bondedTimer = new CountDownTimer(20000, 20000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            Logger.log(TAG, "TIMEOUT BOUNDED DEVICE !!");
                            bondedScan = false;
                        }
                    };
                } else {
                    bondedTimer.cancel();
                }

                bondedTimer.start();
            }

            pairing = false;
            scanning = true;
            deviceFound = false;
            eventStop = false;

            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                startScanLollipop();
            } else {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            // pairing marks this direct attempt so that a drop before disconnect is called
            // restarts through terminate and a scan.
            pairing = true;
            scanning = false;
            deviceFound = false;
            eventStop = false;

            connectDevice(mostCloseDevice);
        }
    }

    /**
     * Maps progress to a label: -1 gives an empty string, 410 and above "100%", 350 and below a
     * fixed low label, and values between use (progress - 350) * 1.67. Example: 380 gives 30 *
     * 1.67, about 50.1, shown as "50.1%".
     */
    @Override
    public String getEmptyValue() {
        if (-1 == progress) {
            return "";
        } else if (410 <= progress) {
            return "100%";
        } else if (350 >= progress) {
            return "10% 이하";
        } else {
            return ((float) ((progress - 350) * 1.67)) + "%";
        }
    }
}
