/*
 * Abstract base for a dongle link. It keeps a status value, an error code, a sticky flag and a
 * connected flag, and forwards connection events to one DongleCallback. Subclasses supply sendRaw
 * and isSupported and call the protected on... handlers, which set the connected flag before
 * invoking the callback.
 */
package com.dranodex.secapps.dongle;

import android.app.Activity;

import com.dranodex.secapps.util.Logger;

public abstract class DongleConnection {

	private int		status	= 0;
	private int		errcode	= 0;
	protected boolean	connected = false;
	private boolean 	initialized = false;
	private boolean 	sticky = false;

	public static interface DongleCallback {

		void onConnected();
		void onDisconnected();

		void onProgress(int pProgress);
		
		void onResult(boolean pResult);
		void onMessage(int pMessageId, String pText);
		
		void onPayload(int pId, Object pData);
		void onData(int pId, Object pData);
		void onCode(int pCode);
		void onFailure(int pFailureCode);
		
		void onConnectFailed();
	}
	
	private DongleCallback  callback    = null;
	private Activity		activity	= null;

	public int getStatus() {
		return (status);
	}
	
	public void setActivity(Activity pActivity) {
		activity = pActivity;
	}

	protected void setCallback(DongleCallback pCallback) {
		callback = pCallback;
	}

	public void setConnectStatus(boolean pStatus) {
		Logger.log("CALL - setConnectStatus(), isStatus = " + pStatus);
		connected = pStatus;
	}
	
	public void setStatus(int pStatus) {
		status = pStatus;
	}
	
	public int getErrorCode() {
		return (errcode);
	}
	
	public void setSticky(boolean pBoolean) {
		sticky = pBoolean;
	}
	
	public void setErrorCode(int pErrcode) {
		errcode = pErrcode;
	}
	
	public DongleCallback getCallback() {
		return (callback);
	}
	
	public boolean isSticky() {
		return (sticky);
	}
	
	// ===============================================================
	// Methods
	// ===============================================================
	
	protected void onConnectDongle() {
		Logger.log("CALL - onConnecterDongle(), m_isDongleConnect = " + connected);
		// onConnected fires only on a change from disconnected to connected, so repeated calls
		// report once; onConnectDongleForce reports every time.
		if (!isDongleConnected()) {
			connected = true;
			// The callback must be set through setCallback before any handler runs, or this call
			// throws NullPointerException.
			callback.onConnected();
		}
	}
	protected void onConnectDongleForce() {
		Logger.log("CALL - onConnectorDongleForce(), m_isDongleConnect = " + connected);
		connected = true;
		callback.onConnected();
	}
	protected void onDisconnectDongle() {
		Logger.log("CALL - onDisconnectDongle()");
		connected = false;
		callback.onDisconnected();
	}
	
	protected void onConnectFailed() {
		Logger.log("CALL - onDongleConnectFailed()");
		connected = false;
		callback.onConnectFailed();
	}
	
	public boolean isDongleConnected() {
		Logger.log("CALL - isDongleConnect() = " + connected);
		return (connected);
	}

	public abstract boolean isSupported();

	public abstract void sendRaw(byte[] buff);
	
}

// END-OF-FILE
