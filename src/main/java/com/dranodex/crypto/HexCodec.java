package com.dranodex.crypto;

public final class HexCodec {
    public char[] alphabet = new char[64];
    public byte[] decodeTable;

    public HexCodec() {
        int upper = 65;
        int pos = 0;
        while (upper <= 90) {
            this.alphabet[pos] = (char) upper;
            upper++;
            pos++;
        }
        int lower = 97;
        while (lower <= 122) {
            this.alphabet[pos] = (char) lower;
            lower++;
            pos++;
        }
        int digit = 48;
        while (digit <= 57) {
            this.alphabet[pos] = (char) digit;
            digit++;
            pos++;
        }
        char[] chars = this.alphabet;
        chars[pos] = '+';
        chars[pos + 1] = '/';
        this.decodeTable = new byte[128];
        int index = 0;
        while (true) {
            byte[] table = this.decodeTable;
            if (index >= table.length) {
                break;
            }
            table[index] = -1;
            index++;
        }
        for (int i = 0; i < 64; i++) {
            this.decodeTable[this.alphabet[i]] = (byte) i;
        }
    }

    public final byte[] decode(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        if (length % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (length > 0 && chars[length - 1] == '=') {
            length--;
        }
        int outLength = (length * 3) / 4;
        byte[] out = new byte[outLength];
        int inPos = 0;
        int outPos = 0;
        while (inPos < length) {
            int pos = inPos + 1;
            char first = chars[inPos];
            int next = pos + 1;
            char second = chars[pos];
            char third = 'A';
            if (next < length) {
                third = chars[next];
                next++;
            }
            char fourth = 'A';
            if (next < length) {
                inPos = next + 1;
                fourth = chars[next];
            } else {
                inPos = next;
            }
            if (first <= 127) {
                if (second <= 127) {
                    if (third <= 127) {
                        if (fourth <= 127) {
                            byte[] table = this.decodeTable;
                            byte v0 = table[first];
                            byte v1 = table[second];
                            byte v2 = table[third];
                            byte v3 = table[fourth];
                            if (v0 < 0 || v1 < 0 || v2 < 0 || v3 < 0) {
                                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                            }
                            int value0 = (v0 << 2) | (v1 >>> 4);
                            int value1 = ((v1 & 15) << 4) | (v2 >>> 2);
                            int value2 = ((v2 & 3) << 6) | v3;
                            int nextOut = outPos + 1;
                            out[outPos] = (byte) value0;
                            if (nextOut < outLength) {
                                outPos = nextOut + 1;
                                out[nextOut] = (byte) value1;
                            } else {
                                outPos = nextOut;
                            }
                            if (outPos < outLength) {
                                out[outPos] = (byte) value2;
                                outPos++;
                            }
                        } else {
                            throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                        }
                    } else {
                        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                    }
                } else {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }
            } else {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
        }
        return out;
    }

    public final char[] encode(byte[] data) {
        char c;
        int length = data.length;
        int outLength = ((length * 4) + 2) / 3;
        char[] out = new char[((length + 2) / 3) * 4];
        int inPos = 0;
        int outPos = 0;
        while (inPos < length) {
            int pos = inPos + 1;
            int byte0 = data[inPos] & 255;
            int byte1 = 0;
            if (pos < length) {
                byte1 = data[pos] & 255;
                pos++;
            }
            int byte2;
            if (pos < length) {
                inPos = pos + 1;
                byte2 = data[pos] & 255;
            } else {
                inPos = pos;
                byte2 = 0;
            }
            int index0 = byte0 >>> 2;
            int index1 = ((byte0 & 3) << 4) | (byte1 >>> 4);
            int index2 = ((byte1 & 15) << 2) | (byte2 >>> 6);
            int index3 = byte2 & 63;
            int secondPos = outPos + 1;
            out[outPos] = this.alphabet[index0];
            int thirdPos = secondPos + 1;
            out[secondPos] = this.alphabet[index1];
            char pad = '=';
            if (thirdPos < outLength) {
                c = this.alphabet[index2];
            } else {
                c = '=';
            }
            out[thirdPos] = c;
            if (thirdPos + 1 < outLength) {
                pad = this.alphabet[index3];
            }
            out[thirdPos + 1] = pad;
            outPos = thirdPos + 2;
        }
        return out;
    }
}
