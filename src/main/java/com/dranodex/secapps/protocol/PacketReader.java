/*
 * Reassembles packets from a byte stream into EmvResponse objects. Callers push raw chunks with
 * write, which copies them into a 4096-byte circular buffer. parsePacket drains that buffer and
 * feeds each byte to a state machine whose position is kept in fields between calls, so a packet
 * split across several writes is still assembled. A packet is a 0x01 marker, a control byte, a
 * 0x02 marker, a two-byte big-endian length, the data and three trailing bytes; when the last
 * trailing byte arrives, the data is wrapped in an EmvResponse and decoded using the control byte.
 */
package com.dranodex.secapps.protocol;

import android.util.Log;

import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;

import java.util.Arrays;

public class PacketReader {

    final static String logTag = "";

    /** 쓰기 위치. */
    private int writeIndex = 0;

    /** 읽기 위치. */
    private int readIndex = 0;

    /** 내부 버퍼 크기. */
    private final int capacity = 4096;

    /** 내부 버퍼. */
    private byte[] ring = new byte[capacity];

    private final byte stateIdle = 0;
    private final byte stateSync = 1;
    private final byte stateType = 2;
    private final byte stateLenHi = 3;
    private final byte stateLenLo = 4;
    private final byte stateData = 5;
    private final byte stateEnd = 6;
    private final byte stateCheck = 7;
    private final byte stateFinal = 8;

    private final byte tagStart = 0x10;
    private final byte tagLen = 0x11;

    private final byte tagData = 0x12;
    private final byte ackA = 0x01;

    private final byte ackB = 0x02;
    private final byte ackC = 0x03;

    private final byte syncByte = 0x55;

    /**
     * Current parser step, one of the state constants above; steps mostly advance by incrementing,
     * so those constants must stay consecutive and in packet order.
     */
    private byte state = 0;

    private int packetLength = 0;

    private byte[] data = new byte[capacity];
    private int length = 0;
    private int dataIndex = 0;

    private byte packetType = 0;
    private byte checksum = 0x00;

    private byte spareA = 0;
    private byte spareB = 0;
    private byte spareC = 0;

    private byte[] copyData() {

        byte[] value = new byte[length];
        System.arraycopy(data, 0, value, 0, length);
        return value;
    }

    /**
     * 추출.
     * 
     * @return 데이터
     */
    private byte[] read() {

        byte[] value = new byte[0];

        // Pending byte count; capacity is added before the modulo so a write position that has
        // wrapped below the read position still gives a positive count, e.g. readIndex 4000 and
        // writeIndex 100 give 196.
        int len = (writeIndex + capacity - readIndex) % capacity;

        if (len > 0) {

            value = new byte[len];

            if (readIndex < writeIndex) {

                System.arraycopy(ring, readIndex, value, 0, len);

            } else {

                int fram = capacity - readIndex;
                System.arraycopy(ring, readIndex, value, 0, fram);
                System.arraycopy(ring, 0, value, fram, len - fram);

            }

        }

        readIndex = (readIndex + len) % capacity;

        return value;

    }

    /**
     * 가용 내부버퍼 확보.
     * 
     * @return 가용 내부버퍼
     */
    private int available() {
        return (writeIndex + capacity - readIndex) % capacity;
    }

    /**
     * 내부버퍼 삭제.
     */
    public void clear() {

        writeIndex = 0;
        readIndex = 0;
        Arrays.fill(ring, (byte) 0x00);

    }

    /**
     * 내부버퍼 입력.
     * 
     * @param value
     *            내부 데이터
     */
    public void write(byte[] value) {

        Logger.logBytes(logTag + "", value);

        if ((writeIndex + value.length) <= capacity) {

            System.arraycopy(value, 0, ring, writeIndex, value.length);

        } else {

            // Number of bytes that fit before the end of the ring; the remainder is written from
            // index 0.
            int temp = capacity - writeIndex;

            System.arraycopy(value, 0, ring, writeIndex, temp);
            System.arraycopy(value, temp, ring, 0, value.length - temp);

        }

        // Wraps the write position, e.g. writeIndex 4090 plus 10 bytes gives 4.
        writeIndex = (writeIndex + value.length) % capacity;

    }

    public EmvResponse parsePacket() {

        // Only the last packet completed in a call is returned, since later packets overwrite
        // this; null means no packet finished.
        EmvResponse resposne = null;

        do {

            byte[] array = read();

            for (byte rx : array) {

                switch (state) {

                case stateIdle:

                    // Any byte other than 0x01 is skipped here, which lets the parser
                    // resynchronise after stray bytes.
                    if (rx == 0x01) {

                        state++;

                    }

                    break;
                case stateSync:

                    // The byte after the 0x01 marker is kept as the control byte passed to
                    // EmvResponse.handleControl.
                    packetType = rx;

                    state++;

                    break;

                case stateType:

                    // If the third byte is not 0x02, the packet is dropped and the parser waits
                    // for 0x01 again.
                    if (rx == 0x02) {

                        state++;

                    } else {
                        state = 0;
                    }

                    break;

                case stateLenHi:

                    length = (rx & 0xFF) * 256;

                    state++;

                    break;

                case stateLenLo:

                    // The length is big-endian: bytes 0x01 0x02 give 258.
                    length += (rx & 0xFF);
                    checksum = 0;
                    dataIndex = 0;
                    // Lengths above the 4096-byte data array are rejected here, because the data
                    // step would otherwise write past the end of that array.
                    if (length > data.length) {
                        state = stateIdle;
                        break;
                    }
                    state++;
                    // A zero length skips the data step and goes straight to the trailing bytes.
                    if (length == 0)
                        state++;
                    break;

                case stateData:

                    data[dataIndex++] = rx;

                    if (dataIndex == length) {
                        state++;
                    }

                    break;

                // stateEnd, stateCheck and stateFinal each consume one trailing byte after the
                // data.
                case stateEnd:

                    checksum = rx;

                    state++;

                    break;

                case stateCheck:

                    state++;

                    break;

                case stateFinal:

                    // Packet complete. For example, 01 C1 02 00 06, six data bytes and three
                    // trailing bytes give a response holding those six bytes, decoded with control
                    // 0xC1.
                    state = 0;
                    Logger.log(logTag, "Packet type : 0x" + ByteUtils.toHexString(packetType) + " length :" + length);
                    // copyData gives the response its own array of length bytes, so later packets
                    // that reuse data do not change it.
                    resposne = new EmvResponse(0, copyData());
                    resposne.handleControl(packetType);

                    break;

                default:
                    break;

                }

            }

        } while (available() > 0);

        Log.e("BT_SDK", "SSTEP:" + state + " LEN:" + length + " IDX:" + dataIndex);

        return resposne;

    }

    /**
     * Empties the ring and restarts the search for 0x01, so any partly received packet is lost.
     */
    public void reset() {

        clear();

        state = stateIdle;

    }

}
