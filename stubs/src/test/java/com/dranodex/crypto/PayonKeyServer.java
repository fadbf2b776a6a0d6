// Stand-in for the PAYON key server that MifareReader's ResponseSender reaches on port 5602: it issues
// MIFARE cards (MifareTag) and, per CardCodec's exchange, answers step 0 with key A of sector 0 and
// step 1 with key A of sector 12 and the card key of blocks 48 to 50. A tag it did not issue, or
// blocks whose block 0 does not start with the tag id, get result 1.
package com.dranodex.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class PayonKeyServer {
    private final ServerSocket listener;
    private final Map<String, byte[][]> issued = new ConcurrentHashMap<String, byte[][]>(); // tag id -> key A 0, key A 12, card key

    public PayonKeyServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!listener.isClosed()) {
                    try (Socket socket = listener.accept()) {
                        answer(socket);
                    } catch (IOException e) {
                        // closed, or the reader hung up
                    }
                }
            }
        }, "payon-key-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** A new card with this tag id holding the card number; blocks 0 to 2 as the reader reads them. */
    public MifareTag issue(byte[] tagId, String cardNo) {
        Random random = new Random();
        byte[][] keys = {new byte[6], new byte[6], new byte[16]};
        for (byte[] key : keys) random.nextBytes(key);
        issued.put(Arrays.toString(tagId), keys);
        MifareTag tag = new MifareTag(tagId);
        tag.setKeyA(0, keys[0]);
        tag.setKeyA(12, keys[1]);
        byte[] block0 = Arrays.copyOf(tagId, 16);
        tag.setBlock(0, block0);
        tag.setBlock(1, new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        tag.setBlock(2, new byte[16]);
        byte[] sealed = RsaCodec.encryptPayload(Arrays.copyOf(cardNo.getBytes(), 48), keys[2]);
        for (int i = 0; i < 3; i++) tag.setBlock(48 + i, Arrays.copyOfRange(sealed, 16 * i, 16 * i + 16));
        return tag;
    }

    private void answer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] request = new byte[Integer.parseInt(new String(length)) - 4];
        in.readFully(request);
        byte[] token = Arrays.copyOfRange(request, 0, 16);
        byte[] body = Arrays.equals(RsaCodec.encryptBlock(token), Arrays.copyOfRange(request, 16, 32))
                ? RsaCodec.decryptPayload(Arrays.copyOfRange(request, 32, request.length), token) : null;
        byte[] reply = reply(token, 1, new byte[1]);
        if (body != null && body.length > 1 && body[0] == 0) {
            byte[][] keys = issued.get(Arrays.toString(Arrays.copyOfRange(body, 1, body.length)));
            if (keys != null) reply = reply(token, 0, keys[0]);
        } else if (body != null && body.length > 50 && body[0] == 1) {
            byte[] tagId = Arrays.copyOfRange(body, 2, body.length - 48);
            byte[][] keys = issued.get(Arrays.toString(tagId));
            if (keys != null && Arrays.equals(tagId, Arrays.copyOfRange(body, body.length - 48, body.length - 48 + tagId.length))) {
                byte[] payload = Arrays.copyOf(keys[1], 22);
                System.arraycopy(keys[2], 0, payload, 6, 16);
                reply = reply(token, 0, payload);
            }
        }
        socket.getOutputStream().write(reply);
        socket.getOutputStream().flush();
    }

    /** A reply as CardCodec reads it: the sealed 16-byte header (result, total length), then the sealed body. */
    static byte[] reply(byte[] token, int result, byte[] payload) {
        byte[] body = RsaCodec.encryptPayload(payload, token);
        byte[] header = new byte[16];
        header[0] = (byte) result;
        header[1] = (byte) ((16 + body.length) >> 8);
        header[2] = (byte) (16 + body.length);
        byte[] reply = Arrays.copyOf(RsaCodec.encryptPayload(header, token), 16 + body.length);
        System.arraycopy(body, 0, reply, 16, body.length);
        return reply;
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
