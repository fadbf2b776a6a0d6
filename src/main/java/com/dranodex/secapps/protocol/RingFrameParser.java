/*
 * Assembles a message carried in one or more numbered frames from a byte stream. write copies
 * chunks into a 4096-byte circular buffer, and parse drains that buffer through a byte-by-byte
 * state machine whose position is kept in fields between calls. getData returns a copy of the
 * message bytes gathered so far. A frame is 0x02, the total frame count, this frame's number, a
 * one-byte length, the data, a checksum and one closing byte. A frame whose checksum matches is
 * appended to the message, frame number 1 starts a new message, and parse reports whether the
 * message is partial or complete.
 */
package com.dranodex.secapps.protocol;

import java.util.Arrays;

/**
 * 링 버퍼.
 * 
 * 
 */
public class RingFrameParser {

    /** 쓰기 위치. */
    private int writeIndex = 0;

    /** 읽기 위치. */
    private int readIndex = 0;

    /** 내부 버퍼 크기. */
    private final int capacity = 4096;

    /** 내부 버퍼. */
    private byte[] ring = new byte[capacity];

    private final byte ETX = 0x07;
    private final byte STX = 0x02;

    private final byte DATA = 0x05;

    private final byte TYPE = 0x10;
    private final byte LENGTH = 0x11;
    private final byte COUNT = 0x12;

    private final byte CHECK = 0x06;

    /**
     * The state values reuse the byte constants above only as step identifiers; apart from the
     * 0x02 start test, their values are not compared with bytes on the wire.
     */
    private byte state = STX;

    private final byte[] data = new byte[1024];
    private int dataLength = 0;

    private final byte[] frame = new byte[2048];
    private int frameLength = 0;
    private int frameIndex = 0;

    private byte chk = 0x00;

    private byte type = 0;

    /**
     * 추출.
     * 
     * @return 데이터
     */
    private byte[] read() {

        byte[] value = new byte[0];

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

        if ((writeIndex + value.length) <= capacity) {

            System.arraycopy(value, 0, ring, writeIndex, value.length);

        } else {

            int temp = capacity - writeIndex;

            System.arraycopy(value, 0, ring, writeIndex, temp);
            System.arraycopy(value, temp, ring, 0, value.length - temp);

        }

        writeIndex = (writeIndex + value.length) % capacity;

    }

    private byte sum = 0x00;

    /**
     * 데이터.
     * 
     * @return 데이터.
     */
    public byte[] getData() {

        // Returns a copy of the first dataLength bytes, so callers cannot alter the accumulation
        // buffer.
        byte[] value = new byte[dataLength];

        System.arraycopy(data, 0x00, value, 0x00, dataLength);

        return value;

    }

    private byte count2 = 0;

    /**
     * 파싱
     * <p>
     * 링버퍼로부터 가져온 데이터를 전문형태로 생성한다.
     * <p>
     * 추출된 데이터가 운영에 전문 조건에 합당할 경우 데이터를 내부에 적재한다.
     * 
     * @return 내부버퍼의 상태
     */
    public int parse() {

        // 0 means no frame finished in this call, 1 a verified frame that is not the last, 2 the
        // last frame (its number equals the total count), and -1 a message that would exceed the
        // 1024-byte buffer; when several frames finish in one call, the code from the last one is
        // returned.
        int returnCode = 0;

        do {

            byte[] array = read();

            for (byte rx : array) {

                switch (state) {

                case STX: // 1

                    if (rx == 0x02) {

                        state = TYPE;

                    }

                    break;
                case TYPE: // 2

                    type = rx;

                    state = LENGTH;

                    break;

                case LENGTH: // 3

                    count2 = rx;
                    state = COUNT;
                    // A frame number above the announced total drops the frame, and the parser
                    // waits for the next 0x02.
                    if (count2 > type)
                        state = STX;
                    break;

                case COUNT: // 4

                    frameLength = rx & 0xff;

                    state = DATA;
                    // A zero-length frame goes straight to the checksum byte.
                    if (frameLength == 0)
                        state = CHECK;

                    sum = 0x00;

                    frameIndex = 0;

                    break;

                case DATA: // 5

                    // The checksum is the byte sum of the data, wrapping modulo 256; e.g. 0x0A,
                    // 0x0B and 0x0C sum to 0x21. sum is cleared at the length byte.
                    sum += rx;

                    frame[frameIndex++] = rx;

                    if (frameIndex == frameLength) {

                        state = CHECK;

                    }

                    break;

                case CHECK:

                    chk = rx;

                    state = ETX;

                    break;

                case ETX:

                    // The closing byte is not inspected; whatever value it has, it ends the frame.
                    state = STX;

                    if (sum == chk) {

                        // Frame number 1 starts a new message and discards bytes kept from an
                        // earlier one.
                        if (count2 == 0x01) {
                            dataLength = 0;
                        }
                        if (data.length < dataLength + frameLength) {
                            // This returns at once; the rest of this chunk has already been
                            // removed from the ring by read and is not parsed.
                            return -1;
                        }
                        System.arraycopy(frame, 0x00, data, dataLength, frameLength);

                        dataLength += frameLength;

                        // Example: 02 02 01 03 0A 0B 0C 21 03 stores 0A0B0C and gives 1; then 02
                        // 02 02 01 FF FF 03 appends FF and gives 2.
                        if (count2 == type) {
                            returnCode = 2;
                        } else {
                            returnCode = 1;
                        }

                    } else {

                        // On a checksum mismatch the ring is emptied, but bytes already copied
                        // into array still run through the loop, starting from the 0x02 search;
                        // data gathered from earlier frames is kept.
                        reset();

                    }

                    break;

                default:
                    break;

                }

            }

        } while (available() > 0);

        return returnCode;

    }

    public void reset() {

        clear();

        state = STX;

    }

}
