// Stand-in for the card-reader vendor SDK's debug log.
package com.bbpos.payfun;

import android.util.Log;

class DebugLog {
    static void log(String message) {
        Log.d("com.bbpos.payfun", message);
    }
}
