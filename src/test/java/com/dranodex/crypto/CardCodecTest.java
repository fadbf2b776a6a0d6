/*
 * Tests CardCodec's two-step key exchange, with the test playing the key server. Each request is
 * checked for its length prefix, token and encrypted token, and its body is decrypted and
 * compared. Answers built by PayonKeyServer.reply go back through parsePacket, which must yield
 * the keys, the card key and finally the card number. The steps share one codec and one token, so
 * they run in order within a single test.
 */
package com.dranodex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The PAYON key-server exchange as the reader sends it and reads it back, this test playing the server. */
public class CardCodecTest {

    /**
     * Checks the request layout and returns its plain body. Bytes 0-3 are the whole request length
     * as four ASCII digits, bytes 20-35 are the token encrypted by encryptBlock, and everything
     * from byte 36 on is the body encrypted under the token.
     */
    private static byte[] requestBody(byte[] request, byte[] token) {
        assertEquals(request.length, Integer.parseInt(new String(request, 0, 4)));
        assertArrayEquals(RsaCodec.encryptBlock(token), Arrays.copyOfRange(request, 20, 36));
        return RsaCodec.decryptPayload(Arrays.copyOfRange(request, 36, request.length), token);
    }

    @Test
    public void readsKeysAndCardNumberThroughBothSteps() {
        // ReaderState.tagId is static, so each test sets it before building a codec; these four
        // bytes come back in the step-0 body after the step byte.
        ReaderState.tagId = new byte[] {1, 2, 3, 4};
        CardCodec codec = new CardCodec();

        byte[] request = codec.buildRequest(0);
        // Bytes 4-19 of the first request are the token that the later steps and every reply are
        // keyed with.
        byte[] token = Arrays.copyOfRange(request, 4, 20);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, requestBody(request, token));
        byte[] key0 = {10, 11, 12, 13, 14, 15};
        byte[] answer = PayonKeyServer.reply(token, 0, key0);
        // ResponseSender frames the answer by the length in header bytes 1-2.
        byte[] header = codec.decryptHeader(Arrays.copyOf(answer, 16));
        // Header bytes 1-2, read as a number, must equal the full answer length, or the answer
        // would be framed wrongly.
        assertEquals(answer.length, CardCodec.bytesToLong(Arrays.copyOfRange(header, 1, 3)));
        assertTrue(codec.parsePacket(0, answer));
        assertArrayEquals(key0, codec.keyEnc1);

        codec.reservedS = new byte[16];
        codec.reservedT = new byte[16];
        codec.block2 = new byte[16];
        // A marker value, so the block's place in the body can be found: it lands at offset 6 + 16
        // = 22, the start of the second 16-byte block.
        codec.reservedT[0] = 7;
        codec.requestType = 7;
        byte[] body = requestBody(codec.buildRequest(1), token);
        // One step byte, one type byte, four more bytes, then three 16-byte blocks: 2 + 4 + 48 =
        // 54.
        assertEquals(2 + 4 + 48, body.length);
        assertEquals(1, body[0]);
        assertEquals(7, body[1]);
        assertEquals(7, body[6 + 16]);

        byte[] cardKey = "0123456789ABCDEF".getBytes();
        byte[] key12 = {20, 21, 22, 23, 24, 25};
        // The step-1 payload is 22 bytes: key12 in bytes 0-5, the card key in bytes 6-21.
        byte[] payload = Arrays.copyOf(key12, 22);
        System.arraycopy(cardKey, 0, payload, 6, 16);
        assertTrue(codec.parsePacket(1, PayonKeyServer.reply(token, 0, payload)));
        assertArrayEquals(key12, codec.keyEnc2);

        // The card number is zero-padded to 48 bytes and encrypted under the card key from step 1;
        // the padding must not appear in getCardNo's result.
        byte[] blocks = RsaCodec.encryptPayload(Arrays.copyOf("9410123456789012".getBytes(), 48), cardKey);
        codec.block48 = Arrays.copyOfRange(blocks, 0, 16);
        codec.reservedW = Arrays.copyOfRange(blocks, 16, 32);
        codec.reservedX = Arrays.copyOfRange(blocks, 32, 48);
        codec.initSession();
        assertEquals("9410123456789012", new String(codec.getCardNo()));
    }

    @Test
    public void refusedOrShortAnswersFailTheStep() {
        ReaderState.tagId = new byte[] {1, 2, 3, 4};
        CardCodec codec = new CardCodec();
        byte[] token = Arrays.copyOfRange(codec.buildRequest(0), 4, 20);
        // Status 1 is refused; a step-1 answer of only 6 bytes lacks the card key; 16 zero bytes
        // are no valid answer.
        assertFalse(codec.parsePacket(0, PayonKeyServer.reply(token, 1, new byte[6])));
        assertFalse(codec.parsePacket(1, PayonKeyServer.reply(token, 0, new byte[6])));
        assertFalse(codec.parsePacket(0, new byte[16]));
        // The error code is written as three digits after the E, so 12 gives E012.
        assertEquals("E012", new String(codec.getErrorMessage(12)).substring(0, 4));
    }

    /** Data one byte past a block is padded with fifteen bytes, and all fifteen come off again. */
    @Test
    public void fifteenPadBytesAreRemoved() {
        // Only the length is compared; key and data are all zeros.
        assertEquals(17, RsaCodec.decryptPayload(RsaCodec.encryptPayload(new byte[17], new byte[16]), new byte[16]).length);
    }
}
