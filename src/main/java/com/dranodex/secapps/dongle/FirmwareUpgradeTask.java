/*
 * Runs a firmware upgrade of a Bluetooth device in the background and reports the outcome to a
 * callback. A first pass over the raw firmware resource yields its length and SHA-256 hash. The
 * task then opens an RFCOMM socket and walks a state machine. Step 1 reopens the file, step 2
 * sends the two static authentication blocks, step 3 sends length and hash, step 4 streams
 * 1024-byte blocks, and step 5 closes. Each step's packet must get a valid reply before the next
 * step starts. Progress goes to a lazily created dialog, and the callback gets 0 on success or -1
 * on failure.
 */
package com.dranodex.secapps.dongle;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.mobileterminalsolution.dialog.ProgressDialog;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

public class FirmwareUpgradeTask extends AsyncTask {
	/**
	 * A-Block 인증 데이터 ( 128 Bytes )
	 */
	public static byte[] firmwareBlockA = new byte[128];
	/**
	 * B-Block 인증 데이터 ( 256 Bytes )
	 */
	public static byte[] firmwareBlockB = new byte[256];
	public static byte[] sequenceBytes = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

	/**
	 * Receives the task's result on the UI thread: 0 when every step got a valid reply, -1
	 * otherwise.
	 */
	public static interface ResultCallback {
		public void onResult(int control);
	}

	private final static String TAG = "M250FWUpgradeTask";

	/**
	 * Well-known Serial Port Profile UUID, used to open the RFCOMM channel.
	 */
	private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	Activity activity = null;
	int resourceId = 0;
	String deviceAddress;
	ProgressDialog progressDialog = null;
	ResultCallback callback = null;

	public FirmwareUpgradeTask(Activity activity, int resourceId, String deviceAddress, ResultCallback callback) {
		this.activity = activity;
		this.resourceId = resourceId;
		this.deviceAddress = deviceAddress;
		this.callback = callback;
	}
	
	/**
	 * 설정된 FW 파일로 업그레이드가 진행되도록 처리함
	 */
	protected Integer runUpgrade(Void... params) {
		int sequence = 0;
		int control = 0;
		int fileLength = 0;

		// sendData holds one outgoing payload of at most 1028 bytes (4-byte block index plus 1024
		// data bytes); pktData holds one reply of at most 128 bytes.
		byte[] sendData = new byte[1028], pktData = new byte[128];
		byte[] hash = null;
		int hashEnabled = 0;
		InputStream firmwareStream = this.activity.getResources().openRawResource(this.resourceId);
		if (firmwareStream == null) {
			return -1;
		}

		try {
			int readLength = 0;
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

			fileLength = 0;
			// Reads the whole resource in 1028-byte chunks only to count its length and hash it;
			// step 1 reopens the stream before data is sent.
			while (-1 != ( readLength = firmwareStream.read(sendData)) ) {
				messageDigest.update(sendData, 0, readLength);
				fileLength += readLength;
			}
			hash = messageDigest.digest();
			if (null != hash) {
				hashEnabled = 1;
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}
		// Without a hash the step 3 payload cannot be built, so the upgrade stops before any
		// connection is made.
		if( 0 == hashEnabled && null != firmwareStream ) {
			try { firmwareStream.close(); } catch (IOException e) { Logger.logException(TAG, e); }
			return -1;
		}

		boolean isSuccess = false;

		InputStream inputStream = null;
		OutputStream outputStream = null;
		BluetoothSocket connectSocket = null;
		BluetoothDevice targetDevice = BluetoothPairer.getAdapter().getRemoteDevice(this.deviceAddress);
		if (null != targetDevice) {
			try {
				connectSocket = targetDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				if (null != connectSocket) {
					connectSocket.connect();
					inputStream = connectSocket.getInputStream();
					if (null != inputStream) {
						outputStream = connectSocket.getOutputStream();
						if (null != outputStream) {
							isSuccess = true;
						} else {
							isSuccess = false;
						}
					} else {
						isSuccess = false;
					}
				} else {
					isSuccess = false;
				}
			} catch (IOException e) {
				isSuccess = false;
				Logger.logException(TAG, e);
			}
		} else {
			isSuccess = false;
		}

		int readLength = 0;
		int processControl = 1;
		int nextControl = 1;
		int blockIndex = 0;
		int sentLength = 0;
		sequence = 0;
		// The state machine runs only once the socket and both streams are open; any failure
		// clears isSuccess and leaves the loop.
		while (isSuccess) {
			switch (processControl) {
			case 1: {	// 다운로드 요청
				try { firmwareStream.close(); } catch (IOException e) { Logger.logException(TAG, e); }
				firmwareStream = this.activity.getResources().openRawResource(this.resourceId);
				if (firmwareStream == null) {
					isSuccess = false;
				} else {
					isSuccess = true;
				}
				readLength = 0;
				nextControl = 2;
			}	break;
			case 2: {	// 다운로드 인증 데이터
				System.arraycopy(firmwareBlockA, 0, sendData, 0, 128);
				System.arraycopy(firmwareBlockB, 0, sendData, 128, 256);
				readLength = 384;
				nextControl = 3;
			}	break;
			case 3: {	// 다운로드 시작: 파일 길이(4) + SHA-256 해시(32)
				// Payload is 36 bytes: the 4-byte length from ByteUtils followed by the 32-byte
				// digest.
				byte[] byteFileLength = ByteUtils.intToBytes(fileLength);
				System.arraycopy(byteFileLength, 0, sendData, 0, 4);
				System.arraycopy(hash, 0, sendData, 4, 32);

				try { firmwareStream.reset(); } catch (IOException e) { Logger.logException(TAG, e); isSuccess = false;}

				readLength = 36;

				blockIndex = 0;
				nextControl = 4;
			}	break;
			case 4: {	// 펌웨어 데이터 전송: 블록 번호(4) + 데이터(1024)
				// Zeroing first pads a short last block. For example, a 2500-byte file sends
				// blocks 0, 1 and 2, and block 2 carries 452 data bytes followed by zeros.
				Arrays.fill(sendData, (byte)0);
				try {
					readLength = firmwareStream.read(sendData, 4, 1024);
					if( -1 == readLength ) {	// Download Finished
						nextControl = 5;
					} else {
						byte[] sequenceData = ByteUtils.intToBytes(blockIndex);
						System.arraycopy(sequenceData, 0, sendData, 0, 4);
						sentLength += readLength;
						blockIndex++;
						// Every data packet is sent at the full 1028 bytes, whatever the number of
						// bytes read.
						readLength = sendData.length;
					}
				} catch (IOException e) {
					Logger.logException(TAG, e);
					isSuccess = false;
				}
			}	break;
			default:
				break;
			}

			if( true != isSuccess ) {
				break;
			} else {
				// 다운로드 패킷 생성 & 전송
				if( ( processControl == 3 ) && ( -1 == readLength ) ) {
					// 다운로드 시작인 경우에 첫번째 부분은 패스함
					// 정상적으로 파일을 읽은 경우에는 0 보다 크다
					continue;
				} else {
					// The counter is incremented before each packet and cast to a byte when the
					// packet is built, so the first packet carries 1.
					if( sequence > 255 ) {
						sequence = 0;
					} else {
						sequence++;
					}

					// At end of file the final packet is sent with control code 5 instead of 4.
					if( 5 == nextControl ) {
						processControl = 5;
					}
					byte[] packet = Logger.buildPacket((byte) sequence, (byte) -4, (byte) processControl, sendData, readLength);
					Logger.logBytes(TAG+" [SEND]", packet);
					// Waits 100 ms before every send.
					try { Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

					// Publishes the step, bytes sent so far and total length; showProgress uses
					// the last two only in step 4.
					publishProgress(new Integer[] {processControl, sentLength, fileLength});

					try {
						outputStream.write(packet, 0, packet.length);
					} catch( IOException e ) {
						Logger.logException(TAG, e);
						isSuccess = false;
					}

					// 수신 받기
					if( true == isSuccess ) {
						int packetLength = 0;
						try {
							Arrays.fill(pktData, (byte)0);
							// Reads until the buffer is full, the stream ends, or the frame is
							// complete. Once more than 8 bytes are in, bytes 7–8 give the body
							// length and the frame is 12 + length bytes. A length of 3, for
							// example, stops at 15 bytes.
							while (packetLength < pktData.length) {
								int recvLength = inputStream.read(pktData, packetLength, pktData.length - packetLength);
								Logger.log(TAG+" [RECV]", "recvLength = " + recvLength);
								if (recvLength < 1) {
									break;
								}
								Logger.logBytes(TAG+" [RECV]", pktData, packetLength, recvLength);

								packetLength += recvLength;

								if (packetLength > 8) {
									if (packetLength >= 12 + ByteUtils.bytesToInt(pktData, 7, 2)) {
										break;
									}
								}
							}
						} catch (IOException e) {
							Logger.logException(TAG, e);
							isSuccess = false;
						}

						Logger.logBytes(TAG+" [RECV - FULL]", pktData, 0, packetLength);

						if( true == isSuccess ) {
							if( packetLength > 11 ) {
								int length = ByteUtils.bytesToInt(pktData, 7, 2);
								// A reply is accepted only if byte 0 is 2, the frame's last byte
								// is 3, byte 6 matches the -4 command byte sent, byte 9 is 0, and
								// byte 10 echoes the current control code.
								if( 2 == pktData[0] ) {
									if( 3 != pktData[12+length-1] ||
											-4 != pktData[6] ||
											0 != pktData[9] ||
											processControl != pktData[10] ) {
										isSuccess = false;
									}
								} else {
									isSuccess = false;
								}
							} else {
								isSuccess = false;
							}
						}
					}
				}
			}
			// 다음 요청 설정하기
			if( true == isSuccess ) {
				// The step 5 reply has been validated, so the upgrade is complete and control
				// stays 0.
				if( 5 == nextControl ) {
					break;
				} else {
					processControl = nextControl;
				}
			}
		}

		// Streams and socket are closed on every exit path from the loop.
		if (firmwareStream != null) {
			try { firmwareStream.close();} catch (IOException e) { Logger.logException(TAG, e); }
		}

		if( null != inputStream ) {
			try { inputStream.close();} catch (IOException e) { e.printStackTrace(); }
		}
		if( null != outputStream ) {
			try { outputStream.close();} catch (IOException e) { e.printStackTrace(); }
		}
		if( null != connectSocket ) {
			try { connectSocket.close();} catch (IOException e) { e.printStackTrace(); }
		}

		if( true != isSuccess ) {
			control = -1;
		}

		return control;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runUpgrade((Void[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		finishUpgrade((Integer)result);
	}
	
	/**
	 * Runs on the UI thread; the dialog is dismissed before the callback is called, and callback
	 * must be non-null.
	 */
	protected void finishUpgrade(Integer control) {
		if( null != this.progressDialog ) {
			this.progressDialog.dismiss();
		}
		this.callback.onResult(control);
	}
	
	@Override
	protected void onProgressUpdate(Object[] values) {
		showProgress((Integer[])values);
	}

	/**
	 * The first update creates the dialog and later updates only change its message; the cast
	 * requires the activity to be a ScaledActivity.
	 */
	protected void showProgress(Integer... values) {
		String message = "다운로드 진행 중입니다";
		switch(values[0]) {
		case 1: // step 1
			message = "다운로드 요청 진행 중...";
			break;
		case 2: // step 2
			message = "다운로드 인증 진행 중...";
			break;
		case 3: // step 3
			message = "다운로드 시작  중...";
			break;
		case 4: // step 4
			message = String.format("패킷 전송 진행 중...\n(%d/%d)", values[1],values[2]);
			break;
		case 5: // step 5
			message = "종료 요청 진행 중...";
			break;
		}
		if( null == this.progressDialog ) {
			this.progressDialog = new ProgressDialog((ScaledActivity)this.activity, message);
			this.progressDialog.show();
		} else {
			this.progressDialog.setMessage(message);
		}
	}
}
