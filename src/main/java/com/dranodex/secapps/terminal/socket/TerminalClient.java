/*
 * Encodes a request with MessageLayouts, sends it on a new thread, reads back one framed reply and
 * posts the result to the caller's Handler. The reply is read by its length prefix, checked (STX
 * and CRC in PG format) and parsed with the reply type the request implies. Each socket carries
 * one exchange and is closed after it.
 */
package com.dranodex.secapps.terminal.socket;

import android.content.Context;
import android.os.Handler;

import com.dranodex.secapps.util.ByteUtil;
import com.dranodex.secapps.util.Logger;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Sends one MessageLayouts request over TCP and hands the parsed reply to a Handler as
 * Message{what = tranCode, arg1 = 1 or an error below, obj = the reply's fields}.
 * VAN format: "NNNN" + message + CR both ways (0200/0210, 0240/0250, class "90").
 * PG format (pgFormat): STX, size, fields, ETX, CRC both ways (0940/0950, class "91").
 */
public class TerminalClient {
    /**
     * Error codes delivered in the Message's arg1; 1 means the reply parsed with the expected
     * type.
     */
    public static final int ERR_CONNECT = -1;
    public static final int ERR_IO = -2;
    public static final int ERR_FRAME = -3;

    public TerminalClient(Context context) {
    }

    /** Returns 1 once the request is on its way, else buildMessage's error (-6, -100, -502). */
    public int sendRequest(final int tranCode, final Handler handler, LinkedHashMap<String, String> fields,
                           final String ip, final int port, final boolean pgFormat) {
        final byte[] out = new byte[4096];
        final int len = MessageLayouts.getInstance().buildMessage(fields, out, pgFormat);
        if (len < 0) return len;
        final String type = fields.get(MessageFieldTags.messageTypeTag);
        final String cls = pgFormat ? fields.get("거래구분코드") : fields.get(MessageFieldTags.messageClassTag);
        // The reply type is the request type plus 10, so "0200" expects "0210"; a type that is not
        // a number throws here, before any thread starts.
        final String replyType = String.format("%04d", Integer.parseInt(type) + 10);
        new Thread() {
            @Override
            public void run() {
                LinkedHashMap<String, String> reply = new LinkedHashMap<String, String>();
                int result = exchange(out, len, ip, port, pgFormat, replyType, cls, reply);
                // The reply map goes to the handler on failure too, holding whatever parseResponse
                // put in it, if anything.
                handler.obtainMessage(tranCode, result, 0, reply).sendToTarget();
            }
        }.start();
        return 1;
    }

    private static int exchange(byte[] out, int len, String ip, int port, boolean pgFormat,
                                String replyType, String cls, LinkedHashMap<String, String> reply) {
        Socket socket = new Socket();
        try {
            try {
                socket.connect(new InetSocketAddress(ip, port), 10 * 1000);
            } catch (Exception e) {
                Logger.log("TerminalClient", "connect " + ip + ":" + port + " " + e);
                return ERR_CONNECT;
            }
            // Connect waits up to 10 s and each read up to 30 s; a read timeout ends as ERR_IO.
            socket.setSoTimeout(30 * 1000);
            socket.getOutputStream().write(out, 0, len);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[pgFormat ? 5 : 4];
            in.readFully(head);
            // VAN: four digits counting the bytes after them, so "0150" reads 154 bytes in all;
            // PG: STX, then four digits giving the whole frame's length, CRC included.
            int size = Integer.parseInt(new String(head, pgFormat ? 1 : 0, 4, "euc-kr"));
            if (pgFormat && (head[0] != 0x02 || size < 10)) return ERR_FRAME;
            byte[] msg = new byte[pgFormat ? size : size + 4];
            System.arraycopy(head, 0, msg, 0, head.length);
            in.readFully(msg, head.length, msg.length - head.length);
            // The frame's last four bytes must equal the CRC of all bytes before them, written as
            // four decimal digits.
            if (pgFormat && !new String(msg, size - 4, 4, "euc-kr").equals(String.format("%04d", ByteUtil.calculateCrc(msg, size - 4)))) return ERR_FRAME;
            // The VAN reply is parsed after its length prefix.
            byte[] body = pgFormat ? msg : Arrays.copyOfRange(msg, 4, msg.length);
            MessageLayouts.getInstance().parseResponse(replyType, cls, body, reply);
            return replyType.equals(reply.get(MessageFieldTags.messageTypeTag)) ? 1 : ERR_FRAME;
        } catch (NumberFormatException e) {
            return ERR_FRAME;
        } catch (Exception e) {
            Logger.log("TerminalClient", "exchange " + e);
            return ERR_IO;
        } finally {
            try { socket.close(); } catch (Exception e) { }
        }
    }
}
