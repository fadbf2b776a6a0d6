/*
 * Turns a byte array into a buffer of samples on a 44100-per-second grid. encodePayload sizes the
 * buffer and frames the data with optional zero bytes, a 0x01 start byte and closing zero bytes.
 * It sends each byte to writeByte, which picks one of three bit encodings by frequency: 8-byte
 * symbols near 11025 Hz, 6-byte symbols near 14700 Hz, or head/tail sample pairs for any other
 * frequency. The two symbol encodings share the static phaseState, so each bit's symbol depends on
 * the bits before it, and encodePayload resets that state at the start of each call.
 */
package com.bbpos.payfun;

final class ToneEncoder {
    /**
     * Head and tail pairs for writeBitSamples. The ALT set is used when alternating is true and
     * the FLAT set otherwise, and each step of a bit writes one two-byte pair.
     */
    private static final byte[] ALT_ZERO_TAIL =
            new byte[]{-5, 5};
    private static final byte[] ALT_ZERO_HEAD =
            new byte[]{5, -5};
    private static final byte[] ALT_ONE_TAIL =
            new byte[]{5, -5};
    private static final byte[] ALT_ONE_HEAD =
            new byte[]{-5, 5};
    private static final byte[] FLAT_ZERO_TAIL =
            new byte[]{-5, -5};
    private static final byte[] FLAT_ZERO_HEAD =
            new byte[]{5, 5};
    private static final byte[] FLAT_ONE_TAIL =
            new byte[]{5, 5};
    private static final byte[] FLAT_ONE_HEAD =
            new byte[]{-5, -5};

    // [0]: last bit written, [1]: index of the last symbol written
    private static byte[] phaseState = new byte[]{0, 0};


    /**
     * Eight-byte symbols used by writeSymbol8 when symbolMode is 0; the SQUARE set below replaces
     * them for any other mode. writeBit chooses the index, 0 to 3.
     */
    private static final byte[] SYMBOL8_0 =
            new byte[]{-128, -128, 0, 0, -128, -128, -1, -1};
    private static final byte[] SYMBOL8_1 =
            new byte[]{-128, -128, -1, -1, -128, -128, 0, 0};
    private static final byte[] SYMBOL8_2 =
            new byte[]{-128, -128, 38, 38, 0, 0, 38, 38};
    private static final byte[] SYMBOL8_3 =
            new byte[]{-128, -128, -38, -38, -1, -1, -38, -38};

    private static final byte[] SQUARE_SYMBOL8_0 =
            new byte[]{0, 0, 0, 0, -1, -1, -1, -1};
    private static final byte[] SQUARE_SYMBOL8_1 =
            new byte[]{-1, -1, -1, -1, 0, 0, 0, 0};
    private static final byte[] SQUARE_SYMBOL8_2 =
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] SQUARE_SYMBOL8_3 =
            new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Six-byte symbols that writeSymbol6 writes for the encoding near 14700 Hz; writePhaseBit
     * chooses the index.
     */
    private static final byte[] SYMBOL6_0 =
            new byte[]{-128, -128, 0, 0, -1, -1};
    private static final byte[] SYMBOL6_1 =
            new byte[]{-128, -128, -1, -1, 0, 0};
    private static final byte[] SYMBOL6_2 =
            new byte[]{-128, -128, 0, 0, 0, 0};
    private static final byte[] SYMBOL6_3 =
            new byte[]{-128, -128, -1, -1, -1, -1};

    private static final byte[] ZERO_PAIR = new byte[0];

    private static final char[] HALF_FULL_PAIR = new char[]{0, 0};

    private static final char[] FULL_PAIR = new char[]{255, 255};

    private static final char[] HALF_UP_PAIR = new char[]{0, 255};

    private static final char[] HALF_DOWN_PAIR = new char[]{255, 0};

    // Writes the eight bits of a byte, most significant first, in the encoding chosen by the frequency.
    private static int writeByte(byte[] samples, int offset, byte value, double frequency, boolean alternating, int symbolMode) {
        // Starts at the top bit, so the value 0x01 goes out as seven zero bits followed by a one.
        int mask = 128;
        for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
            // The byte is sign-extended to an int, but masks of 128 or less keep only its low
            // eight bits, so negative bytes encode correctly.
            boolean one = (value & mask) > 0;
            // Open 2 Hz bands select the encodings for 11025 and 14700. In those two, the returned
            // offset counts bytes; for any other frequency it counts two-byte steps.
            if ((frequency > 11024.0D) && (frequency < 11026.0D))
                offset = writeBit(samples, offset, one, frequency, alternating, symbolMode);
            else if ((frequency > 14699.0D) && (frequency < 14701.0D))
                offset = writePhaseBit(samples, offset, one, frequency, alternating);
            else
                offset = writeBitSamples(samples, offset, one, frequency, alternating);
            mask >>= 1;
        }
        return offset;
    }

    /**
     * Copies one six-byte symbol to offset and returns offset + 6. Any symbol other than 0, 1 or 2
     * selects SYMBOL6_3. If the six bytes would run past the end of samples, nothing is written
     * and offset comes back unchanged.
     */
    private static int writeSymbol6(byte[] samples, int offset, int symbol) {
        if (offset + 5 >= samples.length)
            return offset;
        if (symbol == 0) {
            samples[offset] = SYMBOL6_0[0];
            samples[(offset + 1)] = SYMBOL6_0[1];
            samples[(offset + 2)] = SYMBOL6_0[2];
            samples[(offset + 3)] = SYMBOL6_0[3];
            samples[(offset + 4)] = SYMBOL6_0[4];
            samples[(offset + 5)] = SYMBOL6_0[5];
        } else if (symbol == 1) {
            samples[offset] = SYMBOL6_1[0];
            samples[(offset + 1)] = SYMBOL6_1[1];
            samples[(offset + 2)] = SYMBOL6_1[2];
            samples[(offset + 3)] = SYMBOL6_1[3];
            samples[(offset + 4)] = SYMBOL6_1[4];
            samples[(offset + 5)] = SYMBOL6_1[5];
        } else if (symbol == 2) {
            samples[offset] = SYMBOL6_2[0];
            samples[(offset + 1)] = SYMBOL6_2[1];
            samples[(offset + 2)] = SYMBOL6_2[2];
            samples[(offset + 3)] = SYMBOL6_2[3];
            samples[(offset + 4)] = SYMBOL6_2[4];
            samples[(offset + 5)] = SYMBOL6_2[5];
        } else {
            samples[offset] = SYMBOL6_3[0];
            samples[(offset + 1)] = SYMBOL6_3[1];
            samples[(offset + 2)] = SYMBOL6_3[2];
            samples[(offset + 3)] = SYMBOL6_3[3];
            samples[(offset + 4)] = SYMBOL6_3[4];
            samples[(offset + 5)] = SYMBOL6_3[5];
        }
        return offset + 6;
    }

    /**
     * Works like writeSymbol6 but with eight bytes: symbolMode 0 picks the SYMBOL8 set and any
     * other mode the SQUARE set. A symbol that would not fit leaves the buffer untouched and
     * returns offset unchanged.
     */
    private static int writeSymbol8(byte[] samples, int offset, int symbol, int symbolMode) {
        if (symbolMode == 0) {
            // offset + 7 is the last index written. With a 448-byte buffer, offset 440 still fits
            // and offset 441 is skipped.
            if (offset + 7 >= samples.length)
                return offset;
            if (symbol == 0) {
                samples[offset] = SYMBOL8_0[0];
                samples[(offset + 1)] = SYMBOL8_0[1];
                samples[(offset + 2)] = SYMBOL8_0[2];
                samples[(offset + 3)] = SYMBOL8_0[3];
                samples[(offset + 4)] = SYMBOL8_0[4];
                samples[(offset + 5)] = SYMBOL8_0[5];
                samples[(offset + 6)] = SYMBOL8_0[6];
                samples[(offset + 7)] = SYMBOL8_0[7];
            } else if (symbol == 1) {
                samples[offset] = SYMBOL8_1[0];
                samples[(offset + 1)] = SYMBOL8_1[1];
                samples[(offset + 2)] = SYMBOL8_1[2];
                samples[(offset + 3)] = SYMBOL8_1[3];
                samples[(offset + 4)] = SYMBOL8_1[4];
                samples[(offset + 5)] = SYMBOL8_1[5];
                samples[(offset + 6)] = SYMBOL8_1[6];
                samples[(offset + 7)] = SYMBOL8_1[7];
            } else if (symbol == 2) {
                samples[offset] = SYMBOL8_2[0];
                samples[(offset + 1)] = SYMBOL8_2[1];
                samples[(offset + 2)] = SYMBOL8_2[2];
                samples[(offset + 3)] = SYMBOL8_2[3];
                samples[(offset + 4)] = SYMBOL8_2[4];
                samples[(offset + 5)] = SYMBOL8_2[5];
                samples[(offset + 6)] = SYMBOL8_2[6];
                samples[(offset + 7)] = SYMBOL8_2[7];
            } else {
                samples[offset] = SYMBOL8_3[0];
                samples[(offset + 1)] = SYMBOL8_3[1];
                samples[(offset + 2)] = SYMBOL8_3[2];
                samples[(offset + 3)] = SYMBOL8_3[3];
                samples[(offset + 4)] = SYMBOL8_3[4];
                samples[(offset + 5)] = SYMBOL8_3[5];
                samples[(offset + 6)] = SYMBOL8_3[6];
                samples[(offset + 7)] = SYMBOL8_3[7];
            }
        } else {
            if (offset + 7 >= samples.length)
                return offset;
            if (symbol == 0) {
                samples[offset] = SQUARE_SYMBOL8_0[0];
                samples[(offset + 1)] = SQUARE_SYMBOL8_0[1];
                samples[(offset + 2)] = SQUARE_SYMBOL8_0[2];
                samples[(offset + 3)] = SQUARE_SYMBOL8_0[3];
                samples[(offset + 4)] = SQUARE_SYMBOL8_0[4];
                samples[(offset + 5)] = SQUARE_SYMBOL8_0[5];
                samples[(offset + 6)] = SQUARE_SYMBOL8_0[6];
                samples[(offset + 7)] = SQUARE_SYMBOL8_0[7];
            } else if (symbol == 1) {
                samples[offset] = SQUARE_SYMBOL8_1[0];
                samples[(offset + 1)] = SQUARE_SYMBOL8_1[1];
                samples[(offset + 2)] = SQUARE_SYMBOL8_1[2];
                samples[(offset + 3)] = SQUARE_SYMBOL8_1[3];
                samples[(offset + 4)] = SQUARE_SYMBOL8_1[4];
                samples[(offset + 5)] = SQUARE_SYMBOL8_1[5];
                samples[(offset + 6)] = SQUARE_SYMBOL8_1[6];
                samples[(offset + 7)] = SQUARE_SYMBOL8_1[7];
            } else if (symbol == 2) {
                samples[offset] = SQUARE_SYMBOL8_2[0];
                samples[(offset + 1)] = SQUARE_SYMBOL8_2[1];
                samples[(offset + 2)] = SQUARE_SYMBOL8_2[2];
                samples[(offset + 3)] = SQUARE_SYMBOL8_2[3];
                samples[(offset + 4)] = SQUARE_SYMBOL8_2[4];
                samples[(offset + 5)] = SQUARE_SYMBOL8_2[5];
                samples[(offset + 6)] = SQUARE_SYMBOL8_2[6];
                samples[(offset + 7)] = SQUARE_SYMBOL8_2[7];
            } else {
                samples[offset] = SQUARE_SYMBOL8_3[0];
                samples[(offset + 1)] = SQUARE_SYMBOL8_3[1];
                samples[(offset + 2)] = SQUARE_SYMBOL8_3[2];
                samples[(offset + 3)] = SQUARE_SYMBOL8_3[3];
                samples[(offset + 4)] = SQUARE_SYMBOL8_3[4];
                samples[(offset + 5)] = SQUARE_SYMBOL8_3[5];
                samples[(offset + 6)] = SQUARE_SYMBOL8_3[6];
                samples[(offset + 7)] = SQUARE_SYMBOL8_3[7];
            }
        }
        return offset + 8;
    }

    /**
     * Writes one bit as a run of two-byte steps. offset and the returned end both count steps, and
     * step m lands at bytes m*2 and m*2+1. There is no bounds check here; encodePayload sizes the
     * buffer so every step fits.
     */
    private static int writeBitSamples(byte[] samples, int offset, boolean one, double frequency, boolean alternating) {
        byte[] zeroTail = null;
        byte[] zeroHead = null;
        byte[] oneTail = null;
        byte[] oneHead = null;
        if (alternating) {
            zeroTail = ALT_ZERO_TAIL;
            zeroHead = ALT_ZERO_HEAD;
            oneTail = ALT_ONE_TAIL;
            oneHead = ALT_ONE_HEAD;
        } else {
            zeroTail = FLAT_ZERO_TAIL;
            zeroHead = FLAT_ZERO_HEAD;
            oneTail = FLAT_ONE_TAIL;
            oneHead = FLAT_ONE_HEAD;
        }
        // The bit ends at the sample just past the next bit boundary on the 44.1 kHz grid;
        // its first half takes the head pattern, the second half the tail pattern.
        double position = offset;
        // Example at 2205 Hz: from offset 0 the boundary is (0 + 1) * 44100, so end is 20 and
        // middle is 10. Steps 0 to 9 take the head and 10 to 19 the tail, and from offset 20 the
        // next end is 40.
        double boundary = ((int) Math.ceil(position * frequency / 44100.0D) + 1) * 44100;
        int end = (int) (boundary / frequency);
        // (end - offset) / 2 uses integer division, so an odd step count puts the extra step in
        // the tail; Math.round of that int changes nothing.
        int middle = Math.round((end - offset) / 2 + offset);
        int m;
        for (m = offset; m < middle; m++)
            if (one)
                System.arraycopy(oneHead, 0, samples, m * 2, 2);
            else
                System.arraycopy(zeroHead, 0, samples, m * 2, 2);
        for (; m < end; m++)
            if (one)
                System.arraycopy(oneTail, 0, samples, m * 2, 2);
            else
                System.arraycopy(zeroTail, 0, samples, m * 2, 2);
        // Each end is floor(k * 44100 / frequency) for a whole number k, so rounding does not
        // accumulate from one bit to the next.
        return end;
    }

    /**
     * Picks the next 8-byte symbol from the last bit and last symbol in phaseState. A bit that
     * differs from the last one gives symbol 2 or 3, and a repeated bit gives 0 or 1. Within each
     * pair, the lower symbol follows a previous 0 or 3 and the higher one follows a previous 1 or
     * 2. Example from the reset state {0, 0}: bits 1, 1, 0 write symbols 2, 1, 3.
     */
    private static int writeBit(byte[] samples, int offset, boolean one, double frequency, boolean alternating, int symbolMode) {
        if ((one) && (phaseState[0] == 0)) {
            if (phaseState[1] == 0) {
                writeSymbol8(samples, offset, 2, symbolMode);
                phaseState[1] = 2;
            } else if (phaseState[1] == 1) {
                writeSymbol8(samples, offset, 3, symbolMode);
                phaseState[1] = 3;
            } else if (phaseState[1] == 2) {
                writeSymbol8(samples, offset, 3, symbolMode);
                phaseState[1] = 3;
            } else {
                writeSymbol8(samples, offset, 2, symbolMode);
                phaseState[1] = 2;
            }
            phaseState[0] = 1;
        } else if ((one) && (phaseState[0] == 1)) {
            if (phaseState[1] == 0) {
                writeSymbol8(samples, offset, 0, symbolMode);
                phaseState[1] = 0;
            } else if (phaseState[1] == 1) {
                writeSymbol8(samples, offset, 1, symbolMode);
                phaseState[1] = 1;
            } else if (phaseState[1] == 2) {
                writeSymbol8(samples, offset, 1, symbolMode);
                phaseState[1] = 1;
            } else {
                writeSymbol8(samples, offset, 0, symbolMode);
                phaseState[1] = 0;
            }
            phaseState[0] = 1;
        } else if (phaseState[0] == 0) {
            if (phaseState[1] == 0) {
                writeSymbol8(samples, offset, 0, symbolMode);
                phaseState[1] = 0;
            } else if (phaseState[1] == 1) {
                writeSymbol8(samples, offset, 1, symbolMode);
                phaseState[1] = 1;
            } else if (phaseState[1] == 2) {
                writeSymbol8(samples, offset, 1, symbolMode);
                phaseState[1] = 1;
            } else {
                writeSymbol8(samples, offset, 0, symbolMode);
                phaseState[1] = 0;
            }
            phaseState[0] = 0;
        } else if (phaseState[0] == 1) {
            if (phaseState[1] == 0) {
                writeSymbol8(samples, offset, 2, symbolMode);
                phaseState[1] = 2;
            } else if (phaseState[1] == 1) {
                writeSymbol8(samples, offset, 3, symbolMode);
                phaseState[1] = 3;
            } else if (phaseState[1] == 2) {
                writeSymbol8(samples, offset, 3, symbolMode);
                phaseState[1] = 3;
            } else {
                writeSymbol8(samples, offset, 2, symbolMode);
                phaseState[1] = 2;
            }
            phaseState[0] = 0;
        }
        // Advances by 8 even when writeSymbol8 wrote nothing because the symbol did not fit;
        // phaseState is updated either way.
        return offset + 8;
    }

    /**
     * Returns 2 * sampleCount bytes, where sampleCount is 44100 / frequency times the number of
     * bits written plus eight spare bits. The leading and trailing counts are whole zero bytes
     * placed around the framed data. data must not be null, since its length is read.
     */
    static byte[] encodePayload(byte[] data, double frequency, boolean alternating, int leadingZeroBytes, int trailingZeroBytes, int symbolMode) {
        // Resetting here makes each call's output independent of earlier calls; encodes running at
        // the same time would share this state.
        phaseState[0] = 0;
        phaseState[1] = 0;
        double sampleRatio = 44100.0D / frequency;
        int framingBits = (leadingZeroBytes + trailingZeroBytes) * 8 + 8 + 8;
        // Covers the data bits plus framingBits, the start byte and one closing byte, with eight
        // bits to spare.
        int sampleCount = (int) ((data.length * 8 + framingBits + 8) * sampleRatio);
        // Above 10000 Hz, two more closing zero bytes are written, so the count grows by 16 bits
        // and still leaves 8 spare.
        if (frequency > 10000.0D) {
            // Example at 11025 Hz with 2 data bytes and no padding: sampleRatio is 4 and
            // framingBits is 16, so sampleCount is 4 * (16 + 16 + 24) = 224 and the buffer is 448
            // bytes. The 48 bits written take 8 bytes each, filling 384 bytes, and the last 64 are
            // set to -128.
            sampleCount = (int) (sampleRatio * (framingBits + data.length * 8 + 8 + 8 + 8));
        }
        // Two bytes per counted sample matches the two-byte steps of writeBitSamples. At 11025 or
        // 14700 Hz it equals the 8 or 6 bytes per bit that the symbols use (2 * 4 and 2 * 3).
        byte[] samples = new byte[2 * sampleCount];

        int offset = 0;
        for (int n = 0; n < leadingZeroBytes; n++) {
            offset = writeByte(samples, offset, (byte) 0, frequency, alternating, symbolMode);
        }
        // A fixed 0x01 byte always comes before the data, even when data is empty.
        offset = writeByte(samples, offset, (byte) 1, frequency, alternating, symbolMode);
        for (int n = 0; n < data.length; n++)
            offset = writeByte(samples, offset, data[n], frequency, alternating, symbolMode);
        offset = writeByte(samples, offset, (byte) 0, frequency, alternating, symbolMode);
        if (frequency > 10000.0D) {
            offset = writeByte(samples, offset, (byte) 0, frequency, alternating, symbolMode);
            offset = writeByte(samples, offset, (byte) 0, frequency, alternating, symbolMode);
        }
        for (int n = 0; n < trailingZeroBytes; n++) {
            offset = writeByte(samples, offset, (byte) 0, frequency, alternating, symbolMode);
        }
        // Fills the unused tail with -128. offset counts bytes for the two symbol encodings but
        // two-byte steps for the grid encoding, which is why it is doubled in that case.
        int n = offset;
        if (!((frequency > 11024.0D) && (frequency < 11026.0D)) && !((frequency > 14699.0D) && (frequency < 14701.0D)))
            n = offset * 2;
        while (n < samples.length) {
            samples[n] = -128;
            n++;
        }

        return samples;
    }

    /**
     * Uses the same state machine as writeBit, but writes 6-byte SYMBOL6 symbols and advances by
     * 6, even when a symbol did not fit; symbolMode plays no part.
     */
    private static int writePhaseBit(byte[] samples, int offset, boolean one, double frequency, boolean alternating) {
        if ((one) && (phaseState[0] == 0)) {
            if (phaseState[1] == 0) {
                writeSymbol6(samples, offset, 2);
                phaseState[1] = 2;
            } else if (phaseState[1] == 1) {
                writeSymbol6(samples, offset, 3);
                phaseState[1] = 3;
            } else if (phaseState[1] == 2) {
                writeSymbol6(samples, offset, 3);
                phaseState[1] = 3;
            } else {
                writeSymbol6(samples, offset, 2);
                phaseState[1] = 2;
            }
            phaseState[0] = 1;
        } else if ((one) && (phaseState[0] == 1)) {
            if (phaseState[1] == 0) {
                writeSymbol6(samples, offset, 0);
                phaseState[1] = 0;
            } else if (phaseState[1] == 1) {
                writeSymbol6(samples, offset, 1);
                phaseState[1] = 1;
            } else if (phaseState[1] == 2) {
                writeSymbol6(samples, offset, 1);
                phaseState[1] = 1;
            } else {
                writeSymbol6(samples, offset, 0);
                phaseState[1] = 0;
            }
            phaseState[0] = 1;
        } else if (phaseState[0] == 0) {
            if (phaseState[1] == 0) {
                writeSymbol6(samples, offset, 0);
                phaseState[1] = 0;
            } else if (phaseState[1] == 1) {
                writeSymbol6(samples, offset, 1);
                phaseState[1] = 1;
            } else if (phaseState[1] == 2) {
                writeSymbol6(samples, offset, 1);
                phaseState[1] = 1;
            } else {
                writeSymbol6(samples, offset, 0);
                phaseState[1] = 0;
            }
            phaseState[0] = 0;
        } else if (phaseState[0] == 1) {
            if (phaseState[1] == 0) {
                writeSymbol6(samples, offset, 2);
                phaseState[1] = 2;
            } else if (phaseState[1] == 1) {
                writeSymbol6(samples, offset, 3);
                phaseState[1] = 3;
            } else if (phaseState[1] == 2) {
                writeSymbol6(samples, offset, 3);
                phaseState[1] = 3;
            } else {
                writeSymbol6(samples, offset, 2);
                phaseState[1] = 2;
            }
            phaseState[0] = 0;
        }
        return offset + 6;
    }
}
