/*
 * Handles the responder's replies and moves the card read forward one step at a time. For what 1,
 * once parsePacket(0) accepts the reply, it connects, authenticates sector 0 with keyEnc1, reads
 * blocks 0 to 2 and sends request 1. For what 2, once parsePacket(1) accepts the reply, it
 * authenticates with keyEnc2, reads blocks 48 to 50, closes the tag and sends getCardNo to the
 * caller. Branches 3 and 4 report a card number from a parsed or a raw reply, and what -1 with
 * arg1 -1 passes arg2 on as an error code. Each branch first clears the timeout or stops the
 * timer.
 */
package com.dranodex.crypto;

import android.os.Handler;
import android.os.Message;

final class ReaderHandler extends Handler
{
    final MifareReader reader;

    ReaderHandler(MifareReader mifareReader)
    {
        super();
        reader = mifareReader;
    }

    @Override
    public final void handleMessage(Message message)
    {
        //0번째 섹터 0~2번째 블럭을 Read;
        if (message.what == 1)
        {
            // Any reply, with or without success, cancels the pending timeout so that run() will
            // not fire failWithCode(12).
            reader.timerTicks = 0;
            reader.awaitingTimeout = false;

            // A reply with arg1 <= 0 is dropped here and nothing is reported to the caller.
            if (message.arg1 > 0)
            {
                byte[] byteData = (byte[])message.obj;
                int state = -1;

                // A rejected reply ends the read with code 7 and returns before any tag access.
                if (reader.cardData.parsePacket(0, byteData))
                {
                    boolean result = reader.connectTag();

                    // With &&, authentication runs only if the connect succeeded, and each later
                    // step runs only if every earlier one did.
                    result = result && reader.authenticateSector(0, reader.cardData.keyEnc1);

                    if (result)
                    {
                        // Blocks are read in the order 0, 1, 2; the first null stops the sequence
                        // and leaves state at -1.
                        reader.cardData.reservedS = reader.readBlock(0);
                        if(reader.cardData.reservedS == null)
                            result = false;
                        else
                            reader.logDebug("block0 = " + ResponseSender.toHex(reader.cardData.reservedS, reader.cardData.reservedS.length));
                    }

                    result =  result && (reader.cardData.reservedS != null);
                    if(result) {
                        reader.cardData.reservedT = reader.readBlock(1);
                        result = reader.cardData.reservedT != null;
                        if(result)
                            reader.logDebug("block1 = " + ResponseSender.toHex(reader.cardData.reservedT, reader.cardData.reservedT.length));

                    }

                    result = result && (reader.cardData.reservedT != null);

                    if(result) {
                        reader.cardData.block2 = reader.readBlock(2);
                        result =  reader.cardData.block2 != null;
                        if(result)
                            reader.logDebug("block2 = " + ResponseSender.toHex(reader.cardData.block2, reader.cardData.block2.length));
                    }

                    if(result){
                        // The three 16-byte blocks are joined into 48 bytes. temp[16] is the first
                        // byte of block 1, so requestType comes from reservedT[0].
                        byte[] temp = new byte[48];
                        System.arraycopy(reader.cardData.reservedS, 0, temp, 0, 16);
                        System.arraycopy(reader.cardData.reservedT, 0, temp, 16, 16);
                        System.arraycopy(reader.cardData.block2,    0, temp, 32, 16);

                        reader.cardData.requestType = temp[16];
                        state = 1;
                    }
                }else {
                    reader.failWithCode(7);
                    return;
                }

                if(state > 0){
                    // The timeout is re-armed before request 1 goes out, so its reply gets a fresh
                    // window of about 2 s.
                    reader.armTimeout();
                    byte[] request = reader.cardData.buildRequest(1);
                    if(request != null)
                        reader.responder.startRequest(1, request);
                    else
                        reader.failWithCode(3);
                }else{
                    // A failure in the connect, the authentication or any of the three block reads
                    // is reported with the same code, 5.
                    reader.failWithCode(5);
                }
            }
        }
        /*
        카드번호를 요청한후(call cardNo) 카드번호 모듈에서 데이터가 날아오면 (1 or 0) 수행함.
         */
        else if (message.what == 2)
        {
            reader.timerTicks = 0;
            reader.awaitingTimeout = false;

            if (message.arg1 > 0)
            {
                int state = -1;
                byte[] byteData = (byte[])message.obj;

                if (reader.cardData.parsePacket(1, byteData))
                {
                    // This branch reuses the connection opened in the what 1 branch; it does not
                    // call connectTag.
                    boolean result = reader.authenticateSector(12, reader.cardData.keyEnc2);

                    if(result) {
                        // Blocks 48 to 50 are read in order, each only if the previous read
                        // succeeded.
                        reader.cardData.block48 = reader.readBlock(48);
                        result = (reader.cardData.block48 != null);
                    }

                    if(result) {
                        reader.cardData.reservedW = reader.readBlock(49);
                        result = (reader.cardData.reservedW != null);
                    }

                    if(result) {
                        reader.cardData.reservedX = reader.readBlock(50);
                        result = (reader.cardData.reservedX != null);
                    }


                    if(result) {
                        try{
                            // The tag is closed only after all three blocks have been read. An
                            // error on close is ignored and the read still counts as a success.
                            if (reader.mifare != null && reader.mifare.isConnected()) {
                                reader.mifare.close();
                                 reader.mifare = null;
                            }
                        }catch (Exception e){
                        }
                        state = 1;
                    }
                }else {
                    reader.failWithCode(8);
                    return;
                }

                if(state > 0){
                    // After the card number goes to the caller with what 1, arg1 1, arg2 1, the
                    // timer is stopped.
                    reader.cardData.initSession();
                    reader.sendMessage(1, 1, 1, reader.cardData.getCardNo());
                    reader.resetTimer();
                } else
                    reader.failWithCode(6);
            }
        }
        else if (message.what == 3 )
        {
            reader.resetTimer();
            if (message.arg1 > 0)
            {
                byte[] byteData = (byte[])message.obj;
                // An accepted reply sends cardNo to the caller; a rejected one ends the read with
                // code 8.
                boolean state = reader.cardData.parsePacket(2, byteData);
                reader.logDebug("response_cardNo : " + state);
                if(state){
                    reader.sendMessage(1, 1, 1,reader.cardData.cardNo);
                }else
                    reader.failWithCode(8);
            }
        }
        /*
        응답 전문 처리;
         */
        else if (message.what == 4 )
        {
            reader.resetTimer();
            if (message.arg1 > 0)
            {
                byte[] bytesData = (byte[])message.obj;

                // The reply needs at least its 36-byte fixed header; a null or shorter reply ends
                // the read with code 8.
                if (bytesData == null || bytesData.length < 36) {
                    reader.failWithCode(8);
                    return;
                }

                // By the offsets logged here, the header fields are 4, 2, 4, 10, 14 and 2 bytes
                // long, 36 in all. Everything after offset 36 is the card number, so a 52-byte
                // reply gives a 16-byte card number.
                reader.logDebug("Message Length : " + new String(bytesData, 0, 4));
                reader.logDebug("Process Code : " + new String(bytesData, 4, 2));
                reader.logDebug("Message Code : " + new String(bytesData, 6, 4));
                reader.logDebug("Transaction No : " + new String(bytesData, 10, 10));
                reader.logDebug("Transaction Time : " + new String(bytesData, 20, 14));
                reader.logDebug("Response Code : " + new String(bytesData, 34, 2));
                reader.logDebug("Card No : " + new String(bytesData, 36, bytesData.length - 36));
                byte[] result_cardNo = new byte[bytesData.length - 36];
                System.arraycopy(bytesData, 36, result_cardNo, 0, result_cardNo.length);
                reader.sendMessage(1, 1, 1, result_cardNo);
            }
        }
        /*
        비정상인 경우 응답처리;
         */
        else if (message.what == -1 && message.arg1 == -1)
        {
            // arg2 carries the error code passed on to failWithCode.
            reader.failWithCode(message.arg2);
        }
    }
}
