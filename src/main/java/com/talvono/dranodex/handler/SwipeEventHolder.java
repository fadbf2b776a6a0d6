package com.talvono.dranodex.handler;

/**
 * The last dongle event (SEVENT_*), shared by the recorder thread, the timers and the listener.
 */
public class SwipeEventHolder {
    private static volatile int event = 0;

    public static void setEvent(int value) {
        event = value;
    }

    public static int getEvent() {
        return event;
    }
}
