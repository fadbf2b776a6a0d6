/*
 * Android host card emulation service (API 19 and later) that answers APDUs from an NFC reader and
 * logs each one. For a 12-byte passkey command, the six data bytes are run through
 * CommandFactory.toHex and then hexToString, and the result is handed to the active
 * DeviceController. Every APDU gets the same fixed ASCII reply, whether it matched or not.
 */
package com.bbpos.payfun;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

@TargetApi(19)
class NfcPassKeyService extends HostApduService {
    private static final String TAG = "com.bbpos.b.f";

    private void logMessage(String s) {
        Log.d(TAG, "[BBDeviceNfcPassKeyService] " + s);
    }

    /**
     * True when the top activity of the first entry from getRunningTasks(1), the most recent task,
     * belongs to the given package.
     */
    protected boolean isTopActivity(String packageName) {
        return ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity
                .getPackageName().equals(packageName);
    }

    @Override
    public void onDeactivated(int reason) {
        logMessage("[onDeactivated] reason : " + reason);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        logMessage("[processCommandApdu] commandApdu : " + CommandFactory.toHex(commandApdu));
        isTopActivity(getApplicationInfo().packageName);
        String packageName = getApplicationInfo().packageName;
        // 12-byte command 00 A2 00 00 with 6 data bytes carrying the passkey
        if ((commandApdu.length == 12) && (commandApdu[0] == 0) && (commandApdu[1] == -94) && (commandApdu[2] == 0) && (commandApdu[3] == 0) && (commandApdu[4] == 6)) {
            // Byte 4 holds the length, so the passkey is bytes 5 to 10. The last byte, index 11,
            // is never read.
            byte[] passkeyBytes = new byte[6];
            System.arraycopy(commandApdu, 5, passkeyBytes, 0, passkeyBytes.length);
            String passkey = CommandFactory.hexToString(CommandFactory.toHex(passkeyBytes));
            // If there is no active controller the passkey is dropped; if it throws, the error is logged.
            try {
                DeviceController controller = DeviceController.getActiveController();
                if (controller != null)
                    controller.receivePasskey(passkey);
            } catch (Exception e) {
                Log.e(TAG, "[BBDeviceNfcPassKeyService] [processCommandApdu] receivePasskey failed", e);
            }
        }
        // Returned for every command, matching or not, so the reader always gets a reply.
        byte[] b = "BBDevice NFC Passkey".getBytes();
        return b;
    }
}
