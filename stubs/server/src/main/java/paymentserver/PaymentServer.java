// Stand-in for the VAN and PG payment servers, on this machine: CommClient's link (ENQ, the
// CommNative frame, ACK/NAK/EOT/BEL) and TerminalClient's MessageLayouts messages (0200/0210,
// 0240/0250, 0940/0950), told apart by who speaks first. Plain Java; run on its own with
//   java -cp target/classes:target/test-classes paymentserver.PaymentServer [port ...]
// Rules: an amount ending in 99 is declined ("05"); approvals are numbered from 00000001 and kept
// once the client ACKs them; a cancel (or network cancel 153) must name a kept approval of the
// same kind, amount and card (a cancel that sends no card: kind and amount).
package paymentserver;

import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.socket.MessageLayouts;
import com.dranodex.secapps.util.ByteUtil;
import com.dranodex.secapps.util.ByteUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentServer {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final byte STX = 2, ENQ = 5, EOT = 4, ACK = 6, BEL = 7, DLE = 16, NAK = 21;
    private static final String FS = "\u001c";

    /** Fault switches for the frame rules: each counts down as it is used. */
    public volatile int badCheckDigits;   // answers sent with wrong check digits
    public volatile int nakRequests;      // requests answered with NAK as if garbled
    public volatile int withheldEots;     // ACKed approvals left without EOT

    /** A kept approval, by its number. */
    public static class Approval {
        public final int kind;
        public final String amount, card, tid;
        public volatile boolean cancelled;
        Approval(int kind, String amount, String card, String tid) {
            this.kind = kind; this.amount = amount; this.card = card; this.tid = tid;
        }
    }
    public final Map<String, Approval> approvals = new ConcurrentHashMap<String, Approval>();
    private final Map<String, String> terminals = new ConcurrentHashMap<String, String>(); // TID (144/0200) -> business no
    private int lastNumber = 0;

    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();

    public PaymentServer(int... ports) throws IOException {
        for (int port : ports) listeners.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        for (final ServerSocket ss : listeners) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    while (!ss.isClosed()) {
                        try {
                            final Socket s = ss.accept();
                            new Thread() { @Override public void run() { serve(s); } }.start();
                        } catch (IOException e) {
                            // closed
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() {
        for (ServerSocket ss : listeners) try { ss.close(); } catch (IOException e) { }
    }

    public static void main(String[] args) throws Exception {
        int[] ports = {5510, 5530, 5600, 32525};
        if (args.length > 0) {
            ports = new int[args.length];
            for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        }
        new PaymentServer(ports);
        System.out.println("Payment server stand-in on 127.0.0.1 ports " + java.util.Arrays.toString(ports));
        Thread.currentThread().join();
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first = -1;
            s.setSoTimeout(300);
            try { first = in.read(); } catch (SocketTimeoutException e) { }
            s.setSoTimeout(60 * 1000);
            if (first == STX) pgMessage(in, out);
            else if (first >= '0' && first <= '9') vanMessage(first, in, out);
            else if (first < 0) link(s, in, out);
        } catch (Exception e) {
            System.out.println("session ended: " + e);
        } finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    private static void control(OutputStream out, byte b, int count) throws IOException {
        byte[] c = new byte[count];
        java.util.Arrays.fill(c, b);
        out.write(c);
        out.flush();
    }

    /** Four equal control bytes as one, 0 for anything else, -1 at the end of the stream. */
    private static int readControl(DataInputStream in) throws IOException {
        byte[] c = new byte[4];
        try { in.readFully(c); } catch (IOException e) { return -1; }
        return (c[0] == c[1] && c[1] == c[2] && c[2] == c[3]) ? c[0] : 0;
    }

    /** CommClient's link: ENQ, request, answer, then NAK (resend), ACK (keep, EOT), BEL (keep, next request) or DLE. */
    private void link(Socket s, DataInputStream in, OutputStream out) throws IOException {
        control(out, ENQ, 4);
        while (true) {
            int b;
            do { b = in.read(); } while (b >= 0 && b != STX);
            if (b < 0) return;
            byte[] head = new byte[4];
            in.readFully(head);
            int len;
            try { len = Integer.parseInt(new String(head, EUC_KR)); } catch (NumberFormatException e) { len = 0; }
            if (len < 10) { control(out, NAK, 8); continue; }
            byte[] req = new byte[len];
            req[0] = STX;
            System.arraycopy(head, 0, req, 1, 4);
            in.readFully(req, 5, len - 5);
            String body = CommNative.frameBody(req);
            if (body == null || nakRequests > 0) {
                // Two NAK rounds: CommClient resends at the fifth NAK in a row.
                if (body != null) nakRequests--;
                control(out, NAK, 8);
                continue;
            }
            Runnable[] keep = new Runnable[1];
            byte[] answer = CommNative.frame(answer(body, s, keep)).getBytes(EUC_KR);
            int c;
            do {
                byte[] sent = answer.clone();
                if (badCheckDigits > 0) { badCheckDigits--; sent[sent.length - 1] ^= 1; }
                out.write(sent);
                out.flush();
                c = readControl(in);
            } while (c == NAK);
            if (c != ACK && c != BEL) return;
            if (keep[0] != null) keep[0].run();
            if (c == BEL) { control(out, ENQ, 4); continue; }
            if (keep[0] != null && withheldEots > 0) {
                withheldEots--;
                while (readControl(in) >= 0) { }
                return;
            }
            control(out, EOT, 4);
            return;
        }
    }

    private static Map<Integer, String> fields(String body) {
        Map<Integer, String> f = new TreeMap<Integer, String>();
        String[] parts = body.split(FS);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) f.put(Integer.valueOf(parts[i].substring(0, eq)), parts[i].substring(eq + 1));
        }
        return f;
    }

    private static boolean digits(String v, int min, int max) {
        return v != null && v.length() >= min && v.length() <= max && v.matches("[0-9]+");
    }

    private static String sha(String text, int hexChars) {
        try {
            return ByteUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(EUC_KR))).substring(0, hexChars);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int kind(int deal) {
        return (deal == 1 || deal == 2) ? 1 : (deal == 66 || deal == 67) ? 66 : 16;
    }

    private static String card(String track) {
        return track == null ? "" : track.split("[=D]")[0].replaceAll("[^0-9]", "");
    }

    private synchronized String nextNumber() {
        return String.format("%08d", ++lastNumber);
    }

    /** The answer body to a request body; keep[0] is what an ACK makes final. */
    private String answer(String body, Socket s, Runnable[] keep) {
        final int deal = Integer.parseInt(body.substring(0, 3));
        final Map<Integer, String> f = fields(body);
        Map<Integer, String> a = new TreeMap<Integer, String>();
        String code = "00", msg = "정상 처리되었습니다";
        final String amount = f.get(23003), pan = card(f.get(23013)), tid = f.get(1000);
        switch (deal) {
            case 1: case 16: case 66: case 96:
                if (!digits(amount, 1, 12) || Long.parseLong(amount) == 0) { code = "13"; msg = "금액 오류"; break; }
                if (!digits(pan, deal == 1 ? 8 : 13, deal == 16 ? 24 : 19)) { code = "14"; msg = "카드번호 오류"; break; } // 16: a Kakao Pay code has 24 digits
                if (amount.endsWith("99")) { code = "05"; msg = "승인 거절"; break; }
                final String no = nextNumber();
                keep[0] = new Runnable() { public void run() { approvals.put(no, new Approval(kind(deal), amount, pan, tid)); } };
                approved(a, no, pan, amount);
                break;
            case 2: case 17: case 67: case 100: {
                final Approval org = approvals.get(String.valueOf(f.get(23017)));
                if (org == null || org.kind != kind(deal)) { code = "80"; msg = "원거래 없음"; break; }
                if (org.cancelled) { code = "81"; msg = "기취소 거래"; break; }
                if (!org.amount.equals(amount) || (f.containsKey(23013) && !org.card.equals(pan))) { code = "82"; msg = "원거래 금액 또는 카드 불일치"; break; }
                keep[0] = new Runnable() { public void run() { org.cancelled = true; } };
                approved(a, nextNumber(), pan, amount);
                break;
            }
            case 153: {
                // The reversal copy is the approval request after its STX, as hex.
                String orgBody;
                try { orgBody = CommNative.frameBody(ByteUtils.hexToBytes("02" + f.get(3004))); } catch (Exception e) { orgBody = null; }
                final Approval org = approvals.get(String.valueOf(f.get(3000)));
                if (orgBody == null) { code = "30"; msg = "원거래 전문 오류"; break; }
                Map<Integer, String> of = fields(orgBody);
                if (org == null || org.cancelled || !org.amount.equals(of.get(23003)) || !org.card.equals(card(of.get(23013)))) { code = "80"; msg = "원거래 없음"; break; }
                keep[0] = new Runnable() { public void run() { org.cancelled = true; } };
                break;
            }
            case 144: {
                final String biz = f.get(23046);
                if (!digits(biz, 10, 10)) { code = "30"; msg = "사업자번호 오류"; break; }
                final String branch = "9" + biz.substring(1);
                keep[0] = new Runnable() { public void run() { terminals.put(branch, biz); } };
                String seed = biz + "|" + f.get(2000) + "|" + f.get(2001);
                a.put(24000, branch);
                a.put(24001, sha("WLC|" + seed, 16));
                a.put(24002, String.format("%02d", Math.abs(seed.hashCode()) % 100));
                a.put(24005, biz);
                a.put(24008, sha("KEY|" + seed, 32));
                a.put(24009, sha(seed, 64));
                a.put(24010, sha("IV|" + seed, 32));
                a.put(24011, sha("EXTRA|" + seed, 16));
                // Connection records (RS between, US within; two labels, then IP1, port1, IP2, port2): this server.
                byte[] ip = s.getLocalAddress().getAddress();
                String ip12 = String.format("%03d%03d%03d%03d", ip[0] & 0xFF, ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF);
                String conn = "\u001f" + ip12 + "\u001f" + s.getLocalPort() + "\u001f" + ip12 + "\u001f" + s.getLocalPort();
                a.put(24014, "N\u001fNORMAL" + conn + "\u001eB\u001fBONUS" + conn + "\u001eC\u001fCASH" + conn);
                break;
            }
            case 148:
                if (tid == null || !terminals.containsKey(tid)) { code = "83"; msg = "미등록 단말기"; break; }
                if (f.get(23030) == null || f.get(23030).length() == 0) { code = "30"; msg = "제품번호 오류"; break; }
                break;
            case 176: case 177:
                if (tid == null || f.get(23047) == null) { code = "30"; msg = "전문 오류"; break; }
                a.put(23048, sha(deal + "|" + tid + "|" + f.get(2000) + "|" + f.get(23047), 32));
                break;
            default:
                code = "30"; msg = "전문 오류";
        }
        if (a.containsKey(23034)) a.put(1000, tid); // an approval's answer names its terminal (kept for the previous-transaction cancel)
        a.put(23033, code);
        a.put(23040, "00".equals(code) ? "처리 완료" : "거래 거절");
        a.put(23041, msg);
        a.put(23011, new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
        StringBuilder out = new StringBuilder(String.format("%03d", deal));
        for (Map.Entry<Integer, String> e : a.entrySet()) out.append(FS).append(e.getKey()).append('=').append(e.getValue());
        return out.toString();
    }

    private static void approved(Map<Integer, String> a, String no, String pan, String amount) {
        String issuer = pan.startsWith("4") ? "0100비자" : pan.startsWith("5") ? "0200마스터" : "0300국내";
        a.put(23034, no);
        a.put(23038, issuer);
        a.put(23039, issuer);
        a.put(23035, "M" + no);
        a.put(23042, "Y");
        a.put(23049, pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) : pan);
        a.put(23071, amount);
    }

    /** TerminalClient's VAN messages: "NNNN" + 0200 (open) or 0240 (working key) + CR. */
    private void vanMessage(int first, DataInputStream in, OutputStream out) throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        byte[] msg = new byte[Integer.parseInt((char) first + new String(head, EUC_KR))];
        in.readFully(msg);
        String type = new String(msg, 3, 4, EUC_KR);
        LinkedHashMap<String, String> req = new LinkedHashMap<String, String>();
        MessageLayouts.getInstance().parseResponse(type, "90", msg, req);
        LinkedHashMap<String, String> r = new LinkedHashMap<String, String>();
        String tid = req.get("단말기번호"), biz = req.get("사업자번호");
        r.put("MESSAGETYPE", type.equals("0200") ? "0210" : "0250");
        r.put("전문관리번호", req.get("전문관리번호"));
        r.put("전문구분", "90");
        r.put("단말기번호", tid);
        if (type.equals("0200")) {
            boolean ok = digits(tid, 10, 10) && digits(biz, 10, 10) && digits(req.get("현재일자"), 8, 8) && digits(req.get("현재시간"), 6, 6);
            if (ok) terminals.put(tid, biz);
            r.put("사업자번호", ok ? biz : "0000000000");
            r.put("거래고유번호", String.format("%012d", Long.parseLong(nextNumber())));
            r.put("응답코드", ok ? "00" : "30");
            r.put("가맹점명", "가맹점" + (ok ? biz.substring(6) : ""));
            r.put("응답메세지1", String.format("%-30s", ok ? "정상" : "전문 오류"));
            r.put("응답메세지2", String.format("%-30s", ""));
            r.put("FILLER", String.format("%-20s", ""));
        } else {
            String key = terminals.get(tid);
            r.put("MASTERKEYINDEX", key == null ? "  " : String.format("%02d", Math.abs(key.hashCode()) % 100));
            r.put("WORKINGKEY", key == null ? String.format("%-16s", "") : sha("WK|" + tid + "|" + key, 16));
        }
        byte[] reply = new byte[4096];
        out.write(reply, 0, MessageLayouts.getInstance().buildMessage(r, reply, false));
        out.flush();
    }

    /** TerminalClient's PG message: 0940 (open) in the STX/CRC frame, answered with 0950. */
    private void pgMessage(DataInputStream in, OutputStream out) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        int size = Integer.parseInt(new String(head, EUC_KR));
        byte[] msg = new byte[size];
        msg[0] = STX;
        System.arraycopy(head, 0, msg, 1, 4);
        in.readFully(msg, 5, size - 5);
        LinkedHashMap<String, String> req = new LinkedHashMap<String, String>();
        MessageLayouts.getInstance().parseResponse("0940", "91", msg, req);
        String biz = req.get("사업자번호"), serial = req.get("단말기일련번호");
        boolean ok = new String(msg, size - 4, 4, EUC_KR).equals(String.format("%04d", ByteUtil.calculateCrc(msg, size - 4)))
                && digits(biz, 10, 10) && serial != null;
        LinkedHashMap<String, String> r = new LinkedHashMap<String, String>();
        r.put("MESSAGETYPE", "0950");
        r.put("거래구분코드", "91");
        r.put("부가정보코드", String.valueOf(req.get("부가정보코드")));
        r.put("단말기TYPE", String.format("%-2.2s", String.valueOf(req.get("단말기TYPE"))));
        r.put("단말기일련번호", String.format("%-10.10s", String.valueOf(serial)));
        r.put("전문추적번호", String.format("%-4.4s", String.valueOf(req.get("전문추적번호"))));
        r.put("거래고유번호", String.format("%012d", Long.parseLong(nextNumber())));
        r.put("거래일시", new SimpleDateFormat("yyyyMMddHHmmssS").format(new Date()).substring(0, 15));
        r.put("응답코드", ok ? "00" : "30");
        r.put("단말기번호", ok ? "9" + biz.substring(1) : "0000000000");
        r.put("사업자번호", ok ? biz : "0000000000");
        r.put("정산방식", "001");
        r.put("MASTERKEYINDEX", ok ? String.format("%02d", Math.abs(biz.hashCode()) % 100) : "  ");
        r.put("WORKINGKEY", ok ? sha("PG|" + biz + "|" + serial, 16) : String.format("%-16s", ""));
        if (ok) r.put("가맹점명", "가맹점" + biz.substring(6));
        r.put("화면메시지", ok ? "정상" : "전문 오류");
        r.put("출력제어코드", "1");
        byte[] reply = new byte[4096];
        out.write(reply, 0, MessageLayouts.getInstance().buildMessage(r, reply, true));
        out.flush();
    }
}
