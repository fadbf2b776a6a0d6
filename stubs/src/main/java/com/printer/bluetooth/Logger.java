// Stands in for the printer SDK's own log helper (com.printer.bluetooth.Logger), which the first commit lacks:
// ImageProcessor and NetworkConfigurator log through Logger.ItemBase.log.
package com.printer.bluetooth;

import android.util.Log;

public class Logger {
    public static class ItemBase {
        public static void log(String message) {
            log("PRINTERSERVICE", message);
        }

        public static void log(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
