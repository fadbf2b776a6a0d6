package com.talvono.dranodex.handler;

/**
 * The result code of the last EMV control event (event 16) decoded from the dongle.
 */
public class ResultHolder {
    private static volatile int result = 0;

    public static void setResult(int value) {
        result = value;
    }
}
