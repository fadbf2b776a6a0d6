package com.dranodex.crypto;

public final class CipherState {
    public int[] state;
    public int rounds;
    public KeySchedule schedule;
    public int pending;
    public int position;
    public int[] buffer;
    public int[] iv;

    public CipherState() {
        this.state = new int[4];
        this.schedule = new KeySchedule();
        this.buffer = new int[4];
        this.iv = new int[4];
        this.position = 0;
        int[] stateWords = this.state;
        stateWords[3] = 0;
        stateWords[2] = 0;
        stateWords[1] = 0;
        stateWords[0] = 0;
        this.schedule.reset();
        int[] bufferWords = this.buffer;
        bufferWords[3] = 0;
        bufferWords[2] = 0;
        bufferWords[1] = 0;
        bufferWords[0] = 0;
        this.rounds = 0;
        int[] ivWords = this.iv;
        ivWords[3] = 0;
        ivWords[2] = 0;
        ivWords[1] = 0;
        ivWords[0] = 0;
        this.pending = 0;
    }
}
