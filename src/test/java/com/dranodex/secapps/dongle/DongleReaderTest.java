/*
 * Robolectric tests of the dongle protocol and two reader controls against a simulated bonded
 * reader. Events records each callback's name and data in two parallel lists, which the tests wait
 * on and inspect. One test drives DongleProtocol's framing and reassembly directly; one feeds
 * empty and short input to the BLE parsers; the rest run whole M230 and SJ flows on a connection
 * whose state is static, so tearDown must release it.
 */
package com.dranodex.secapps.dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dranodex.secapps.dongle.device.CardReaderDevice;
import com.dranodex.secapps.protocol.EmvResponse;
import com.dranodex.secapps.protocol.PacketReader;
import com.dranodex.secapps.protocol.RingFrameParser;
import com.dranodex.secapps.util.ByteUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DongleReaderTest {

    /** Records every callback as "name:arg". */
    static class Events implements DongleConnection.DongleCallback {
        /**
         * Same index in both lists: list holds "name:arg", data holds the object passed, or null.
         */
        final List<String> list = new ArrayList<>();
        final List<Object> data = new ArrayList<>();

        private void add(String e, Object d) { list.add(e); data.add(d); }
        public void onConnected() { add("connected", null); }
        public void onDisconnected() { add("disconnected", null); }
        public void onProgress(int p) { add("progress:" + p, null); }
        public void onResult(boolean r) { add("result:" + r, null); }
        public void onMessage(int id, String text) { add("message:" + id, text); }
        public void onPayload(int id, Object d) { add("payload:" + id, d); }
        public void onData(int id, Object d) { add("data:" + id, d); }
        public void onCode(int code) { add("code:" + code, null); }
        public void onFailure(int code) { add("info:" + code, null); }
        public void onConnectFailed() { add("connectFailed", null); }
    }

    private final Events events = new Events();
    private CardReaderDevice device;

    @After
    public void tearDown() {
        // The connection and the simulated device outlive a test, so both are released to keep the
        // next test from seeing a live link.
        BluetoothConnection.disconnect();
        if (device != null) {
            device.stop();
        }
    }

    private void await(String event) {
        await(() -> events.list.contains(event));
    }

    private void await(BooleanSupplier done) {
        // Up to 300 rounds, each advancing the main looper by 50 ms of fake time and sleeping 10
        // ms of real time so background threads can run; the assert then lists every event seen.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("events so far: " + events.list, done.getAsBoolean());
    }

    /**
     * The reader is bonded before the control is built, because the control connects as it starts;
     * terminal info is set only after "connected" arrives.
     */
    private <T extends DongleProtocol> T connect(String name, java.util.function.Supplier<T> control) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = CardReaderDevice.bond(name, "00:11:22:33:44:55", "S230000042");
        T c = control.get();
        await("connected");
        c.setTerminalInfo("TermCATID", "1234567890");
        return c;
    }

    @Test
    public void framesCarrySequenceCrcAndResumeAcrossReads() {
        List<byte[]> sent = new ArrayList<>();
        DongleProtocol p = new DongleProtocol();
        p.setCallback(events);
        p.setListener(new DongleProtocol.DongleListener() {
            // Each frame is stored trimmed to size, since the buffer may be longer than the frame.
            public void send(int size, byte[] buff) { sent.add(Arrays.copyOf(buff, size)); }
            public boolean isDeviceAvailable() { return true; }
            public String getDeviceInfo() { return null; }
            public void close() { }
            public void start() { }
            public void onReady() { }
            public void onTransactionNumber(long tranNumber) { }
            public void onError() { }
        });
        // Five aborts fill sent[0] to sent[4], so the abort-with-flag frame is sent.get(5).
        for (int i = 0; i < 5; i++) {
            p.sendAbort();
        }
        p.sendAbortWithFlag();
        // the sixth frame of a session is the abort-with-flag frame that SettingDongle sends as is
        assertArrayEquals(new byte[] {0x02, 0x06, 0x0B, 0x01, 0x0E, 0x01, 0x31, 0x00, 0x01, (byte) 0xF0, (byte) 0x98, (byte) 0xC7, 0x03},
                sent.get(5));

        // an info code split over two reads is taken once complete and acknowledged with 80 31 00
        byte[] info = {0x02, 0x01, 0x0E, 0x01, 0x0B, 0x01, (byte) 0x80, 0x00, 0x02, 0x31, (byte) 0xC1, 0x00, 0x00, 0x03};
        // Eight bytes leave the frame incomplete, so no callback may fire yet.
        p.onReceive(0, Arrays.copyOfRange(info, 0, 8));
        assertTrue(events.list.isEmpty());
        p.onReceive(0, Arrays.copyOfRange(info, 8, info.length));
        // The code byte 0xC1 read as a signed byte is 193 - 256 = -63, reported through onFailure.
        assertEquals(Arrays.asList("info:-63"), events.list);
        byte[] ack = sent.get(6);
        // The acknowledgement is the seventh frame sent; at offsets 6-10 it repeats the received
        // 80 00 02 31 and puts 00 where the info frame had C1.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x00, 0x02, 0x31, 0x00}, Arrays.copyOfRange(ack, 6, 11));
    }

    /** The BLE reader's parsers: a read with no new bytes, a frame with no data, packets shorter than their header. */
    @Test
    public void bleParsersTakeEmptyReadsEmptyFramesAndShortPackets() {
        RingFrameParser frames = new RingFrameParser();
        // Parsing before any bytes are written returns 0 rather than failing.
        assertEquals(0, frames.parse());
        // STX, one frame of one, length 0, sum 0, ETX
        frames.write(new byte[] {0x02, 0x01, 0x01, 0x00, 0x00, 0x03});
        assertEquals(2, frames.parse());
        PacketReader packets = new PacketReader();
        packets.write(frames.getData());
        // The empty frame gives the packet reader fewer bytes than a header, so parsePacket
        // returns null.
        assertNull(packets.parsePacket());
        // Both control bytes, on a response with four zero data bytes, must leave the result at 0.
        for (byte control : new byte[] {(byte) 0xC1, (byte) 0xB0}) {
            EmvResponse response = new EmvResponse(0, new byte[4]);
            response.handleControl(control);
            assertEquals(0, response.getResult());
        }
    }

    @Test
    public void m230ReadsAnIcCardWithPinAndTakesTheOnlineResult() throws Exception {
        Smtm230DongleControl c = connect("SMT-M230 0042", () -> new Smtm230DongleControl(events, null, null));
        Map<String, String> response = new HashMap<>();

        c.sendResetRequest();
        await("payload:-128");
        String record = new String((byte[]) events.data.get(events.list.indexOf("payload:-128")));
        // Characters 18-27 of the reset record hold the serial number the reader was bonded with.
        assertEquals("S230000042", record.substring(18, 28));

        c.setTransactionNumber(1004L);
        // The control writes its parsed response fields into this map, checked after the command
        // below.
        c.setResponseMap(response);
        c.sendPayment(false, "00", "00");
        device.present(CardReaderDevice.Card.parse("ic,9410123456789012,2812,pin"));
        // Both info codes, -63 and 1, must already have come before message 6.
        await("message:6");
        assertTrue(events.list.containsAll(Arrays.asList("info:-63", "info:1")));

        c.sendCommand("06123456FFFFFFFF");
        await("code:20");
        assertEquals("32", response.get("RES_CMD_TYPE"));
        // TlvParser's tag-name format is hidden in the first commit, so the card data is looked for by value
        assertTrue(response.containsValue(ByteUtils.bytesToHex("941012******9012".getBytes())));

        c.sendTransactionRequest("00", null, null, false);
        // The online result arrives as onResult(true).
        await("result:true");
    }

    @Test
    public void m230WithNoBondedReaderReports3001() {
        // The adapter is on but has no bonded devices, so building the control alone must end in
        // data:3001.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Smtm230DongleControl(events, null, null);
        await("data:3001");
    }

    @Test
    public void sjReportsASwipeAndACancel() throws Exception {
        SjDongleControl c = connect("SJ-250", () -> new SjDongleControl(events, null, null));
        c.sendPayment(false, "00", "00");
        device.present(CardReaderDevice.Card.parse("swipe,9410123456789012,2812"));
        await("code:-128");

        c.sendCancelRequest();
        // lastIndexOf reads the newest payload:-128, so an earlier one with the same id is not
        // taken for the cancel reply.
        await(() -> events.list.lastIndexOf("payload:-128") >= 0);
        assertArrayEquals(new byte[] {0x32, 0x00}, (byte[]) events.data.get(events.list.lastIndexOf("payload:-128")));
    }
}
