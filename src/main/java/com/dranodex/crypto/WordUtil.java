package com.dranodex.crypto;

public final class WordUtil {
    public static final long WORD_RANGE = ((long) Math.pow(2.0d, 32.0d));

    public static byte getByte(int[] words, int index) {
        if (index == 0) {
            return (byte) ((words[3] & 255) >> 0);
        }
        return (byte) ((words[3] & -16777216) >> 24);
    }

    public static int readWord(byte[] data, int offset, int order) {
        if (order == 0) {
            return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
        }
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | (data[offset] & 255);
    }

    public static void copyBytes(byte[] dest, byte[] src, int length) {
        for (int i = 0; i < length; i++) {
            dest[i] = src[i];
        }
    }

    public static void setByte(int[] words, int index, byte data, int order) {
        if (order == 0) {
            int shift = (3 - (index % 4)) * 8;
            int wordIndex = (index / 4) + 0;
            words[wordIndex] = (((data & 255) << shift) & (255 << shift)) | (words[wordIndex] & (-1 ^ (255 << shift)));
            return;
        }
        int shift = (index % 4) * 8;
        int wordIndex = (index / 4) + 0;
        words[wordIndex] = (((data & 255) << shift) & (255 << shift)) | (words[wordIndex] & (-1 ^ (255 << shift)));
    }

    public static void storeWord(int[] words, int index, byte[] data, int offset, int order) {
        if (order == 0) {
            words[index] = (data[offset + 3] & 255) | (data[offset + 2] & 255) << 8 | (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16;
            return;
        }
        words[index] = (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | (data[offset] & 255);
    }

    public static void loadWords(int[] words, byte[] data, int order) {
        for (int i = 0; i < 4; i++) {
            storeWord(words, i, data, i * 4, order);
        }
    }

    public static void copyWords(int[] dest, int[] src, int offset, int length) {
        int extra;
        if (length % 4 != 0) {
            extra = 1;
        } else {
            extra = 0;
        }
        int endIndex = (length / 4) + extra;
        for (int i = 0; i < endIndex; i++) {
            dest[i] = src[i + offset];
        }
    }
}
