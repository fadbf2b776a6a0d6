/*
 * Keeps a single shared DeviceController subclass in a static field. getInstance creates it on
 * first use, and later calls swap in the new listener. release disconnects it and drops it, so the
 * next getInstance builds a fresh one. Three overrides log a line and then delegate to the base
 * class unchanged. The Listener interface adds status and transaction-result callbacks to the base
 * listener.
 */
package com.bbpos.payfun;

import android.content.Context;

import java.util.Hashtable;

public class PartnerDeviceController extends DeviceController {
    private static PartnerDeviceController instance = null;

    protected PartnerDeviceController(Context context, Listener listener) {
        super(context, listener);
    }

    /**
     * The listener is checked on every call, but the context only when the instance is first
     * created, so an existing instance keeps its original context. Each call also makes the
     * instance the active controller.
     */
    public static PartnerDeviceController getInstance(Context context, Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("PayfunBBDeviceControllerListener cannot be null");
        } else {
            if (instance == null) {
                if (context == null) {
                    throw new IllegalArgumentException("Context cannot be null");
                } else {
                    instance = new PartnerDeviceController(context, listener);
                }
            } else {
                instance.BBDeviceListener = listener;
            }
            instance.activeController = instance;
            return instance;
        }
    }

    public void release() {
        DebugLog.log("[PayfunBBDeviceController] [releasePayfunBBDeviceController]");
        disconnect();
        // Cleared after disconnect, so the next getInstance must create a new instance and needs a
        // non-null context again.
        instance = null;
    }

    @Override
    public void integrityCheck() {
        DebugLog.log("[PayfunBBDeviceController] [integrityCheck]");
        super.integrityCheck();
    }

    @Override
    public void injectMasterKey(Hashtable<String, String> randomNumberEncryptedWespPinKey) {
        DebugLog.log(
                "[PayfunBBDeviceController] [injectMasterKey] data : " + randomNumberEncryptedWespPinKey);
        super.injectMasterKey(randomNumberEncryptedWespPinKey);
    }

    @Override
    public void keyExchange(Hashtable<String, String> keyIndex) {
        DebugLog.log("[PayfunBBDeviceController] [keyExchange] data : " + keyIndex);
        super.keyExchange(keyIndex);
    }

    public interface Listener extends DeviceController.DeviceListener {
        void onStatusChanged(boolean result);

        void onStatusChangedWithData(boolean result, Hashtable<String, String> data);

        void onTransactionResult(boolean result, Hashtable<String, String> data);
    }
}
