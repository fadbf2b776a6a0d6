// Stand-in for the Bixolon printer SDK's service object (obfuscated as com.b.a.a.b; no registry serves it):
// instead of a Bluetooth printer it keeps what it is asked to print in the static list printed, one entry a
// call, so a run can read it back. Every call returns 0 (success); GetStatus returns 1 while not connected.
package com.b.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b {

    public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    private boolean connected = false;

    public int Connect() {
        connected = true;
        return 0;
    }

    public int Disconnect() {
        connected = false;
        return 0;
    }

    public int GetStatus() {
        return connected ? 0 : 1;
    }

    public int SetInterCharacterSet(int characterSet) {
        return 0;
    }

    public int LineFeed(int lines) {
        for (int i = 0; i < lines; i++) printed.add("");
        return 0;
    }

    public int PrintText(String text, int alignment, int attribute, int textSize) {
        printed.add(text);
        return 0;
    }

    /** Records the image file's path. */
    public int PrintImage(String fileName, int width, int alignment, int level) {
        printed.add("[image] " + fileName);
        return 0;
    }
}
