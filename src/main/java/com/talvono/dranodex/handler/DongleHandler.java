/*
 * Drives a card reader attached through the headset jack. Commands are encoded by native code and
 * played as PCM through an AudioTrack on an audio thread, while a watch thread records the
 * microphone with AudioRecord, passes the samples to native jniScanData and turns decoded events
 * into SwipeEventListener callbacks. Callers queue a packet through the send methods and
 * sendCommand; playCommand writes it, and cmd_process then arms a CountDownTimer that retries,
 * acks or reports failure. Probing steps through pulse tables under autoTimer or connectTimer
 * until a detect response arrives, and the answering table is saved in the "FP SDK" preferences
 * for later runs. All state is static and shared by every instance: the constructor must run
 * first, HookAction registers the headset receiver that starts and stops output, and Destroy
 * restores the volume.
 */
package com.talvono.dranodex.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;

/**
 * Every field, thread, timer and the callback below is static, so all instances share one reader
 * session. The instance methods only read or change that shared state.
 */
public class DongleHandler {
    /**
     * Status byte values of the reader's responses. DRANODEX_RESP_FAIL is an alias of
     * DRANODEX_RESP_ERROR (0xFF).
     */
    private final byte DRANODEX_RESP_OK                                  = (byte)0x00;
    private final byte DRANODEX_RESP_DATA                                = (byte)0x01;
    private final byte DRANODEX_RESP_REQ_ON_PIN                          = (byte)0x06;
    private final byte DRANODEX_RESP_REQ_OFF_PIN                         = (byte)0x07;
    private final byte DRANODEX_RESP_REQ_ICCARD                          = (byte)0x08;
    private final byte DRANODEX_RESP_FAIL_FALLBACK                       = (byte)0xCB;
    private final byte DRANODEX_RESP_REQ_FALLBACK                        = (byte)0xCF;
    private final byte DRANODEX_RESP_NO_APPL                             = (byte)0xE3;
    private final byte DRANODEX_RESP_INPUT_TIMEOUT                       = (byte)0xEA;
    private final byte DRANODEX_RESP_DEVICE_ERROR                        = (byte)0xEB;
    private final byte DRANODEX_RESP_EJECT_ICCARD                        = (byte)0xEC;
    private final byte DRANODEX_RESP_REQ_KEY                             = (byte)0xED;
    private final byte DRANODEX_RESP_FAIL_PIN                            = (byte)0xEE;
    private final byte DRANODEX_RESP_CARD_TIMEOUT                        = (byte)0xF2;
    private final byte DRANODEX_RESP_INVALID_CAPK                        = (byte)0xF4;
    private final byte DRANODEX_RESP_INVALID_INDEX                       = (byte)0xF6;
    private final byte DRANODEX_RESP_INVALID_PARA                        = (byte)0xF7;
    private final byte DRANODEX_RESP_INVALID_CMD                         = (byte)0xF9;
    private final byte DRANODEX_RESP_INVALID_INPUT                       = (byte)0xF8;
    private final byte DRANODEX_RESP_ERROR                               = (byte)0xFF;
    private final byte DRANODEX_RESP_FAIL                                = DRANODEX_RESP_ERROR;

    /**
     * Command and sub-command byte values. Several values repeat across groups:
     * SCMD_PROC_TRANSACTION_VOID and SCMD_SUB_PROC_DONGLE_VERIFY are both 0x32, and
     * SCMD_PROC_PKEY_UNIONPAY matches DRANODEX_RESP_NO_APPL (0xE3). A byte's meaning therefore
     * depends on where it sits in a packet.
     */
    private final byte SCMD_PROC_TRANSACTION_SALE                       = (byte)0x33;
    private final byte SCMD_PROC_TRANSACTION_VOID                       = (byte)0x32;
    private final byte SCMD_PROC_RESET                                  = (byte)0x31;
    private final byte SCMD_PROC_READ_PARAM                             = (byte)0xC4;
    private final byte SCMD_PROC_WRITE_PARAM                            = (byte)0xC5;
    private final byte SCMD_PROC_READ_PKEY                              = (byte)0xC6;
    private final byte SCMD_PROC_PKEY_VISA                              = (byte)0x51;
    private final byte SCMD_PROC_PKEY_MASTER                            = (byte)0xB1;
    private final byte SCMD_PROC_PKEY_UNIONPAY                          = (byte)0xE3;
    private final byte SCMD_PROC_PKEY_EMV                               = (byte)0xC7;
    private final byte SCMD_PROC_KEY_EXCHANGE                           = (byte)0x60;
    private final byte SCMD_PROC_KEY_VERIFY                             = (byte)0x61;
    private final byte SCMD_PROC_KEY_UPDATE                             = (byte)0x62;
    private final byte SCMD_PROC_SUBCMD                                 = (byte)0x80;
    private final byte SCMD_PROC_CVM_CALLBACK                           = (byte)0x81;
    private final byte SCMD_SUB_PROC_2NDGENAC                           = (byte)0x30;
    private final byte SCMD_SUB_PROC_DONGLE_VERIFY                      = (byte)0x32;
    private final byte SCMD_SUB_PROC_DONGLE_INFO                        = (byte)0x33;
    private final byte SCMD_SUB_PROC_KEY_STATUS                         = (byte)0x34;
    private final byte SCMD_SUB_PROC_CASH                               = (byte)0xEC;

    private final byte REQ_MSG_PROCESSING                               = 0x01;
    private final byte REQ_MSG_USE_ICCARD                               = 0x02;
    private final byte REQ_MSG_FALLBACK                                 = 0x03;
    private final byte REQ_MSG_INPUT_PIN                                = 0x04;
    private final byte REQ_MSG_SEL_AID                                  = 0x05;
    private final byte REQ_MSG_INSERT_CARD                              = 0x06;
    private final byte REQ_MSG_EJECT_CARD                               = 0x07;

    /**
     * Handles only the headset-plug broadcast. Because that broadcast is sticky, it also fires
     * once with the current state as soon as HookAction registers the receiver, so a reader that
     * is already plugged in starts the output thread immediately.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(LOG_TAG, "Action:" + action);
            if (action.equals("android.intent.action.HEADSET_PLUG")) {
                // Any nonzero plug state collapses to 1, so the rest of the class only ever sees 0
                // or 1 in headsetState.
                headsetState = intent.getIntExtra("state", 0);
                micState = intent.getIntExtra("microphone", 0);
                if (headsetState != 0) {
                    headsetState = 1;
                }
                Log.e(LOG_TAG, "Headset State:" + headsetState);
                Log.e(LOG_TAG, "Headset Mic:" + micState);
                // Pending ack and wait timeouts are cancelled on every plug change, so a timeout
                // armed on the old connection cannot later resend a packet or raise event 160.
                AckTimerCancel(1);
                waitTimer.cancel();
                // When plugged, the output thread starts. When unplugged, output stops, both probe
                // timers are cancelled and dongleMode returns to -1, the idle value that
                // probeDongle and findDongle require before they start a new probe.
                if (headsetState == 1) {
                    startPlayThread();
                } else {
                    stopPlayThread();
                    autoTimer.cancel();
                    connectTimer.cancel();
                    setDongleMode(-1);
                }
                // State has already been updated at this point; only the report is skipped when no
                // callback is attached.
                if (myCallback == null) {
                    return;
                }
                // The event code is headsetState + 1, so 1 means unplugged and 2 means plugged;
                // the microphone extra is passed as the result argument.
                SwipeEventHolder.setEvent(headsetState + 1);
                myCallback.OnSwipeEvent(headsetState + 1, micState, "");
            }
        }
    };

    /**
     * 49 is 0x31. cmd_process compares it with byte 9 of a sub-command packet to choose
     * CallbackTimer instead of the ack timer.
     */
    private static final byte SCMD_SUB_PROC_CALLBACK = 49;
    /**
     * Durations in milliseconds. Each timer below is built with the same value for its length and
     * its tick interval, so only onFinish does any work.
     */
    private static final int ACK_TIMEOUT = 3000;
    private static final int ACK_TIMER = 200;
    private static final int APDU_TIMEOUT = 2000;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int PROBE_TIMEOUT = 3000;
    private static final int VOLUME_TIMEOUT = 100;
    private static final int EVENT_TIMER = 1000;
    private static final int STATUS_TIMEOUT = 1000;
    private static final int BATT_ADC = 539028;
    private static final int CALLBACK_TIMEOUT = 6000;
    private static final byte DECODE_CHIP = 3;
    private static final int DEFAULT_ITERATIONS = 32;
    private static final int RECORDER_CHANNELS =AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING =AudioFormat.ENCODING_PCM_16BIT;
    /**
     * AckTimer resends while the count stays below this value. A new packet sent with count 0 is
     * resent when the count reaches 1, 2, 3 and 4; at 5, waitTimer starts instead. That makes five
     * sends and roughly 15 s of ack waits, plus 3 s more before failure is reported.
     */
    private static final int RETRY_ACK_CNT = 5;
    private static Thread swipeThread=null;
    private static byte decodeType = DECODE_CHIP;
    private static Thread audioThread=null;
    /**
     * Set by the constructor. LoadParameters, the preference helpers and getAudioFocus dereference
     * it, so no instance method works before construction.
     */
    private static Context gContext;
    private static boolean isWatching=false;
    private static boolean isMonitoring=false;
    /**
     * Kept at 0 or 1 by the receiver and by checkHeadsetState. WatchCardReader skips scanning
     * while it is 0, and every send method refuses to queue a packet unless a fresh check returns
     * 1.
     */
    private static int headsetState=0;
    /**
     * txWhere is the route chosen by the sender for the packet in flight: 1 retry, 2 callback, 3
     * old style, 4 payload, 5 sendData. cmd_process has no case for 2, so callback resends arm no
     * timer.
     */
    private static int txWhere,micState,bufferSize;
    private static int pollEarTime = 2000;
    private static int volumeCurrent, volumeMax, soundEffect = 0;

    /**
     * The single pending outgoing packet, written by sendCommand and consumed by playCommand on
     * the audio thread.
     */
    private static byte txcmd;
    private static byte [] cmdBuffer ;
    /**
     * Sixteen zero bytes used as the payload of command 90, which AckSender sends back as an
     * acknowledgement.
     */
    private static byte [] dummyData = new byte[16];

    /**
     * Written little-endian into bytes 24 to 27 of every detect packet. The default of 12 equals
     * SDK_MODE_DRANODEX.
     */
    private static int gSdkMode = 12;
    private static int logmask=0;
    /**
     * probeDongle sets 1, findDongle sets 3 for a full scan and 2 when it reuses the saved table.
     * The value 2 stops a detect response from overwriting the saved parameters.
     */
    private static int simpleProbe=1;
    /**
     * When 1, SetConfigure keeps the current mic rate and native noise level and caps confCount at
     * 10. A full scan that finds nothing then ends with event 178 instead of a failure.
     */
    private static int probeReport=0;
    /**
     * -1 means no probe is running. Otherwise it is the index of the pulse table being tried, and
     * SaveParameters stores it as the saved table.
     */
    private static int dongleMode=-1;
    private static short[] micBuffer=null;
    private static AudioRecord recorder = null;
    private static int MIC_SAMPLERATE=44100;

    /**
     * retry_cmd and retry_data hold the last packet routed by cmd_process. AckTimer and
     * CallbackTimer resend them, and waitTimer copies retry_cmd into failReason.
     */
    private static int AckTimeoutCnt = 0;
    private static byte retry_cmd;
    private static byte [] retry_data;
    private static int ApduTimeoutCnt = 0;

    /**
     * Holds 32 after a failed full scan, 37 after a failed quick connect, or the last command
     * after ack retries run out. No code here resets it to 0 after a success.
     */
    private static int failReason = 0;
    /**
     * Number of pulse tables to try. autoTimer and connectTimer stop once dongleMode reaches this
     * value.
     */
    private static int confCount=0;
    /**
     * Last packet count read from native GetCount. Starting at -1 makes the first decoded count
     * count as new, unless native code itself returns -1.
     */
    private static int swipeCount=-1;
    private static int swipeRetry=-1;

    /**
     * Values loaded from the "FP SDK" preferences. defaultMode 255 means no table is saved.
     */
    private static int defaultRate=0;
    private static int defaultLevel=0;
    private static int defaultDuration=0;
    private static int defaultMode=255;
    private static int loopRate=0;
    private static int loopLevel=0;
    private static int maxRate=0;
    private static int maxLevel=0;
    /**
     * True only while WatchCardReader's loop is running.
     */
    private static boolean threadActive=false;
    /**
     * The defaults are reset by InitDummyData and replaced from an 18-byte dongle-info payload in
     * WatchCardReader. getFirmwareVersion parses this string.
     */
    private static String strFwVersion = "FWV00.90";
    private static String strSerialNo = "EC00000000";
    public static final int SDK_MODE_DRANODEX = 12;
    /**
     * Becomes 1 once dongle info has been received, and is persisted. In the new library mode it
     * makes every command-96 packet wait for an ack.
     */
    private static int payloadAckRequest = 0;
    private static String LOG_TAG = "FP SDK";
    public static final int LIB_MODE_OLD = 0;
    public static final int LIB_MODE_NEW = 1;
    private static int LIB_MODE = LIB_MODE_NEW;

    /**
     * isReady is the hand-off flag between sendCommand and playCommand. Clearing isPlaying ends
     * playCommand's loop.
     */
    private static boolean isReady=false, isPlaying=false;
    static {
        // Runs when the class is initialized, before any native method can be called. The JVM
        // throws UnsatisfiedLinkError if the library cannot be loaded.
        System.loadLibrary("DongleHandler");
    }
    private static AudioManager mAudioManager;

    /**
     * Logs focus changes only. Losing focus neither pauses output nor stops recording.
     */
    private static AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(LOG_TAG,"AUDIOFOCUS_GAIN");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.e(LOG_TAG,"AUDIOFOCUS_LOSS");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.e(LOG_TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.e(LOG_TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.i(LOG_TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.i(LOG_TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;

            }
        }
    };

    public static native int GetBatteryLevel();

    /**
     * Returns 0 if output is already running. Otherwise it blocks the calling thread, polling
     * every 100 ms, until stopPlayThread has cleared the previous thread reference, then starts a
     * new output thread and returns 1.
     */
    public static int startPlayThread() {
        if (isPlaying == true) {
            return 0;		// already playing
        }

        while (audioThread != null) {		// waiting !!!
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // Set before the thread starts, so the loop in playCommand sees true on its first check.
        isPlaying = true;
        audioThread = new Thread(new Runnable() {
            public void run() {
                try {
                    playCommand();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "audio Thread");

        audioThread.start();

        return 1;
    }

    /**
     * Clearing isPlaying ends playCommand's loop. The join waits until the AudioTrack is stopped
     * and released. audioThread is cleared even when nothing was playing, which releases any
     * caller waiting in startPlayThread.
     */
    private static void stopPlayThread() {
        if (isPlaying == true) {
            isPlaying = false;
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.e(LOG_TAG,"audioThread Join !!!");
        audioThread = null;
    }

    /**
     * Raises the music stream to volumeMax, the value chosen by setupVolume or setVolume. Returns
     * true only when the volume was already at or above it. Exceptions, including the one thrown
     * after Destroy clears mAudioManager, are caught and give false.
     */
    private static boolean VolumeMax() {
        try {
            int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (cur >= volumeMax) {
                return true;
            }
            mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC,
                    volumeMax, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves the music stream up one step, stopping at the stream maximum rather than at volumeMax.
     */
    private void VolumeUP() {
        if (mAudioManager != null) {
            int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.e(LOG_TAG, "VOL UP = " + cur + ", MAX VOL = " + max);
            if (cur < max) {
                mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC,
                        cur + 1, 0 );
            }
        }
    }

    /**
     * Moves the music stream down one step, stopping at 0.
     */
    private void VolumeDOWN() {
        if (mAudioManager != null) {
            int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.e(LOG_TAG, "VOL DN = " + cur + ", MAX VOL = " + max);
            if (cur > 0) {
                mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC,
                        cur - 1, 0 );
            }
        }
    }

    /**
     * Cancels the same seven timers as StopWatching, without stopping either thread.
     */
    private static void CleanTimers() {
        autoTimer.cancel();
        waitTimer.cancel();
        connectTimer.cancel();
        AckTimer.cancel();
        AckSender.cancel();
        EventTimer.cancel();
        CallbackTimer.cancel();
    }
    /**
     * The argument is ignored and serves only to tag call sites; the same holds for
     * AckTimerCancel.
     */
    private static void AckTimerStart(int i) {
        AckTimer.start();
    }

    private static void AckTimerCancel(int i) {
        AckTimer.cancel();
    }

    public static native void SetDebugLevel(int level);

    public static native void CleanData();
    public static native int GetResult();
    public static native int GetCount();
    private static native int jniScanData(short[] buffer, int length);
    private static native void jniSetDummyCount(int cnt);
    private static native byte IsAckRequest();
    public static native byte[] GetDummyData();
    public static native byte[] GetData();
    public static native byte IsCardInserted();
    private static native void jniSetPreambleCount(int cnt);
    public static native int GetControlCode();
    private native void jniSetPacketType(int type);

    /**
     * Resets the firmware and serial strings and the ack flag in memory only; the stored
     * preferences keep their values.
     */
    private static void InitDummyData() {
        Log.e("FP SDK", "Initialize the dongle data ========>");
        strFwVersion = "FWV00.90";
        strSerialNo = "EC00000000";
        payloadAckRequest = 0;
    }

    /**
     * Runs on the audio thread right after a packet is written. Based on txWhere, it chooses which
     * timer guards the packet and records the packet as the one to resend, so any timeout counts
     * from the end of the write.
     */
    public static void cmd_process() {
        switch (txWhere) {
            // Retry route. The count resets only when the command changes, so repeated resends of
            // the same command accumulate toward RETRY_ACK_CNT.
            case 1:
                if (txcmd != retry_cmd) {
                    AckTimeoutCnt = 0;
                }
                retry_cmd = txcmd;
                retry_data = cmdBuffer;
                AckTimerStart(2);
                break;
            // Old-style route: the packet is recorded for resending, but no timer guards it.
            case 3:
                retry_cmd = txcmd;
                retry_data = cmdBuffer;
                AckTimeoutCnt = 0;
                break;
            // Payload route: always a fresh count and an ack timer.
            case 4:
                AckTimeoutCnt = 0;
                retry_cmd = txcmd;
                retry_data = cmdBuffer;
                AckTimerStart(1);
                break;
            // sendData route. The count and the retry packet are set again after the if block, so
            // they are updated for every command, including commands that arm no timer.
            case 5:
                AckTimeoutCnt = 0;
                retry_cmd = txcmd;
                // Only command 96 arms a timer here. Detect commands 32 and 37 rely on autoTimer
                // and connectTimer, and command 90 is not guarded at all.
                if (txcmd == 96) {
                    Log.e(LOG_TAG, "DRANODEX CMD:[" + ByteTextCodec.toHexString(cmdBuffer[6]) + "]:SUB:["
                            + ByteTextCodec.toHexString(cmdBuffer[9]) + "]:");
                    // With the ack flag set in the new library mode, every command-96 packet waits
                    // for an ack. Otherwise byte 6 decides. -128 is 0x80 as a signed byte, the
                    // SCMD_PROC_SUBCMD value, and then byte 9 picks either the 6 s callback timer
                    // or the ack timer. 50 (0x32) arms nothing, and any other value arms the ack
                    // timer.
                    if (LIB_MODE == LIB_MODE_NEW && payloadAckRequest == 1) {
                        AckTimerStart(1);
                    } else if (cmdBuffer[6] == -128) {
                        // sub command packet: byte 9 holds the sub command
                        if (cmdBuffer[9] == SCMD_SUB_PROC_CALLBACK) {
                            CallbackTimer.start();
                        } else {
                            AckTimerStart(2);
                        }
                    } else if (cmdBuffer[6] != 50) {
                        AckTimerStart(1);
                    }
                }
                AckTimeoutCnt = 0;
                retry_cmd = txcmd;
                retry_data = cmdBuffer;
                break;
            default:
                break;
        }

    }

    /**
     * Owns the AudioTrack for as long as isPlaying stays true. Each loop writes either the idle
     * buffer or one encoded packet, and the blocking stream write paces the loop.
     */
    private static void playCommand() throws InterruptedException {
        int minBufferSize=0;
        byte [] readBuffer = new byte[64*4];
        int index=0;

        byte [] sendData=null;
        // Despite its name, minBufferSize holds the output sample rate from DeviceParameterConfig
        // and is passed to the AudioTrack as its rate. buffSize is the platform minimum buffer for
        // that rate.
        minBufferSize = DeviceParameterConfig.getSamplingForOutput();
        int buffSize = AudioTrack.getMinBufferSize(minBufferSize,
                AudioFormat.CHANNEL_OUT_STEREO |AudioFormat.CHANNEL_OUT_FRONT_LEFT ,
                AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack at = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                minBufferSize,
                AudioFormat.CHANNEL_OUT_STEREO |AudioFormat.CHANNEL_OUT_FRONT_LEFT ,
                AudioFormat.ENCODING_PCM_16BIT,
                buffSize,
                AudioTrack.MODE_STREAM);
        // index takes the values 0, 4, ..., 60, and each pass writes at index*4, that is at
        // offsets 0, 16, ..., 240. So the first four bytes of each 16-byte block of the 256-byte
        // buffer get 0x80 0x00 0x80 0x00, and the remaining bytes stay 0.
        for(index=0;index<64;index += 4){
            readBuffer[index*4+0]  = (byte)0x80;
            readBuffer[index*4+1]  = (byte)0x00;
            readBuffer[index*4+2]  = (byte)0x80;
            readBuffer[index*4+3]  = (byte)0x00;
        }
        // Volume is forced both before and after play starts.
        VolumeMax();
        at.play();
        VolumeMax();
        while(isPlaying){
            // Hand-off with sendCommand: isReady is cleared, the packet is encoded and written,
            // and only then does cmd_process start the timers. A timeout therefore counts from
            // after the write.
            if (isReady == true) {
                isReady = false;
                // A packet with no payload is passed with length 0.
                if (cmdBuffer == null) {
                    sendData = jniGetSendData(txcmd, cmdBuffer,0);
                }
                else {
                    sendData = jniGetSendData(txcmd, cmdBuffer,cmdBuffer.length);
                }
                at.write(sendData,0, sendData.length);
                cmd_process();
            }
            else
            {
                // keep the line busy with the idle pattern
                at.write(readBuffer,0, readBuffer.length);
            }
        }
        // Reached only after stopPlayThread clears isPlaying. The track is always released before
        // the thread ends.
        at.stop();
        at.release();
    }

    /**
     * Builds a 32-byte detect packet from pulse table idx. Entries 0 to 5 go to bytes 0 to 23 as
     * four bytes each via toBytesR, gSdkMode goes to bytes 24 to 27 and entry 8 to bytes 28 to 31.
     * Entry 6 sets the duration, entry 9 (when nonzero) the noise level, and entry 7 (when
     * nonzero) the mic rate, before the packet goes out through sendData.
     */
    private static boolean sendDetectData(byte cmd,int idx) {
        boolean ret;
        int[] samplePulses;
        // Captures the rate before SetSampleRate changes it, so the comparison below can detect a
        // change.
        int SampleRate=MIC_SAMPLERATE;
        byte[] buffer = new byte[32];

        samplePulses = PulseTableSelector.GetTable(idx);
        for(int i=0;i<6;i++){
            System.arraycopy(ByteTextCodec.toBytesR(samplePulses[i]), 0, buffer, 4*i, 4);
        }

        System.arraycopy(ByteTextCodec.toBytesR(gSdkMode), 0, buffer, 24, 4);
        defaultDuration = samplePulses[6];
        if (samplePulses[9] != 0) {
            defaultLevel = samplePulses[9];
        }

        // Applies the table's level and duration to native code before the packet is sent.
        setForce(defaultLevel, defaultDuration,0);
        System.arraycopy(ByteTextCodec.toBytesR(samplePulses[8]), 0, buffer, 28, 4);

        int rate = samplePulses[7];
        // A rate of 0 in the table keeps the current microphone setup.
        if (rate != 0) {
            // SetSampleRate always returns true and only changes MIC_SAMPLERATE. The recorder is
            // rebuilt only when the rate actually differed, or it is started if it was not
            // running.
            if (SetSampleRate(rate) == true) {
                if(isWatching){
                    if( SampleRate == MIC_SAMPLERATE )
                    {
                        Log.e(LOG_TAG, "MIC::Same SampleRate => " + MIC_SAMPLERATE);
                    }
                    else
                    {
                        DongleHandler.StopWatching();
                        DongleHandler.StartWatching();
                    }
                }
                else
                    DongleHandler.StartWatching();
            }
        }
        ret = DongleHandler.sendData(cmd,buffer);
        return ret;
    }

    /**
     * Same byte layout as sendDetectData, but always built from the saved table defaultMode and
     * without touching force, rate or recorder. Callers build it only when defaultMode is not 255.
     */
    private static byte[] makeDetectData() {
        byte[] buffer = new byte[32];
        int[] samplePulses = PulseTableSelector.GetTable(defaultMode);
        for(int i=0;i<6;i++){
            System.arraycopy(ByteTextCodec.toBytesR(samplePulses[i]), 0, buffer, 4*i, 4);
        }
        System.arraycopy(ByteTextCodec.toBytesR(gSdkMode), 0, buffer, 24, 4);
        System.arraycopy(ByteTextCodec.toBytesR(samplePulses[8]), 0, buffer, 28, 4);

        return buffer;
    }

    /**
     * Guards a quick connect with the saved table. Each expiry advances dongleMode, then either
     * resends detect command 37 with defaultMode or gives up. findDongle sets confCount to 3, so
     * sends happen at modes 0, 1 and 2, and the third expiry, which reaches 3, reports failure
     * after about 9 s.
     */
    private static CountDownTimer connectTimer = new CountDownTimer( CONNECT_TIMEOUT,CONNECT_TIMEOUT) {
        public void onTick(long l) {

        }
        public void onFinish() {
            Log.e(LOG_TAG,"connectTimer Finished !!!");
            setDongleMode(dongleMode + 1);
            // Continues only while the reader is still plugged in and the attempt count has not
            // reached confCount. Event 176 is reported before each resend.
            if ((headsetState == 1) && (dongleMode != confCount) && (headsetState==1)) {
                SwipeEventHolder.setEvent(176);
                if (myCallback != null)
                    myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                sendDetectData((byte) 37, defaultMode);
                connectTimer.start();
            } else {
                // On failure: failReason 37, event 160, and dongleMode back to idle.
                cancel();
                setDongleMode(-1);
                failReason = 37;
                SwipeEventHolder.setEvent(160);
                if (myCallback != null)
                    myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
            }
        }
    };

    /**
     * Drives a full scan. Each expiry moves dongleMode to the next table index and sends detect
     * command 32 with that table. With confCount 4, tables 0 to 3 are tried, and the fourth expiry
     * reaches 4 and ends the scan. A response handled in WatchCardReader cancels this timer first.
     */
    private static CountDownTimer autoTimer = new CountDownTimer( PROBE_TIMEOUT,PROBE_TIMEOUT) {
        public void onTick(long l) {

        }
        public void onFinish() {
            Log.e(LOG_TAG,"autoTimer Finished !!!");
            setDongleMode(dongleMode + 1);

            if (headsetState == 1) {
                // All tables are exhausted. The scan reports event 178 when probeReport is 1, and
                // otherwise failReason 32 with event 160.
                if (dongleMode == confCount) {
                    cancel();
                    setDongleMode(-1);
                    if (probeReport == 1) {
                        SwipeEventHolder.setEvent(178);
                    }
                    else {
                        failReason = 32;
                        SwipeEventHolder.setEvent(160);
                    }
                    if (myCallback != null)
                        myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                    return;
                }
                else {
                    SwipeEventHolder.setEvent(176);
                    if (myCallback != null)
                        myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                    sendDetectData((byte) 32, dongleMode);
                    autoTimer.start();
                    return;
                }
            } else {
                cancel();
                setDongleMode(-1);
                failReason = 32;
                SwipeEventHolder.setEvent(160);
            }
            // Reached only from the unplugged branch above; both other branches return early.
            if (myCallback != null)
                myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
        }
    };

    /**
     * Started only after AckTimer has used up its retries. Another 3 s later it records the last
     * command as failReason and reports event 160.
     */
    private static CountDownTimer waitTimer = new CountDownTimer( ACK_TIMEOUT,ACK_TIMEOUT) {
        public void onTick(long l) {

        }
        public void onFinish() {
            cancel();
            Log.e(LOG_TAG,"waitTimer Finished !!!");
            failReason = retry_cmd;
            SwipeEventHolder.setEvent(160);
            myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
        }
    };
    /**
     * Fires when no ack arrived within 3 s of the write. WatchCardReader cancels it on an ack
     * result (15) and on event 33.
     */
    private static CountDownTimer AckTimer = new CountDownTimer( ACK_TIMEOUT,ACK_TIMEOUT) {
        public void onTick(long l) {

        }

        public void onFinish() {
            cancel();
            // After an unplug, the timer reports event 160 straight away and neither retries nor
            // starts waitTimer.
            if (headsetState != 1) {
                SwipeEventHolder.setEvent(160);
                myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                return;
            }
            AckTimeoutCnt++;
            if(AckTimeoutCnt < RETRY_ACK_CNT)
            {
                Log.e(LOG_TAG,"AckTimer Retry " + AckTimeoutCnt);
                sendRetryData(retry_cmd, retry_data);
            }
            else
            {
                 Log.e(LOG_TAG,"AckTimer Finished !!!");
                 waitTimer.start();
            }
        }
    };
    /**
     * Sends the acknowledgement, command 90 with sixteen zero bytes, 200 ms after an event that
     * asked for one. sendData adds a further 100 ms sleep for this command.
     */
    private static CountDownTimer AckSender = new CountDownTimer( ACK_TIMER,ACK_TIMER) {
        public void onTick(long l) {

        }
        public void onFinish() {
            cancel();
            sendData((byte)90, dummyData);
        }
    };
    /**
     * Resends the last packet through the callback route after 6 s. Any decoded packet cancels it
     * first.
     */
    private static CountDownTimer CallbackTimer = new CountDownTimer( CALLBACK_TIMEOUT,CALLBACK_TIMEOUT) {
        public void onTick(long l) {

        }
        public void onFinish() {
            cancel();
            sendCallbackData(retry_cmd, retry_data);
        }
    };
    /**
     * Delays the callback for an event that requested an ack by 1 s. The ack sent at 200 ms
     * therefore goes out before the listener hears of the event.
     */
    private static CountDownTimer EventTimer = new CountDownTimer( EVENT_TIMER,EVENT_TIMER) {
        public void onTick(long l) {

        }
        public void onFinish() {
            cancel();
            Log.e(LOG_TAG,"Event Timer =" + SwipeEventHolder.getEvent());
            if(myCallback != null)
                myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
        }
    };

    private static void LoadParameters() {
        SharedPreferences pref = gContext.getSharedPreferences("FP SDK", Context.MODE_PRIVATE);
        // 255, which is also the default for a missing key, means no saved table. Other values go
        // through a byte cast: 0-127 keep their value, and a stored 200 loads as -56.
        if(pref.getInt("Pulse Table", 255) == 255)
            defaultMode=255;
        else
            defaultMode = (byte)(pref.getInt("Pulse Table", 255) & 0xFF);
        // Rate, level and duration are loaded even when the table is dropped below, and a 0 in any
        // of them leaves the matching native setting unchanged in SetDecodeType.
        defaultRate = pref.getInt("Sample Rate",0);
        defaultLevel = pref.getInt("Noise Level",0);
        defaultDuration = pref.getInt("Duration",0);
        // If the stored version string does not contain the current device version, only the saved
        // table is dropped (defaultMode 255), and the current version is stored so the next load
        // keeps tables saved from then on.
        String strTemp = pref.getString("deviceVersion", "");
        if(strTemp.contains(getDeviceVersion()) == false)
        {
            Log.e(LOG_TAG, "Device Version is different : " + strTemp + "!=" + getDeviceVersion());
            defaultMode = 255;
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("deviceVersion", getDeviceVersion());
            editor.commit();
        }
        Log.e("FP SDK","Load Dongle Mode = " + defaultMode);
    }

    /**
     * Stores the table that answered (dongleMode), the current mic rate and the native noise
     * level. WatchCardReader calls it before resetting dongleMode to -1; in the other order, -1
     * would be saved as the table.
     */
    private static void SaveParameters() {
        SharedPreferences pref = gContext.getSharedPreferences("FP SDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        defaultMode = dongleMode;
        defaultRate = MIC_SAMPLERATE;
        defaultLevel = getNoiseLevel();
        editor.putInt("Pulse Table", defaultMode);
        editor.putInt("Sample Rate",defaultRate);
        editor.putInt("Noise Level",defaultLevel);
        editor.putInt("Duration",defaultDuration);
        Log.e(LOG_TAG,"Save Dongle Mode = " + dongleMode);
        editor.commit();
    }

    /**
     * Clears the whole "FP SDK" file, including the version and ack flag, but leaves the in-memory
     * defaults in place until LoadParameters runs again.
     */
    public static void CleanParameters() {
        SharedPreferences pref = gContext.getSharedPreferences("FP SDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The firmware string is stored under HW_VER and the serial under SW_NO. LoadDongleParameter
     * reads back only payloadAckRequest.
     */
    private static void SaveDongleParameter() {
        SharedPreferences pref = gContext.getSharedPreferences("FP SDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("payloadAckRequest", payloadAckRequest);
        editor.putString("HW_VER", strFwVersion);
        editor.putString("SW_NO", strSerialNo);
        editor.commit();
    }

    private static void LoadDongleParameter() {
        SharedPreferences pref = gContext.getSharedPreferences("FP SDK", Context.MODE_PRIVATE);
        payloadAckRequest = pref.getInt("payloadAckRequest", 0);
    }
    /**
     * True whenever a table is saved, judged from the in-memory defaultMode.
     */
    public static boolean isExistParameters() {
        if (defaultMode == 255) return false;
        else return true;
    }

    /**
     * Order matters. gContext must be set before any preference access, and the native layer is
     * configured before sampling starts. MIC_SAMPLERATE comes from DeviceParameterConfig, may be
     * replaced by SetConfigure's "sampling" value and is capped at the highest supported rate.
     * Recording starts at the end, but output does not start until the headset receiver or a
     * caller runs startPlayThread.
     */
    public DongleHandler(Context context) {
        Log.e(LOG_TAG,"MODEL=" + Build.MODEL + "OS Ver :" + Build.VERSION.SDK_INT+ "   V" + "1.01");
        gContext = context;

        PulseTableSelector.setPulseTable(Build.MODEL);
        DeviceParameterConfig.InitAndroidDevice(Build.MODEL,Build.VERSION.SDK_INT);
        setOsVersion(Build.VERSION.SDK_INT);

        Log.e(LOG_TAG,"JNI =" + DongleHandler.GetVersion());
        Log.e(LOG_TAG,"Device =" + DongleHandler.getDeviceVersion());

        mAudioManager = (AudioManager) gContext.getSystemService(Context.AUDIO_SERVICE);
        LoadParameters();
        jniSetDummyCount(DeviceParameterConfig.getDummyCount());
        MIC_SAMPLERATE = DeviceParameterConfig.getSamplingRate();

        SetConfigure();

        // This local shadows the static maxRate field, which stays 0.
        int maxRate = getValidSampleRates();
        if (MIC_SAMPLERATE > maxRate) {
            MIC_SAMPLERATE = maxRate;
            SetMicRate(MIC_SAMPLERATE);
        }
        // Twice the platform minimum. The same number is used as the short count of micBuffer and
        // as the length of each read.
        bufferSize = 2*AudioRecord.getMinBufferSize( MIC_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING );
        // Set after the first SetConfigure, so the cap to 10 under probeReport applies only
        // through the SetConfigure call inside SetDecodeType below.
        confCount = PulseTableSelector.getMaxTableCount();
        micBuffer = new short[bufferSize];
        SetDecodeType(DECODE_CHIP);
        // Checked again because SetDecodeType runs SetConfigure, which can reset MIC_SAMPLERATE
        // from the configuration.
        if (MIC_SAMPLERATE > maxRate) {
            MIC_SAMPLERATE = maxRate;
            SetMicRate(MIC_SAMPLERATE);
        }
        setupVolume();
        jniSetPacketType(DeviceParameterConfig.getPluseTypeForOutput());
        StartWatching();
        getAudioFocus();
    }

    /**
     * Must be called for plug events to start or stop output. Registering twice adds the receiver
     * twice.
     */
    public void HookAction(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        context.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Android throws IllegalArgumentException if the receiver was not registered with this
     * context.
     */
    public void FreeAction(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    /**
     * The action is not checked, so each volume-key event passed in, down or up, moves the volume
     * one step and is reported as consumed. Other keys return false.
     */
    public boolean HookKeyEvent(KeyEvent event) {
        event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                VolumeUP();
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                VolumeDOWN();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    public int[] GetCurrentPulse() {
        int data[] = null;
        data = PulseTableSelector.GetCurrentTable();
        return data;
    }

    /**
     * Parses native GetData as tag-length-value entries, with the length byte at offset 1 of each
     * entry. Bytes 3 to 4 give datasize. An FCI entry starts at 4 and a CSN entry follows it, then
     * numbered entries run until datasize. Every exit path puts "Count" in the map, so callers can
     * rely on that key.
     */
    public HashMap<String, String> getCashIcData() {
        byte sw1, sw2;
        String key;
        int byte_len,i,fci_len,datasize;
        HashMap<String, String> map = new HashMap<String, String>();
        byte count=0;

        byte[] buffer;
        buffer = GetData();
        // A missing or short buffer yields only Count "0".
        if (buffer == null || buffer.length < 6) {
            map.put("Count", Integer.toHexString(count));
            return map;
        }
        sw1 = buffer[0];
        sw2 = buffer[1];
        datasize = ByteTextCodec.toShortR(buffer,3);

        Log.e(LOG_TAG, "CASH:" + ByteTextCodec.toHexString(buffer));
        //fci
        byte_len = buffer[5] & 0xFF; //len
        i = 4; // fci index
        fci_len = byte_len + 2;
        if (i + fci_len > buffer.length) {
            map.put("Count", Integer.toHexString(count));
            return map;
        }
        key = ByteTextCodec.toHexString(buffer,i,fci_len);
        map.put("FCI",key);
        Log.e(LOG_TAG, "FCI:" + key);

        i = i + fci_len; // CSN index
        // Each step checks that the length byte and then the whole entry lie inside the buffer, so
        // a truncated entry ends parsing instead of throwing.
        if (i + 1 >= buffer.length) {
            map.put("Count", Integer.toHexString(count));
            return map;
        }
        byte_len =  buffer[i + 1] & 0xFF; //len
        fci_len = 2 + byte_len;
        if (i + fci_len > buffer.length) {
            map.put("Count", Integer.toHexString(count));
            return map;
        }
        key = ByteTextCodec.toHexString(buffer,i,fci_len);
        map.put("CSN",key);
        Log.e(LOG_TAG, "CSN:" + key);

        i = i + fci_len;// TLV Index
        // datasize is compared with the absolute index i, not with a length counted from the first
        // entry.
        while(i < datasize && i + 1 < buffer.length){
            byte_len =  buffer[i + 1] & 0xFF; //len
            fci_len = 2 + byte_len;
            if (i + fci_len > buffer.length) {
                break;
            }
            key = ByteTextCodec.toHexString(buffer,i,fci_len);
            // The key is built from the byte 0xC0 + n, so the first entry uses 0xC0 and the second
            // 0xC1, formatted by ByteTextCodec.
            map.put(ByteTextCodec.toHexString((byte)(count++ + 192)), key);
            Log.e(LOG_TAG, ByteTextCodec.toHexString((byte)(count + 192)) + ":" + key);
            i = i + fci_len;
        }


        // The count is written with Integer.toHexString, so twelve entries give "c".
        map.put("Count", Integer.toHexString(count));
        Log.e(LOG_TAG, "Count:" + Integer.toHexString(count));
        return map;
    }

    /**
     * Pushes the model-specific decoder settings to native code. Integer.valueOf throws
     * NumberFormatException if a required key is missing or not a number. With probeReport 1, the
     * current mic rate and native noise level are used instead of the configured ones, and
     * confCount is capped at 10.
     */
    private void SetConfigure() {
        HashMap<String, String> config = DeviceParameterConfig.GetConfigure(decodeType);
        String model=config.get("model");
        String noise=config.get("noise");
        String sampling=config.get("sampling");
        String discard=config.get("discard");
        String noiseR=config.get("noiseR");


        Log.e("FPLib", "model=" + model);
        Log.e("FPLib", "noise  =" + noise);
        Log.e("FPLib", "sampling  =" + sampling);
        Log.e("FPLib", "discard  =" + discard);
        Log.e("FPLib", "noiseR  =" + noiseR);
        if(probeReport != 1) {
            MIC_SAMPLERATE = Integer.valueOf(sampling);
            jniSetParameter(model, Integer.valueOf(noise),Integer.valueOf(sampling),Integer.valueOf(discard),Integer.valueOf(noiseR));
        } else {
            jniSetParameter(model, getNoiseLevel(), MIC_SAMPLERATE, Integer.valueOf(discard), Integer.valueOf(noiseR));
            // For example, 14 available tables become 10 scan attempts in autoTimer.
            if (confCount > 10) confCount = 10;
        }
    }
    private static native void jniSetParameter(String model, int noise, int sampling, int discard, int noiseR);

    private static native void jniSetDecodeType(byte decodeType);
    /**
     * Reloads preferences and configuration for the new decode type. It then applies a saved
     * nonzero rate and noise level to native code; setForce is applied even when both level and
     * duration are 0.
     */
    private void SetDecodeType(byte decodetype) {
        Log.e(LOG_TAG,"Decode Type:" + decodetype);
        decodeType = decodetype;
        jniSetDecodeType(decodeType);
        LoadParameters();

        SetConfigure();

        // LIB_MODE is read here during construction, so switching to the new mode later does not
        // load the stored ack flag.
        if (LIB_MODE == LIB_MODE_NEW) {
            LoadDongleParameter();
        }

        if (defaultRate != 0) SetMicRate(defaultRate);
        if (defaultLevel != 0) setNoiseLevel(defaultLevel);
        setForce(defaultLevel, defaultDuration,0);
    }

    public static native int SetMicRate(int samplerate);
    /**
     * Changes only the Java-side rate used by the next StartWatching. Native SetMicRate is not
     * called, and the result is always true.
     */
    public static Boolean SetSampleRate(int samplerate)
    {
        Log.e(LOG_TAG, "Mic Sample Rate Changed : " + MIC_SAMPLERATE + "=>" + samplerate);
        MIC_SAMPLERATE = samplerate;
        return true;
    }

    /**
     * Returns 0 if already watching or if the recorder fails to initialize, -1 if recording cannot
     * start, and 1 once the watch thread runs. It blocks, polling every 100 ms, until StopWatching
     * has cleared the previous thread.
     */
    public static int StartWatching() {

        if (isWatching == true) {
            return 0;		// already watch loop
        }

        while (swipeThread != null) {		// waiting !!!
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                MIC_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, bufferSize);
        if(recorder.getState() == AudioRecord.STATE_INITIALIZED  ) {
            Log.e(LOG_TAG,"AudioRecord Initialized !!!");
        }
        else {
            Log.e(LOG_TAG,"AudioRecord Initialized Fail !!!");
            recorder.release();
            recorder=null;
            return 0;
        }

        try {
            recorder.startRecording();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG,"start Recording Error !!!");
            recorder.release();
            recorder=null;
            return -1;
        }
        // Set before the thread starts so WatchCardReader's loop condition is true from its first
        // check.
        isWatching = true;
        swipeThread = new Thread(new Runnable() {
            public void run() {
                WatchCardReader();
            }
        }, "swipe Thread");

        swipeThread.start();

        // Refreshes headsetState directly, since the receiver may not have reported yet.
        checkHeadsetState();
        return 1;
    }



    /**
     * Cancels all timers, so an ongoing probe or retry ends without a failure event. The join
     * waits for the watch thread to finish its current read and release the recorder.
     */
    public static void StopWatching() {
        if (isWatching == false) {
            return;
        }
        Log.e("FP SDK", "StopWatching");
        autoTimer.cancel();
        waitTimer.cancel();
        connectTimer.cancel();
        AckTimer.cancel();
        AckSender.cancel();
        EventTimer.cancel();
        CallbackTimer.cancel();
        isWatching = false;
        try {
            swipeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e(LOG_TAG,"swipeThred Join !!!");
        swipeThread = null;
    }

    /**
     * Any exception keeps the last known value. The result also gates every send method.
     */
    private static int checkHeadsetState() {
        try {
            if (mAudioManager != null) {
                headsetState = ((mAudioManager.isWiredHeadsetOn()) ? 1 : 0);
            }
        } catch (Exception e) {
        }
        return headsetState;
    }

    /**
     * Runs on the watch thread until isWatching is cleared. Reading continues while unplugged, but
     * those samples are not scanned. A nonzero jniScanData result means native code decoded a
     * packet, which is dispatched by event, then cleared with ClearEvent.
     */
    private static void WatchCardReader() {

        int readSize = 0;
        threadActive = true;

        while (isWatching) {
            if (recorder == null) {
                Log.e(LOG_TAG,"Recorder Point is NULL !!!");
                break;
            }

            readSize = recorder.read(micBuffer, 0, bufferSize);

            if(headsetState == 0) {
                continue;
            }
            if (readSize != 0) {
                if (jniScanData(micBuffer, readSize) != 0) {
                    Log.e(LOG_TAG,"GetEvent()=" + DongleHandler.GetEvent() + " GetResult=" + GetResult()+ " oldCount=" + swipeCount + " NewCount=" + GetCount());
                    // Any decoded packet, even a bad one, cancels the pending callback resend.
                    CallbackTimer.cancel();
                    // Event 240 is only logged: no ack and no callback.
                    if(DongleHandler.GetEvent() == 240) {
                        Log.e(LOG_TAG,"CRC ERROR ============ !!!");
                    }
                    else {
                        // An unchanged native count marks a repeated packet. Its event is not
                        // delivered again, but for events other than 16 an ack is sent once more,
                        // so a resent packet still gets acknowledged.
                        int currCount = swipeCount;
                        swipeCount = GetCount();
                        if (swipeCount != currCount) {
                            switch (DongleHandler.GetEvent()) {
                                // For event 16 the native result selects the handling: 9 is a
                                // detect response, 15 is an ack, and anything else is forwarded.
                                case 16:
                                    SwipeEventHolder.setEvent(DongleHandler.GetEvent());
                                    ResultHolder.setResult(DongleHandler.GetResult());
                                    Log.e(LOG_TAG,"SEVENT_EMV_CONTROL :" + GetResult());
                                    switch (GetResult() ) {
                                        case 9:
                                            // response to a detect packet
                                            Log.e(LOG_TAG,"RESP CONF [" + dongleMode + "][" + probeReport + "][" + simpleProbe + "]");
                                            autoTimer.cancel();
                                            connectTimer.cancel();
                                            // Parameters are saved only during a probe and not
                                            // when the saved table itself was used (simpleProbe
                                            // 2). Event 163 is reported either way.
                                            if ((dongleMode != -1) && (simpleProbe != 2)) {
                                                SaveParameters();
                                            }
                                            SwipeEventHolder.setEvent(163);
                                            setDongleMode(-1);
                                            if (myCallback != null) {
                                                myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                                            }
                                            break;
                                        case 15:
                                            Log.e(LOG_TAG,"Ack Received :" + ByteTextCodec.toHexString(retry_cmd));
                                            AckTimerCancel(2);
                                            // An ack to detect command 37 completes a quick
                                            // connect like a detect response, without saving. An
                                            // ack to command 96 is reported as event 241.
                                            if (retry_cmd == 37) {
                                                autoTimer.cancel();
                                                connectTimer.cancel();
                                                SwipeEventHolder.setEvent(163);
                                                setDongleMode(-1);
                                                if (myCallback != null) {
                                                    myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                                                }
                                            } else if (retry_cmd == 96 && myCallback != null) {
                                                SwipeEventHolder.setEvent(241);
                                                myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                                            }
                                            break;
                                        default:
                                            // The listener receives event 16 with result 0. The
                                            // native result is available through ResultHolder.
                                            if (myCallback != null) {
                                                myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                                            }
                                            break;
                                    }
                                    break;
                                // Event 28 only triggers an ack; the listener is not called.
                                case 28:
                                    AckSender.start();
                                    break;
                                // Event 33 cancels the ack timer. In the new library mode, an
                                // 18-byte payload is split into 8 characters of firmware version
                                // and 10 of serial number, and the ack flag is persisted. Events
                                // other than 16, 28 and 33 match no case and are dropped without
                                // ack or callback.
                                case 33:
                                    AckTimerCancel(11);
                                    if (LIB_MODE == LIB_MODE_NEW) {
                                        byte[] dummy = GetDummyData();
                                        if(dummy != null){
                                            ByteTextCodec.toString(dummy);
                                            if(dummy.length == 18) {
                                                strFwVersion = ByteTextCodec.toString(dummy, 0, 8);
                                                strSerialNo = ByteTextCodec.toString(dummy, 8, 10);
                                                payloadAckRequest = 1;
                                                SaveDongleParameter();
                                            }
                                        }
                                    }
                                    SwipeEventHolder.setEvent(DongleHandler.GetEvent());
                                    Log.e(LOG_TAG,"EMV Event=" + SwipeEventHolder.getEvent() + " Ack Req:"+ IsAckRequest());
                                    // When native code asks for an ack, it goes out at 200 ms and
                                    // the event is delivered at 1 s by EventTimer. Otherwise the
                                    // event is delivered at once.
                                    if(IsAckRequest()!=0x00)
                                    {
                                        AckSender.start();
                                        EventTimer.start();
                                    } else {
                                        if (myCallback != null) {
                                            myCallback.OnSwipeEvent(SwipeEventHolder.getEvent(), 0, null);
                                        }
                                    }
                                    break;
                            }
                        } else { // same packet count as before
                            if(DongleHandler.GetEvent() != 16) {
                                AckSender.start();
                            }
                        }
                    }
                    ClearEvent();
                }
            }
        }

        // The watch thread releases its own recorder, so StopWatching's join returns only after
        // the microphone is freed.
        try {
            recorder.stop();
            recorder.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        recorder = null;
        threadActive = false;
        Log.e(LOG_TAG,"Exit WatchCardReader");
    }

    /**
     * For "FWV00.90", the 'V' at index 2 selects digits 3 to 4 ("00") and 6 to 7 ("90"), giving 0
     * * 100 + 90 = 90. Without the V, as in "FV01.23", digits 2 to 3 ("01") and 5 to 6 ("23") give
     * 123. Shorter or non-numeric strings throw.
     */
    public int getFirmwareVersion() {
        int subCnt;
        int fwVer=0;
        String strTemp;
        if (strFwVersion.charAt(2) == 'V') {
            strTemp = strFwVersion.substring(3, 5);
            subCnt = 6;
        } else {
            strTemp = strFwVersion.substring(2, 4);
            subCnt = 5;
        }
        fwVer = 100 * Integer.valueOf(strTemp);
        strTemp = strFwVersion.substring(subCnt, subCnt + 2);
        fwVer = fwVer + Integer.valueOf(strTemp);
        return fwVer;
    }

    public String getSerialNumber() {
        return strSerialNo;
    }

    private static native void setOsVersion(int OS);

    public static native String GetVersion();
    public static native int GetEvent();
    public static native int ClearEvent();
    public void setLog(int loglevel) {
        logmask = loglevel;
    }

    public int getEvent() {
        return SwipeEventHolder.getEvent();
    }
    /**
     * The receiver passes the plug state and mic flag with an empty message. Every other report
     * passes result 0 and a null message.
     */
    public interface SwipeEventListener {
        public abstract void OnSwipeEvent(int EVENT, int result, String message);
    }

    /**
     * Only one listener is held; each setOnEventSwipeCallback replaces it.
     */
    private static SwipeEventListener myCallback =null;

    public void setOnEventSwipeCallback(SwipeEventListener callback) {
        Log.e(LOG_TAG,"Attach Callback !!!");
        myCallback = callback;
    }

    public int getFailReason(){
        return failReason;
    }

    private static void setDongleMode(int mode) {
        Log.e(LOG_TAG,"Donge Mode = " + dongleMode + " > " + mode );
        dongleMode = mode;
    }

    public int getCurrentMode() {
        return dongleMode;
    }
    /**
     * Starts a full scan from table 0 with detect command 32 under autoTimer. Returns false while
     * another probe is running (dongleMode is not -1) or when the headset is unplugged.
     */
    public boolean probeDongle() {
        int currentRate;

        currentRate = MIC_SAMPLERATE;
        // A dongleMode of 255 is treated the same as idle.
        if (dongleMode == 255 ) {
            dongleMode = -1;
        }
        if (dongleMode != -1) {
            Log.e(LOG_TAG,"probeDongle => Invalid Mode:" + defaultMode);
            return false;
        }
        if(headsetState==1) {
            LoadParameters();
            Log.e(LOG_TAG,"probeDongle !!!");
            simpleProbe = 1;
            confCount = PulseTableSelector.getMaxTableCount();
            SetConfigure();
            // Unless probeReport is 1, the configured device rate replaces whatever SetConfigure
            // set.
            if(probeReport != 1) {
                MIC_SAMPLERATE = DeviceParameterConfig.getSamplingRate();
            }
            int maxSampleRate = getValidSampleRates();
            if (MIC_SAMPLERATE > maxSampleRate) {
                MIC_SAMPLERATE = maxSampleRate;
                SetMicRate(MIC_SAMPLERATE);
            }
            // The recorder is rebuilt only when the rate changed, since AudioRecord's rate is
            // fixed at creation.
            if (isWatching) {
                if (currentRate == MIC_SAMPLERATE) {
                    Log.e(LOG_TAG, "MIC::Same SampleRate => " + MIC_SAMPLERATE);
                } else {
                    StopWatching();
                    StartWatching();
                }
            } else
                StartWatching();
            // Table 0 is selected before the first send, so the first autoTimer expiry moves on to
            // table 1.
            setDongleMode(0);
            sendDetectData((byte) 32, dongleMode);

            autoTimer.start();
            return true;
        } else {
            Log.e(LOG_TAG,"probeDongle => Not Connected:" + headsetState);
            return false;
        }
    }

    /**
     * Returns false when a probe is running or the headset is unplugged, and true once an attempt
     * has started. Without a saved table it runs a full scan like probeDongle. With a saved table
     * it sends detect command 37 up to three times under connectTimer, keeping the current mic
     * rate.
     */
    public boolean findDongle() {
        int currentRate;

        currentRate = MIC_SAMPLERATE;

        if (dongleMode == 255 ) {
            dongleMode = -1;
        }
        if (dongleMode != -1) {
            return false;
        }
        if (headsetState!=1) {
            return false;
        }

        Log.e(LOG_TAG,"findDongle : " + defaultMode);
        LoadParameters();
        if (defaultMode == 255) {
            simpleProbe = 3;
            confCount = PulseTableSelector.getMaxTableCount();
            SetConfigure();
            MIC_SAMPLERATE = DeviceParameterConfig.getSamplingRate();
            int maxSampleRate = getValidSampleRates();
            if (MIC_SAMPLERATE > maxSampleRate) {
                MIC_SAMPLERATE = maxSampleRate;
                SetMicRate(MIC_SAMPLERATE);
            }
            if (isWatching) {
                if (currentRate == MIC_SAMPLERATE) {
                    Log.e(LOG_TAG, "MIC::Same SampleRate => " + MIC_SAMPLERATE);
                } else {
                    StopWatching();
                    StartWatching();
                }
            } else
                StartWatching();
            setDongleMode(0);
            sendDetectData((byte) 32, dongleMode);
            autoTimer.start();
        } else {
            confCount = 3;
            simpleProbe = 2;
            if (isWatching) {
                if (currentRate == MIC_SAMPLERATE) {
                    Log.e(LOG_TAG, "MIC::Same SampleRate => " + MIC_SAMPLERATE);
                } else {
                    StopWatching();
                    StartWatching();
                }
            } else
                StartWatching();
            setDongleMode(0);
            sendDetectData((byte) 37, defaultMode);
            connectTimer.start();           // Found Device
        }

        return true;
    }

    /**
     * Requires a plugged headset and a running recorder. The 100 ms sleep for command 90 runs on
     * the caller's thread. With a saved table, the 32 detect bytes are appended: a 10-byte buffer
     * becomes 42 bytes. A null buffer with no saved table queues a packet with no payload, and
     * route 4 always arms the ack timer.
     */
    public boolean sendPayloadData(byte cmd, byte[] buffer)
    {
        boolean ret = true;
        if(checkHeadsetState() != 1) return false;
        if (!isWatching) {
            return false;
        }
        Log.e(LOG_TAG,"SendPayloadData Cmd:" + cmd);
        if(cmd!=(byte)90)
        {
            AckTimerCancel(5);
        }
        else
            sleep(100);
        waitTimer.cancel();

        byte[] dm = null;
        if (defaultMode != 255) dm = makeDetectData();
        byte[] combined = null;

        if(buffer==null) {
            if (dm != null) {
                combined = new byte[dm.length];
                System.arraycopy(dm, 0, combined, 0, dm.length);
            }
        }
        else {
            if (dm != null) {
                combined = new byte[buffer.length + dm.length];
                System.arraycopy(buffer, 0, combined, 0, buffer.length);
                System.arraycopy(dm, 0, combined, buffer.length, dm.length);
            }
            else {
                combined = new byte[buffer.length];
                System.arraycopy(buffer, 0, combined, 0, buffer.length);
            }
        }

        sendCommand(combined,cmd,4);
        return ret;
    }

    /**
     * Sends the buffer as given with no detect bytes appended, on route 3, so no ack timer guards
     * it.
     */
    public boolean sendOldData(byte cmd, byte[] buffer)
    {
        boolean ret = true;
        if(checkHeadsetState() != 1) return false;
        if (!isWatching) {
            return false;
        }
        Log.e(LOG_TAG,"SendOldData Cmd:" + cmd);
        if(cmd!=(byte)90)
        {
            AckTimerCancel(5);
        }
        else
            sleep(100);
        waitTimer.cancel();

        sendCommand(buffer,cmd,3);

        return ret;
    }

    /**
     * Unlike the other senders, it does not require the recorder to be running. Detect bytes are
     * appended only for command 96 in the new library mode with a saved table; any other command
     * queues the caller's own array.
     */
    public static boolean sendData(byte cmd, byte[] buffer)
    {
        boolean ret = true;
        if(checkHeadsetState() != 1) return false;
        Log.e(LOG_TAG,"SendData Cmd:" + cmd);
        if(cmd!=(byte)90)
        {
            AckTimerCancel(5);
        }
        else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        waitTimer.cancel();
        byte[] dm = null;
        if (LIB_MODE == LIB_MODE_NEW) {
            if (defaultMode != 255) dm = makeDetectData();
        }
        byte[] combined = null;
        if (cmd == 96) {
            if(buffer==null) {
                if (dm != null) {
                    combined = new byte[dm.length];
                    System.arraycopy(dm, 0, combined, 0, dm.length);
                }
            }
            else {
                if (dm != null) {
                    combined = new byte[buffer.length + dm.length];
                    System.arraycopy(buffer, 0, combined, 0, buffer.length);
                    System.arraycopy(dm, 0, combined, buffer.length, dm.length);
                }
                else {
                    combined = new byte[buffer.length];
                    System.arraycopy(buffer, 0, combined, 0, buffer.length);
                }
            }
        } else
            combined = buffer;
        sendCommand(combined,cmd,5);

        return ret;
    }

    /**
     * Route 2 leaves the timers and the recorded retry packet untouched, so a failed callback
     * resend is not retried again.
     */
    public static boolean sendCallbackData(byte cmd, byte[] buffer)
    {
        boolean ret = true;
        if(checkHeadsetState() != 1) return false;
        if (!isWatching) {
                return false;
        }
        Log.e(LOG_TAG,"Callback Cmd:" + cmd);
        sendCommand(buffer,cmd,2);
        return ret;
    }

    /**
     * Route 1 keeps AckTimeoutCnt while the command is unchanged; AckTimer relies on this to stop
     * after RETRY_ACK_CNT.
     */
    public static boolean sendRetryData(byte cmd, byte[] buffer)
    {
        boolean ret = true;
        if(checkHeadsetState() != 1) return false;
        if (!isWatching) {
                return false;
        }
        Log.e(LOG_TAG,"SendRetryData Cmd:" + cmd);
        if(cmd!=(byte)90)
        {
            AckTimerCancel(5);
        }
        else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        waitTimer.cancel();
        sendCommand(buffer,cmd,1);
        return ret;
    }

    /**
     * A one-slot mailbox. isReady is set last because playCommand reads the other three fields as
     * soon as it sees the flag. A second call before the audio thread takes the first packet
     * replaces it.
     */
    public static void sendCommand(byte buffer[], byte cmd , int which) {
        Log.e(LOG_TAG,"CMD:" + cmd + " DATA:" + (buffer == null ? 0 : buffer.length) + " W:" + which);
        cmdBuffer = buffer;
        txcmd = cmd;
        txWhere = which;
        isReady=true;
    }
    /**
     * Interruption is swallowed, so a delay may end early without notice.
     */
    public void sleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Turns off system sound effects, remembering the previous setting for Destroy, then drives
     * the music stream to the configured maximum. Writing system settings throws SecurityException
     * without permission to write them.
     */
    private void setVolume() {
        if(checkHeadsetState() != 1) return;
        mAudioManager.loadSoundEffects();
        try {
            soundEffect = Settings.System.getInt(
                    gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if( soundEffect != 0 ) {
            Settings.System.putInt(
                    gContext.getContentResolver(),
                    Settings.System.SOUND_EFFECTS_ENABLED,
                    0 );
        }
        volumeCurrent = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
        volumeMax = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        Log.e(LOG_TAG,"Max Volume="+volumeMax);
        volumeMax = DeviceParameterConfig.getMaxVolume(volumeMax);
        mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC,
                volumeMax, -2 );
        // For one model string the target becomes 8 after the first set, so the readback loop
        // works toward 8.
        if(Build.MODEL.contains("SM-G93")) {
            volumeMax = 8;
        }
        int volumeReadBack = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
        int cnt = 0;
        // Re-applies the volume until it reads back as the target, at most seven times 100 ms: cnt
        // runs 0 to 6 before cnt++ > 5 breaks.
        while(volumeReadBack != volumeMax) {
            Log.e(LOG_TAG,"Max Volume="+volumeMax + "Curr:" + volumeReadBack);
            mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC,
                    volumeMax, -2 );
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            volumeReadBack = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
            if(cnt++ > 5)
                break;
        }
    }

    /**
     * Records the current volume for Destroy and chooses volumeMax without changing the volume.
     * VolumeMax applies it when output starts. Two model strings keep the full stream maximum, one
     * uses 13, and all others use one step below the maximum.
     */
    private void setupVolume() {
        volumeCurrent = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
        volumeMax = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        if(Build.MODEL.contains("SM-N90")) {
            return;
        }
        if(Build.MODEL.contains("HTC One S")) {
            return;
        }
        if(Build.MODEL.contains("SM-G93")) {
            volumeMax = 13;
        } else {
            volumeMax = volumeMax - 1;
        }
        Log.e(LOG_TAG,"Max Volume="+volumeMax);


    }

    /**
     * Restores the volume saved by setupVolume or setVolume and the sound-effect setting saved by
     * setVolume, and stops output. Recording
     * and the receiver are left as they are.
     */
    public void Destroy() {
        Log.e(LOG_TAG, "Curr Volume=" + volumeCurrent);
        // Restores the volume recorded by setupVolume or setVolume.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeCurrent, -2);
        if (soundEffect != 0) {
            Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        }
        stopPlayThread();
        // After this, VolumeUP and VolumeDOWN do nothing, and VolumeMax falls into its exception
        // path.
        mAudioManager = null;
    }

    public static native void setNoiseLevel(int data);
    public static native void setNoiseLevelR(int data);
    public static native short getNoiseLevel();
    public static native void setForce(int level, int duration,int duration_next);
    private static native byte[] jniGetSendData(byte txcmd,byte[]cmddata,int cmdsize);
    private static native byte[] MakeScanPacket();

    /**
     * The list is ascending and later matches overwrite earlier ones, so the highest supported
     * rate wins. If none is supported, the result stays 44100.
     */
    public int getValidSampleRates() {
        int maxRate;

        maxRate=44100;
        int samplerates[] = {8000, 16000, 22050,44100};
        for (int i = 0; i < 4; i++) {
            int iSize = AudioRecord.getMinBufferSize(samplerates[i],
                    RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING);
            if (iSize != -2)  maxRate = samplerates[i];       // illegal argument
        }
        Log.e(LOG_TAG, "Max Samperate =" + maxRate);
        return maxRate;
    }

    public static String getDeviceVersion() {
        String version = DeviceParameterConfig.getVersion();
        return version;
    }

    /**
     * Requests permanent focus on the music stream through a fresh AudioManager. The listener only
     * logs changes.
     */
    public static void getAudioFocus() {
        int result = -1;
        AudioManager audioManager = (AudioManager) gContext.getSystemService(Context.AUDIO_SERVICE);
        // 오디오 포커싱을 요청
        result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.e(LOG_TAG, "Audio focus request granted !");
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.e(LOG_TAG, "Audio focus request failed !");
        }
    }

    /**
     * Affects which commands get detect bytes, ack handling for command 96 and parsing of dongle
     * info from the next packet on.
     */
    public void setLibraryMode(int mode) {
        Log.e(LOG_TAG, "LIB MODE : " + LIB_MODE + "->" + mode);
        LIB_MODE = mode;
    }

    /**
     * Takes effect in bytes 24 to 27 of the next detect data built.
     */
    public void setSdkMode(int mode) {
        Log.e(LOG_TAG, "SDK Mode = " + mode);
        gSdkMode = mode;
    }

    public void clearParameters() {
        SharedPreferences pref = gContext.getSharedPreferences("FP SDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Read by SetConfigure and autoTimer, so it must be set before probeDongle or findDongle to
     * apply.
     */
    public void setProbeReport(int data) {
        probeReport = data;
    }

    public int getTotalMode() {
        return confCount;
    }

    /**
     * Uses the default preference file, not the "FP SDK" file that the other methods use.
     */
    private void putSharedPreference(Context act, String tag, String data) {
        Log.e(LOG_TAG, "putData:" + tag + "=" + data);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(tag, data);
        editor.commit();
    }

    /**
     * Returns an empty string when the tag is not stored.
     */
    private String getSharedPreference(Context act, String tag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        String data = pref.getString(tag, "");
        Log.e(LOG_TAG, "getData:" + tag + "=" + data);
        return data;
    }
}
