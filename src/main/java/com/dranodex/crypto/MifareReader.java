/*
 * Drives one MIFARE Classic card read from tag discovery to a result for the caller.
 * onTagDiscovered checks the tag's tech list, starts a 100 ms tick loop on this Runnable in a new
 * thread, and asks the responder to send the first request built by cardData. Replies come back
 * through internalHandler, a ReaderHandler, which calls connectTag, authenticateSector and
 * readBlock here and sends the next request. Every result, progress note and error reaches the
 * caller's handler through sendMessage. The reader and its handler share the package-visible
 * fields timerTicks, awaitingTimeout, cardData and mifare, and the static flags in ReaderState.
 */
package com.dranodex.crypto;

import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public final class MifareReader implements Runnable
{
    /**
     * Caller's handler; every message built by sendMessage is posted here, never to
     * internalHandler.
     */
    private Handler callbackHandler; //상위에서 넘겨받는 H, 데이터를 상위 H로 전송함.
    /**
     * Given to the responder so that its replies are handled by ReaderHandler, which calls back
     * into this reader.
     */
    private Handler internalHandler;
    CardCodec cardData; //데이터;
    MifareClassic mifare;
    /**
     * Counts 100 ms ticks of run(); armTimeout, resetTimer and each reply handled by ReaderHandler
     * set it back to 0.
     */
    int timerTicks;
    /**
     * Set by armTimeout and cleared by ReaderHandler when a reply arrives; run() can raise the
     * timeout only while it is true.
     */
    boolean awaitingTimeout; //wait TimeOut 과 통신;
    /**
     * Loop condition for run(); once it is false, the tick thread returns at its next check.
     */
    private boolean timerRunning;
    private final String emptyText;
    private String lastText;
    private String pendingText;
    private String statusText;
    private String messageText;
    ResponseSender responder; //응답자;

    public MifareReader(Handler handler)
    {
        emptyText = "";
        pendingText = "";
        lastText = "";
        statusText = "";
        messageText = "";
        awaitingTimeout = false;
        // The handler must exist before the responder is built, because the responder is given it.
        internalHandler = new ReaderHandler(this);
        timerTicks = 0;
        timerRunning = false;
        callbackHandler = handler;
        cardData = new CardCodec();
        responder = new ResponseSender(cardData, internalHandler);
    }

    static String getVersion()
    {
        return "1.00";
    }

    protected static String emptyValue()
    {
        return "";
    }

    /**
     * Stops the tick loop and clears the ReaderState flags before reporting, so a failure also
     * ends the timer thread. The error bytes from cardData go out with what -1 and arg1 -1.
     */
    void failWithCode(int code){
        resetTimer();
        resetState();
        sendMessage(-1, -1, 0, cardData.getErrorMessage(code));
    }

    /**
     * Message.obtain reuses a pooled Message instead of allocating a new one each time.
     */
    final void sendMessage(int what, int arg1, int arg2, byte[] obj)
    {
        Message message = Message.obtain();
        message.what = what;//요청의  idx
        message.arg1 = arg1;//성공or 실패
        message.arg2 = arg2;
        message.obj  = obj;
        callbackHandler.sendMessage(message);
    }

    static void logDebug(String message)
    {
        if(ReaderState.debugEnabled)
            Log.i("NFC", message);
    }

    /**
     * Returns false instead of throwing when the tag is lost or I/O fails, so callers can chain it
     * with && alongside the other steps.
     */
    boolean authenticateSector(int blokIdx, byte[] key){
        try {
            logDebug("setKey > secIdx : " + blokIdx + " / " + ResponseSender.toHex(key, key.length));
            mifare.blockToSector(blokIdx);
            return mifare.authenticateSectorWithKeyA(blokIdx, key);
        } catch (TagLostException e) {
            logDebug("TagLostException > setKey : " + e.getMessage());
        } catch (IOException e) {
            logDebug("Exception > setKey : " + e.getMessage());
        }
        return false;
    }

    protected static void resetState()
    {
        ReaderState.busy = false;
        ReaderState.tagPresent = false;
    }

    /**
     * Returns null on tag loss or I/O error; ReaderHandler checks each block for null and stops
     * the sequence at the first one.
     */
    final byte[] readBlock(int blockIdx){
        try {
            logDebug("get_block : 1 / " + blockIdx);
            return mifare.readBlock(blockIdx);
        } catch (TagLostException e) {
            logDebug("TagLostException > get_block : " + e.getMessage());
        } catch (IOException e) {
            logDebug("Exception > get_block : " + e.getMessage());
        }
        return null;
    }

    final void resetTimer()
    {
        timerRunning = false;
        timerTicks = 0;
    }

    /**
     * Restarts the tick count so that the timeout window of about 2 s is measured from this call.
     */
    final void armTimeout()
    {
        timerTicks = 0;
        awaitingTimeout = true;
    }

    /**
     * If the tag has no MIFARE Classic support, MifareClassic.get returns null and connect throws;
     * that exception, like any other, is caught here and reported as false.
     */
    final boolean connectTag()
    {
        boolean connected = false;

        try {
            mifare = MifareClassic.get(ReaderState.tag);
            mifare.connect();
            connected = true;
        } catch (Exception e) {
        }
        return connected;
    }

    //상태변수 업데이트;
    protected final void sendStatus(String text, int what)
    {
        responder.setTarget(text, what);
    }

    protected final void onTagDiscovered()
    {
        int cnt = 0;
        // Tells the caller that a read has started.
        sendMessage(1, 2, 0, null); //조회 시작을 알림.

        ReaderState.tagId = ReaderState.tag.getId();
        ReaderState.tagPresent = true;
        byte[] aByte = {0};
        String[] arrString = ReaderState.tag.getTechList();
        for (int i = 0; i < arrString.length; i++) {
            String str1 = arrString[i];

            // indexOf > 0 matches full class names such as "android.nfc.tech.MifareClassic", where
            // the short name does not start at position 0. cnt never goes above 1.
            if (str1.indexOf("MifareClassic") > 0 && cnt == 0)
                cnt++;

            // NfcA, NfcB 는 확인만 하고 별도로 처리하지 않음.
            if (str1.indexOf("NfcA") <= 0)
                str1.indexOf("NfcB");

            str1.indexOf("");

            aByte = arrString[i].getBytes();

            // Each tech name is sent to the caller as bytes, with what 3.
            sendMessage(3, 0, 0, aByte);
        }

        // The timer thread starts before the first request is sent, so a reply that never arrives
        // ends in failWithCode(12) after about 21 ticks.
        if(cnt > 0) {
            timerTicks = 0;
            timerRunning = true;
            new Thread(this).start();
            armTimeout();
            byte[] request = cardData.buildRequest(0);
            if(request != null)
                responder.startRequest(0, request);
            else
                failWithCode(2);
        }else{
            failWithCode(0);
        }
    }

    @Override
    public final void run()
    {
        try{
            while(true){
                if(!timerRunning)
                    return;

                Thread.sleep(100);
                timerTicks++;
                logDebug("Timer : " + timerTicks);
                if(awaitingTimeout && timerTicks > 20)
                    failWithCode(12);
            }
        }catch(Exception e){
        }
    }



}
