// Stand-in for the card-reader wrapper SDK's connection type (com.bbpos.b.g): g_3 is the value
// com.bbpos.b.o reports on every Bluetooth connect and disconnect.
package com.bbpos.b;

public enum g {
    g_3
}
