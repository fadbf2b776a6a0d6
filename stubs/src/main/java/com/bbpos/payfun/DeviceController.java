// Stand-in for the card-reader vendor SDK's reader controller that PartnerDeviceController extends.
// No reader stands behind it: the key and integrity commands go nowhere, and a passkey received
// over NFC is only kept.
package com.bbpos.payfun;

import android.content.Context;

import java.util.Hashtable;

public abstract class DeviceController {
    protected static DeviceController activeController = null;
    protected DeviceListener BBDeviceListener;
    protected String passkey = null;

    protected DeviceController(Context context, DeviceListener listener) {
        BBDeviceListener = listener;
    }

    public static DeviceController getActiveController() {
        return activeController;
    }

    public void receivePasskey(String passkey) {
        this.passkey = passkey;
    }

    public void disconnect() {
        if (activeController == this) activeController = null;
    }

    public void integrityCheck() {
    }

    public void injectMasterKey(Hashtable<String, String> data) {
    }

    public void keyExchange(Hashtable<String, String> keyIndex) {
    }

    protected void debugLog(String message) {
        DebugLog.log(message);
    }

    public interface DeviceListener {
    }
}
