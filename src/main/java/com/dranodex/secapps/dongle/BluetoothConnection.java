/*
 * Keeps one process-wide Bluetooth serial link in static fields. Connecting works two ways:
 * directly, or through a ConnectThread. Either way it opens an RFCOMM socket, takes its streams
 * and starts a ReadThread, which copies each received chunk into a shared byte queue that callers
 * drain with readReceived. Each send runs on a new WriteThread, started only after the previous
 * one has been joined, so one caller's sends leave in order. Status codes reach the single
 * ConnectionListener stored by connectAsync, on whichever thread raised them.
 */
package com.dranodex.secapps.dongle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dranodex.secapps.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BluetoothConnection {

	// ===============================================================
	// Constants
	// ===============================================================
	private static String				TAG							= "c";
	private static UUID					SPP_UUID					= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// ===============================================================
	// Static Variables
	// ===============================================================
	
	private static BluetoothSocket		socket						= null;
	private static OutputStream			outputStream				= null;
	private static InputStream			inputStream					= null;
	/**
	 * Created on the first successful connect and cleared on later ones. It is also the lock
	 * shared by the reader, clearReceived and readReceived.
	 */
	private static Queue<Byte>			receiveQueue				= null;
	
	private static boolean				connected					= false;
	
	private static ReadThread			readThread					= null;
	private static ConnectThread		connectThread				= null;
	private static WriteThread			writeThread					= null;
	
	private static BluetoothDevice		device						= null;
	private static ConnectionListener	listener					= null;

	// ===============================================================
	// Methods
	// ===============================================================
	
	public static boolean isConnected() {
		return (connected);
	}

	public static boolean isDevicePaired(String pKeyword) {
		// A null address and name leave only the keyword match.
		return BluetoothPairer.findBondedDevice(pKeyword, null, null)!=null;
	}
	
	public static boolean connectDevice(String pKeyword) {
		Logger.log(TAG, "FUNC[] connectDevice(" + pKeyword + ")");
		return (connectPairedDevice(pKeyword,null, null));
	}

	public static boolean connectPairedDevice(String pKeyword,String pPairingName, String pPairingAddress) {
		Logger.log(TAG, "FUNC[] connectDevice(" + pKeyword + "), paring name = "+pPairingName+", paring address = "+pPairingAddress);
		// findBondedDevice takes the address before the name, the reverse of this method's
		// parameter order.
		device = BluetoothPairer.findBondedDevice(pKeyword, pPairingAddress, pPairingName);
		if (device != null) {
			// Runs on the caller's thread and blocks while socket.connect waits; connectAsync is
			// the path that does not block.
			return (connectSocket());
		}
		return (false);
	};

	private static class ReadThread extends Thread {
		
		private boolean running = false;
		
		public void stopReading() {
			running = false;
		}
		
		@Override
		public void run() {
			int	reading = 0;
			byte[] buffer = new byte[8096];
			
			running = true;
			while (running) {
				try {
					reading = read(buffer);
					// readBytes gives -1 at end of stream or on any read exception, and only that
					// value ends the thread with status 2.
					if (reading != -1) {
						synchronized (receiveQueue)
						{
							for (int i = 0; i<reading; i++) {
								receiveQueue.add(buffer[i]);
							}
							// Status 3 is sent while the queue lock is still held, so a listener
							// that calls readReceived from this thread gets the bytes just added.
							notifyStatus(3);
						}
					} else {
						connected = false;
						notifyStatus(2);
						break;
					}
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		}
	};
	
	private static int read(byte[] pBytes) {
		return (readBytes(pBytes, 0, pBytes.length));
	}
	
	private static class WriteThread extends Thread {

		/**
		 * These fields are static, so every WriteThread shares them. sendData joins the previous
		 * writer before calling setData, which keeps one writer on them at a time for sequential
		 * sends.
		 */
		private static byte[] 	buffer		= null;
		private static int 		offset		= 0;
		private static int 		end			= 0;
		private static int 		length		= 0;
		private static int		sent		= 0;
		
		public int getProgress() {
			// Percentage written so far, e.g. 512 of 2048 bytes gives 25. With a zero length the
			// float division gives NaN, which the int cast turns into 0.
			return ((int) ((sent/(float) length)*100));
		}
		
		// pEnd is the exclusive end index in pBuffer
		public void setData(byte[] pBuffer, int pOffset, int pEnd) {
			buffer = pBuffer;
			offset = pOffset;
			end    = pEnd;
			length = end-offset;
		}
		
		@Override
		public void run() {
			int count = 0;
			try{
				synchronized (buffer) {
					sent = 0;
					if (length<10240) 
						Logger.logBytes("SEND DATA ("+length+")", buffer, offset, end - offset);
					for (int i = offset; i<end; i++) {
						outputStream.write(buffer[i]);
						sent++;
						// Because of the pre-increment, the first -98 status fires after 10241
						// bytes and then after every further 10241, as count restarts from 0.
						if (++count > 10240) {
							notifyStatus(-98);
							count = 0;
						}
					}
				}
			}catch(Exception pException){
				Logger.logError(pException);
				connected = false;
				notifyStatus(2);
			}
			
		}
	}
	
	private static int readBytes(byte[] pBuffer, int pOffset, int pLength) {

		// Results: -2 when not connected, -1 on a read exception, and 0 when the stream or buffer
		// is missing. Otherwise it is the count from InputStream.read, which blocks until data
		// arrives.
		if (!isConnected()) {
			Logger.log("Not connected!");
			return (-2);
		}
		
		try {
			if (inputStream != null && pBuffer != null) {
				synchronized (pBuffer) 
				{
					return (inputStream.read(pBuffer, pOffset, pLength));
				}
			}
			return (0);
		} catch (Exception pException) {
			Logger.logError(pException);
			return (-1);
		}
	}	
	
	private static class ConnectThread extends Thread {
		
		@Override
		public void run() {
			notifyStatus(connectSocket() ? 1 : -3);
		}
	};
	
	public static void send(byte[] pData) {
		sendData(pData, 0, pData.length);
	}

	// pEnd is the exclusive end index in pBytes
	public static void sendData(byte[] pBytes, int pStart, int pEnd) {
		if (!isConnected()) {
			Logger.log("Not connected!");
			return;
		}
		if (outputStream != null && pBytes != null) {
			try {
				// Joining blocks the caller until the earlier send has finished or failed, so its
				// bytes cannot interleave with the new ones.
				if (writeThread!=null) {
					writeThread.join();
					writeThread = null;
				}
				writeThread = new WriteThread();
				writeThread.setData(pBytes, pStart, pEnd);
				writeThread.start();
			} catch (Exception pException) {
				Logger.logError(pException);
			}
		} else {
			connected = false;
			notifyStatus(2);
		}
	}

	public static boolean connectSocket() {
		try {
			// An open link is returned as is whatever device is now set, so switching devices
			// needs disconnect or shutdown first.
			if (connected) return (true);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			if (socket != null) {
				socket.connect();
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				connected = true;
				if (readThread!=null) {
					readThread.stopReading();
					readThread.join();
				}
				if (receiveQueue!=null) {
					receiveQueue.clear();
				} else {
					// The queue must exist before the reader starts, because ReadThread locks on
					// it.
					receiveQueue = new LinkedList<Byte>();
				}
				readThread = new ReadThread();
				readThread.start();
				return (true);
			}
		} catch (Exception pException) {
			Logger.logError(pException);
			if (!connected && socket != null) {
				try {
					socket.close();
				} catch (Exception pCloseException) {
					Logger.logError(pCloseException);
				}
				socket = null;
			}
		}
		return (false);
	}

	public static boolean connectByAddress(String pAddress) {
		Logger.log(TAG, "FUNC[] connectDeviceAddress(" + pAddress + ")");
		device = BluetoothPairer.getAdapter().getRemoteDevice(pAddress);
		if (device != null) {
			Logger.log(TAG, "connectDeviceAddress FOUND !!!");
			return (connectSocket());
		} 
		return (false);
	}
	
	public static void shutdown() {
		closeDevice(true);
	}
	
	public static void disconnect() {
		closeDevice(false);
	}
	
	/**
	 * pNotify decides whether status 2 is sent, even when no socket was open; shutdown passes true
	 * and disconnect false.
	 */
	public static void closeDevice(boolean pNotify) {
		try {
			Logger.log("FUNC[] BLUETOOTH closeDevice()");
			
			if (socket != null) {
				
		        // The streams are closed before the reader is joined so that a read blocked in it
		        // can end and the join can return.
		        if(outputStream!=null) outputStream.close();
		        if(inputStream!=null) inputStream.close();
				if (readThread!=null) {
					readThread.stopReading();
					readThread.join();
				}
		        
		        socket.close();
	
		        connected = false;
		        socket = null;
			}

			if (pNotify) notifyStatus(2);
	        
		} catch (Exception pException) {
			Logger.logError(pException);
		}
	}
		
	public static interface ConnectionListener {
		void onStatus(final int pStatus);
	}
	
	public static int getSendProgress() {
		return (writeThread==null?0:writeThread.getProgress());
	}
	
	public static void connectAsync(String pKeyword, ConnectionListener pListener, String pPairingName, String pPairingAddress) {
		Logger.log(TAG, "FUNC[] connectDevice 2(" + pKeyword + ")");
		// The listener is stored before the lookup so that the -99 sent when no bonded device
		// matches reaches it.
		listener = pListener;
		device = BluetoothPairer.findBondedDevice(pKeyword, pPairingAddress, pPairingName);
		if (device != null) {
			connectThread = new ConnectThread();
			connectThread.start();
		} else {
			notifyStatus(-99);
		}
	}
	
	private static void notifyStatus(int pStatus) {
		if (listener!=null) listener.onStatus(pStatus);
	}
	
	public static void clearReceived() {
		if (receiveQueue == null) return;
		synchronized (receiveQueue) {
			receiveQueue.clear();
		}
	}
	
	/**
	 * Drains every queued byte into a new array in arrival order. Returns null before the first
	 * connect or when nothing is queued.
	 */
	public static byte[] readReceived() {
		if (receiveQueue == null) return (null);
		if (receiveQueue.size()>0) {
			synchronized (receiveQueue) {
				byte[] bytes = new byte[receiveQueue.size()];
				for (int i = 0; i<bytes.length; i++) {
					bytes[i] = receiveQueue.poll().byteValue();
				}
				Logger.logBytes("RECV DATA ("+bytes.length+")", bytes);
				return (bytes);
			}
		}
		return (null);
	}
	
	public static void waitForSend() {
		try {
			if (writeThread!=null) writeThread.join();
		} catch (Exception pException) {
			Logger.logError(pException);
		}
	}
	
	public static String getConnectedAddress() {
		return (device!=null?device.getAddress():null);
	}
	
}

// END-OF-FILE
