package com.dranodex.crypto;

import java.io.ByteArrayOutputStream;

/**
 * PAYON card codec: the requests to the key server, its replies, and the card number.
 *
 * Request (step 0 and 1): 4 ASCII digits of the total length, the session token (16),
 * RsaCodec.encryptBlock(token) (16), then RsaCodec.encryptPayload(body, token), where body is the step,
 * and for step 1 the card's request type, then the tag id, and for step 1 blocks 0 to 2.
 * Reply: a 16-byte header and a body, each RsaCodec.encryptPayload(.., token); the header holds the
 * result (0 = ok) in byte 0 and the reply's total length in bytes 1-2. The body holds key A of sector 0
 * (step 0), or key A of sector 12 and the 16-byte card key that opens blocks 48 to 50 (step 1).
 */
final class CardCodec
{
    byte[] keyEnc1;     // key A, sector 0
    byte[] keyEnc2;     // key A, sector 12
    byte[] reservedS;   // blocks 0, 1, 2
    byte[] reservedT;
    byte[] block2;
    byte[] block48;     // blocks 48, 49, 50: the card number under the card key
    byte[] reservedW;
    byte[] reservedX;
    byte requestType;
    byte[] cardNo;
    private byte[] token;
    private byte[] cardKey;

    static long bytesToLong(byte[] data)
    {
        long value = 0;
        for (byte b : data)
            value = (value << 8) | (b & 0xFF);
        return value;
    }

    byte[] getErrorMessage(int code)
    {
        String text;
        switch (code) {
            case 0:  text = "지원하지 않는 카드입니다."; break;
            case 1:  text = "카드 서버에 연결할 수 없습니다."; break;
            case 2:
            case 3:  text = "요청 전문을 만들 수 없습니다."; break;
            case 5:
            case 6:  text = "카드를 읽을 수 없습니다. 카드를 다시 대 주세요."; break;
            case 7:
            case 8:  text = "카드 서버의 응답이 올바르지 않습니다."; break;
            case 10: text = "카드 서버로 전송하지 못했습니다."; break;
            case 11: text = "카드 서버의 응답을 받지 못했습니다."; break;
            case 12: text = "카드 서버의 응답 시간이 초과되었습니다."; break;
            default: text = "카드 처리 중 오류가 발생했습니다."; break;
        }
        return (String.format("E%03d", code) + text).getBytes();
    }

    byte[] buildRequest(int step)
    {
        if (step == 0)
            token = RsaCodec.generateToken();
        if (token == null || ReaderState.tagId == null)
            return null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(step);
        if (step == 1)
            body.write(requestType);
        body.write(ReaderState.tagId, 0, ReaderState.tagId.length);
        if (step == 1) {
            body.write(reservedS, 0, 16);
            body.write(reservedT, 0, 16);
            body.write(block2, 0, 16);
        }
        byte[] payload = RsaCodec.encryptPayload(body.toByteArray(), token);
        if (payload == null)
            return null;
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] length = String.format("%04d", 36 + payload.length).getBytes();
        request.write(length, 0, 4);
        request.write(token, 0, 16);
        request.write(RsaCodec.encryptBlock(token), 0, 16);
        request.write(payload, 0, payload.length);
        return request.toByteArray();
    }

    byte[] decryptHeader(byte[] header)
    {
        return RsaCodec.decryptPayload(header, token);
    }

    boolean parsePacket(int step, byte[] reply)
    {
        if (token == null || reply == null || reply.length <= 16)
            return false;
        byte[] header = new byte[16];
        System.arraycopy(reply, 0, header, 0, 16);
        header = decryptHeader(header);
        if (header == null || header.length < 3 || header[0] != 0)
            return false;
        byte[] data = new byte[reply.length - 16];
        System.arraycopy(reply, 16, data, 0, data.length);
        data = RsaCodec.decryptPayload(data, token);
        if (data == null)
            return false;
        if (step == 0 && data.length >= 6) {
            keyEnc1 = copyOf(data, 0, 6);
            return true;
        }
        if (step == 1 && data.length >= 22) {
            keyEnc2 = copyOf(data, 0, 6);
            cardKey = copyOf(data, 6, 16);
            return true;
        }
        if (step == 2 && data.length > 0) {
            cardNo = data;
            return true;
        }
        return false;
    }

    /** Reads the card number out of blocks 48 to 50 and readies the next session: token and keys are dropped. */
    void initSession()
    {
        byte[] blocks = new byte[48];
        System.arraycopy(block48, 0, blocks, 0, 16);
        System.arraycopy(reservedW, 0, blocks, 16, 16);
        System.arraycopy(reservedX, 0, blocks, 32, 16);
        byte[] plain = RsaCodec.decryptPayload(blocks, cardKey);
        int length = 0;
        while (plain != null && length < plain.length && plain[length] >= '0' && plain[length] <= '9')
            length++;
        cardNo = plain == null ? null : copyOf(plain, 0, length);
        token = null;
        cardKey = null;
        keyEnc1 = null;
        keyEnc2 = null;
    }

    byte[] getCardNo()
    {
        return cardNo;
    }

    private static byte[] copyOf(byte[] data, int offset, int length)
    {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }
}
