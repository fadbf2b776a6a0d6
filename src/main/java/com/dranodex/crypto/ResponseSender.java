package com.dranodex.crypto;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public final class ResponseSender implements Runnable {
    private byte[] request;
    private byte[] response;
    private String host = "";
    private int port = 0;
    private boolean connected = false;
    private boolean targetSet = false;
    private int step = 0;
    private CardCodec processor;
    private Handler handler;
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;

    protected ResponseSender(CardCodec delegate, Handler handler) {
        this.processor = delegate;
        this.handler = handler;
    }

    static String toHex(byte[] data, int length) {
        int s_data;
        String hexString;
        String result = "";
        for (int i = 0; i < length; i++) {
            if (data[i] < 0) {
                s_data = data[i] + 256;
            } else {
                s_data = data[i] + 0;
            }
            hexString = Integer.toHexString(s_data);
            if (hexString.length() < 2) {
                hexString = "0" + hexString;
            }
            if (hexString.length() > 2) {
                hexString = hexString.substring(hexString.length() - 2);
            }
            result = String.valueOf(result) + hexString + " ";
        }
        return result;
    }

    private void sendMessage(int what, int arg1, int arg2, byte[] data) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        this.handler.sendMessage(message);
    }

    private static void log(String msg) {
        if (ReaderState.debugEnabled) {
            Log.i("NFC", msg);
        }
    }

    private boolean sendData() {
        log("send_data() > len_pkg : " + this.request.length);
        log("send_data() > len_pkg : " + toHex(this.request, this.request.length));
        try {
            this.output.write(this.request);
            this.output.flush();
            log("send_data() > OK : ");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean connect(String host, int port) {
        if (this.connected) {
            return true;
        }
        log("netConnect() : " + host + ":" + port);
        InetSocketAddress inetSocketAddress = null;
        try {
            inetSocketAddress = new InetSocketAddress(InetAddress.getByName(host), port);
            this.socket = new Socket();
            this.socket.connect(inetSocketAddress, 2000);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
            log("netConnect Success!!");
            this.connected = true;
            return true;
        } catch (Exception e) {
            log("netConnect Fail");
            return false;
        }
    }

    private byte[] receiveData() {
        int len_pkg = 0;
        log("recv_data() > ----------------------------------> ///");
        try {
            byte[] chunk = new byte[1024];
            byte[] buffer = new byte[1024];
            int recv_len = 0;
            while (true) {
                int len = this.input.read(chunk);
                if (len < 0) {
                    return null;
                }
                if (len > 0) {
                    if (recv_len + len > buffer.length) {
                        buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, recv_len + len));
                    }
                    System.arraycopy(chunk, 0, buffer, recv_len, len);
                    recv_len += len;
                    log("recv_data() > len : " + len);
                    if (recv_len > 16 && len_pkg == 0) {
                        // Early steps carry the length inside an encrypted header, later ones as 4 ASCII digits
                        if (this.step < 3) {
                            byte[] replyb = new byte[16];
                            byte[] lenb = new byte[2];
                            System.arraycopy(buffer, 0, replyb, 0, 16);
                            System.arraycopy(this.processor.decryptHeader(replyb), 1, lenb, 0, 2);
                            len_pkg = (int) CardCodec.bytesToLong(lenb);
                        } else {
                            len_pkg = Integer.parseInt(new String(buffer, 0, 4));
                        }
                        log("len_pkg = " + len_pkg);
                    }
                    if (recv_len > 16 && recv_len >= len_pkg) {
                        break;
                    }
                }
                Thread.sleep(10);
            }
            byte[] finalReply = new byte[recv_len];
            System.arraycopy(buffer, 0, finalReply, 0, recv_len);
            log("recv_data() > : " + toHex(finalReply, finalReply.length));
            return finalReply;
        } catch (Exception e) {
            return null;
        }
    }

    private void disconnect() {
        try {
            this.input.close();
            this.output.close();
            this.socket.close();
        } catch (Exception e) {
        }
        this.connected = false;
    }

    protected final void startRequest(int step, byte[] request) {
        this.step = step;
        this.request = request;
        new Thread(this).start();
    }

    protected final void setTarget(String host, int port) {
        this.host = host;
        this.port = port;
        this.targetSet = true;
    }

    @Override
    public final void run() {
        try {
            if (this.step < 4) {
                if (!connect(this.host, this.port)) {
                    sendMessage(-1, -1, 1, null);
                    return;
                }
                if (!sendData()) {
                    disconnect();
                    sendMessage(-1, -1, 10, null);
                    return;
                }
                this.response = receiveData();
                if (this.response != null) {
                    sendMessage(this.step + 1, this.response.length, 0, this.response);
                } else {
                    sendMessage(-1, -1, 11, null);
                }
                disconnect();
            }
        } catch (Exception e2) {
            sendMessage(-1, -1, 10, null);
        }
    }
}
