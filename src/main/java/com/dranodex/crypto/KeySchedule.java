package com.dranodex.crypto;

public final class KeySchedule {
    public int[] words = new int[32];

    public final void reset() {
        for (int i = 0; i < this.words.length; i++) {
            this.words[i] = 0;
        }
    }
}
