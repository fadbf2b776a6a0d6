// Stand-in for the card-reader vendor SDK's debug log.
package com.bbpos.protocol;

import android.util.Log;

class Logger {
    static void log(String message) {
        Log.d("com.bbpos.protocol", message);
    }
}
