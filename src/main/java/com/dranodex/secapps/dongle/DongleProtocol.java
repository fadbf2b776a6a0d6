/*
 * Runs a framed byte protocol with a connected device. Outgoing requests are packed into
 * DongleData, wrapped by buildFrame into an STX/ETX frame with a CRC-16 and passed to a
 * DongleListener. Incoming bytes go to onReceive, are reassembled by the parseFrame state machine
 * and are dispatched by command code to the callback from getCallback(). setListener must run
 * first, because it creates the responseMap and terminalInfo maps that the senders and the receive
 * path read. The frame counter, transaction number and parser state are instance fields shared by
 * every send and receive, and a 10-second timer reports failure when a transaction response does
 * not arrive.
 */
package com.dranodex.secapps.dongle;

import android.os.CountDownTimer;

import com.talvono.dranodex.handler.ByteTextCodec;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;
import com.dranodex.secapps.util.TlvParser;

import java.util.HashMap;
import java.util.Map;

public class DongleProtocol extends DongleConnection {

	/**
	 * 동글 명령어와 데이터
	 */
	public class DongleData {

		/**
		 * 데이터
		 */
		private byte[] data = null;

		/**
		 * 위치
		 */
		private int position = 0;

		/**
		 * 명령어
		 */
		private byte command = 0;

		/**
		 * 데이터 추가
		 * @param b
		 */
		public void append(byte b) {
			// Bytes beyond the allocated capacity, or any byte before allocate has been called,
			// are dropped without error. position only moves forward and allocate does not reset
			// it, so each DongleData in this file is a fresh object filled once.
			if (data != null && data.length > position) {
				data[position++] = b;
			}
		}

		/**
		 * 데이터 할당
		 * 
		 * @param len
		 */
		public void allocate(int len) {
			// allocate fixes the data length: getLength reports this capacity, not how many bytes
			// have been appended.
			data = new byte[len];
		}

		/**
		 * 데이터 설정
		 * 
		 * @param buff
		 * @param len
		 */
		public void setData(byte[] buff, int len) {
			// Copies the first len bytes of buff, so buff must hold at least len bytes; the
			// senders pass a 4096-byte scratch buffer together with the count actually written.
			allocate(len);
			for (int i = 0; i < len; i++) {
				append(buff[i]);
			}
		}

		/**
		 * 데이터 반환
		 * 
		 * @return
		 */
		public byte[] getData() {
			return data;
		}

		/**
		 * 데이터 길이 반환
		 * @return
		 */
		public int getLength() {
			// A DongleData whose data was never allocated, as in sendAbort, reports length 0, so
			// buildFrame writes a zero length and no data bytes.
			if (data != null)
				return data.length;
			return 0;
		}

		/**
		 * 명령어 설정
		 * @param b
		 */
		public void setCommand(byte b) {
			Logger.debug(String.format("DongleData [COMMAND] = %02X", b));
			command = b;
		}

		/**
		 * 명령어 반환
		 * @return
		 */
		public byte getCommand() {
			return command;
		}
	}

	/**
	 * 기기 연결 리스너
	 */
	public interface DongleListener {

		/**
		 * 데이터 전송
		 * @param size
		 * @param buff
		 */
		public void send(int size, byte[] buff);

		/**
		 * 기기 존재 체크
		 * @return
		 */
		public boolean isDeviceAvailable();

		/**
		 * 기기 정보 반환
		 * @return
		 */
		public String getDeviceInfo();

		/**
		 * 기기 종료
		 */
		public void close();

		/**
		 * 기기 시작
		 */
		public void start();

		/**
		 * 준비 알림
		 */
		public void onReady();

		/**
		 * 거래 번호 알림
		 * @param tranNumber
		 */
		public void onTransactionNumber(long tranNumber);
		
		/**
		 * 기기 에러 발생
		 */
		public void onError();
	}

	/**
	 * 응답 결과 
	 */
	private Map<String, String> responseMap = null;

	/**
	 * 터미널 정보
	 */
	private Map<String, String> terminalInfo = null;

	/**
	 * Receives outgoing frames and device notifications; most methods here dereference it without
	 * a null check, so setListener must be called before sending.
	 */
	private DongleListener listener = null;

	/**
	 * 거래 번호
	 */
	private long transactionNumber = 0L;

	/**
	 * 프레임 순번
	 */
	private byte frameSequence = 0x00;

	/**
	 * 상태값
	 */
	private byte statusCode = 0x00;

	/**
	 * 수신 프레임 파싱 상태
	 */
	private int parseState = 0;

	/**
	 * 남은 데이터 길이
	 */
	private int expectedLength = 0;

	/**
	 * 보안 모드
	 */
	private boolean secureMode = false;

	/**
	 * Filled from a TAG_LIST response in onReceive; null until one arrives.
	 */
	private String[] tagNames = null;

	/**
	 * 마지막 프레임
	 */
	private byte[] lastFrame = null;

	/**
	 * The frame being assembled by parseFrame; it, parseState and expectedLength persist between
	 * onReceive calls, so a frame split across several buffers is still reassembled.
	 */
	private DongleData currentData = null;

	/**
	 * Stored by setClientIds; sendTransactionRequest takes its own clientId and clientSecret
	 * parameters, which shadow these fields.
	 */
	protected String clientId = null;
	
	protected String clientSecret = null;

	/**
	 * 응답 대기 타이머 (만료 시 실패 처리)
	 */
	private CountDownTimer timeoutTimer = new CountDownTimer(10000L, 10000L) {

		// The tick interval equals the total duration, so nothing is done per tick; only expiry
		// matters.
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// Fires 10 seconds after start() unless a 0x80/0x30 transaction response cancels it
			// first, and reports the transaction as failed.
			getCallback().onResult(false);
		}
	};

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public void sendRaw(byte[] buff) {
		// Loops the bytes back into the receive parser with device type 0 instead of handing them
		// to the listener; the two-argument sendRaw is the one that transmits.
		onReceive(0, buff);
	}

	/**
	 * CRC-16 (poly 0x1021)
	 * @param buff
	 * @param begin
	 * @param end
	 * @return
	 */
	public static int crc16(byte[] buff, int begin, int end) {
		// Bitwise CRC-16 with polynomial 0x1021 and initial value 0 over buff[begin..end), most
		// significant bit first.
		int i, j, crc = 0;

		for (i = begin; i < end; i++) {
			// Negative bytes are sign-extended, but the extra bits sit above bit 15, only move
			// further left and are removed by the final mask, so the result matches treating each
			// byte as unsigned.
			crc = crc ^ ((int) buff[i] << 8);
			for (j = 0; j < 8; j++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc = crc << 1;
				}
			}
		}
		return crc & 0xFFFF;
	}

	/**
	 * 1바이트 태그 + 1바이트 길이 + 값
	 * @param tag
	 * @param payload
	 * @return
	 */
	private byte[] wrapPayload(byte tag, byte[] payload) {
		// The length is a single byte, so a payload of 256 bytes or more gets a wrapped length;
		// for example, 300 bytes is written as 0x2C.
		byte[] buff = new byte[2 + payload.length];
		int i, k = 0;

		buff[k++] = tag;
		buff[k++] = (byte) payload.length;

		for (i = 0; i < payload.length; i++) {
			buff[k++] = payload[i];
		}

		return buff;
	}

	/**
	 * 전송 프레임 생성
	 * @param data
	 * @return
	 */
	private byte[] buildFrame(DongleData data) {
		// Frame layout is 0x02, sequence, 0x0B 0x01, 0x0E 0x01, command, two-byte big-endian
		// length, data, two-byte CRC, 0x03: 12 bytes of overhead, so the data can be at most 4084
		// bytes before the copy into this buffer throws.
		byte[] tempBuff = new byte[4096];

		int index = 0;
		int crc = 0;

		int i, k = 0;

		tempBuff[k++] = (byte) 0x02;
		// Pre-increment means the first frame after setTransactionNumber or resetFrameSequence
		// carries sequence 1; the byte wraps from 0x7F to 0x80 and from 0xFF to 0x00.
		tempBuff[k++] = ++frameSequence;

		tempBuff[k++] = (byte) 0x0B;
		tempBuff[k++] = (byte) 0x01;

		tempBuff[k++] = (byte) 0x0E;
		tempBuff[k++] = (byte) 0x01;

		tempBuff[k++] = data.getCommand();
		tempBuff[k++] = (byte) ((data.getLength() >> 8) & 0xFF);
		tempBuff[k++] = (byte) (data.getLength() & 0xFF);

		for (i = index; i < data.getLength(); i++) {
			tempBuff[k++] = data.getData()[i];
		}

		// STX(1 byte) 를 제외하고 crc 계산
		crc = crc16(tempBuff, 1, k);

		// The CRC covers the sequence through the last data byte and is appended big-endian; for
		// example, 0x1A2B is sent as 0x1A then 0x2B.
		tempBuff[k++] = (byte) ((crc >> 8) & 0xFF);
		tempBuff[k++] = (byte) (crc & 0xFF);

		tempBuff[k++] = 0x03;

		// Trims to the actual frame size so the listener gets exactly k bytes.
		byte[] sendBuff = new byte[k];
		for (i = 0; i < sendBuff.length; i++) {
			sendBuff[i] = tempBuff[i];
		}

		return sendBuff;
	}

	/**
	 * 프레임 전송
	 * @param data
	 */
	private void sendFrame(DongleData data) {
		try {
			// The frame is kept in lastFrame before sending. Any exception from building or from
			// listener.send, including a null listener, is logged and not passed to the caller.
			lastFrame = buildFrame(data);
			listener.send(lastFrame.length, lastFrame);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * 수신 바이트 파싱, 프레임이 완성되면 반환
	 * @param buff
	 */
	private DongleData parseFrame(byte[] buff) {
		byte sym = 0x00;

		// Each byte advances a state machine: 0 waits for STX, 1 to 5 skip the sequence and four
		// fixed header bytes, 6 starts a new DongleData with the command, 7 and 8 read the
		// big-endian length, 9 collects data, 10 skips the second CRC byte and 11 waits for ETX.
		for (int i = 0; i < buff.length; i++) {
			sym = buff[i];

			switch (parseState) {
			case 0:
				if (sym == 0x02) { //STX
					parseState++;
				} else {
					// Any byte other than STX keeps the parser in state 0, so bytes before a frame
					// are discarded.
					parseState = 0;
				}
				break;

			case 1: // Frame Sequence
			case 2:
			case 3:
			case 4:
			case 5:
				/* 무시 */
				parseState++;
				break;

			case 6: // Command
				currentData = new DongleData();

				currentData.setCommand(sym);
				parseState++;
				break;

			case 7: // length (MSB)
				// The mask keeps only bits 8 to 15 of the sign-extended shifted byte; for example,
				// 0x01 then 0x2C gives length 300.
				expectedLength = (sym << 8) & 0xFF00;
				parseState++;
				break;

			case 8: // length (LSB)
				expectedLength |= 0xFF & (sym);
				// A zero length allocates an empty array, and the next byte is then taken as the
				// first CRC byte.
				currentData.allocate(expectedLength);
				parseState++;
				break;

			case 9: // data, 이후 바이트는 crc (MSB)
				// The post-decrement lets exactly expectedLength bytes through, and the byte seen
				// once it reaches 0 is the first CRC byte, which only moves the state on. For
				// length 2, D1 and D2 are appended, then the CRC high byte moves to state 10.
				if (expectedLength-- > 0) {
					currentData.append(sym);
				} else {
					parseState++;
				}
				break;

			case 10: // crc (LSB)
				/* 무시 */
				parseState++;
				break;

			case 11: // ETX
				// A byte other than ETX leaves the parser in state 11, still looking for ETX. On
				// ETX the parser resets and returns the frame at once, so bytes after it in the
				// same buffer are not examined by this call.
				if (sym == 0x03) {
					expectedLength = 0;
					parseState = 0;
					return currentData;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * 2바이트 태그 + 1바이트 길이 + 값
	 * @param tag
	 * @param valueBytes
	 * @return
	 */
	private byte[] encodeTlv(int tag, byte[] valueBytes) {
		// Like wrapPayload but with a two-byte big-endian tag; for example, tag 0x9F21 with three
		// value bytes yields 9F 21 03 followed by the value.
		byte[] buff = new byte[3 + valueBytes.length];
		int i, k = 0;

		buff[k++] = (byte) ((tag >> 8) & 0xFF);
		buff[k++] = (byte) (tag & 0xFF);

		buff[k++] = (byte) valueBytes.length;

		for (i = 0; i < valueBytes.length; i++) {
			buff[k++] = valueBytes[i];
		}

		return buff;
	}

	/**
	 * ACK
	 * @param ack
	 */
	private void sendAck(boolean ack) {
		// Sends a 0x80/0x31 response-info frame carrying 0x00 for a positive or 0xFF for a
		// negative acknowledgement.
		sendStatus(ack ? (byte) 0x00 : (byte) 0xFF);
	}

	/**
	 * @param tag
	 * @return
	 */
	public String getValue(String tag) {
		// Reads values stored by TlvParser from a 0x32/0x33 result frame; responseMap is null
		// until setListener or setResponseMap has run.
		return responseMap.get(tag);
	}

	/**
	 * @param deviceType
	 * @param buff
	 */
	public void onReceive(int deviceType, byte[] buff) {
		// A null buffer is ignored. Any exception while parsing or dispatching, such as a frame
		// with too little data for the indexes read below, is logged and swallowed.
		if (buff == null) {
			return;
		}

		try {
			// Returns null until a full frame up to ETX has arrived, which may take several calls.
			DongleData dongledataReceiver = parseFrame(buff);

			if (dongledataReceiver != null) {
				byte command = dongledataReceiver.getCommand();
				switch (command) {
				// The cast is needed because 0x80 and 0x81 exceed the byte range and are negative
				// as byte values; codes up to 0x7F, such as 0x32, fit as written.
				case (byte) 0x80: {
					byte subCommand = dongledataReceiver.getData()[0];

					if (subCommand == 0x31) { //응답정보
						byte infoCode = dongledataReceiver.getData()[1];

						// Any info code other than 0x05 is acknowledged; 0x05 carries a tag list
						// instead, and in both cases the info code is then passed to onFailure.
						if (infoCode != 0x05) {
							sendAck(true);
						} else { //TAG_LIST
							try {
								// data[2] holds the entry count and entries start at index 3: one
								// byte, a length-prefixed field that is skipped, then a
								// length-prefixed name. With data[4]=2, two value bytes and
								// data[7]=3, nCount goes 4 then 7, the name is read from index 8
								// with length 3, and nCount ends at 11.
								int nCount = 3;
								String strName = "";
								// Counts and lengths are read as signed bytes, so each must be
								// below 128 to be taken as intended.
								tagNames = new String[(int) dongledataReceiver.getData()[2]];

								for (int i = 0; i < (int) dongledataReceiver.getData()[2]; i++) {
									nCount++;
									nCount += 1 + (int) dongledataReceiver.getData()[nCount];

									strName = ByteTextCodec.toString(dongledataReceiver.getData(), nCount + 1, (int) dongledataReceiver.getData()[nCount]);
									nCount += 1 + (int) dongledataReceiver.getData()[nCount];

									tagNames[i] = strName;
								}
							} catch (Exception e) {
								// A malformed list leaves tagNames partly filled; the info code is
								// still reported below.
								Logger.error(e);
							}
						}
						getCallback().onFailure(infoCode);
						return;
					}

					if (subCommand == 0x30) { //거래응답
						// A zero second byte means success; only this response cancels the timeout
						// timer.
						getCallback().onResult(dongledataReceiver.getData()[1] == 0x00 ? true : false);
						timeoutTimer.cancel();
						return;
					}

					if (subCommand == 0x32 || subCommand == 0x33) {
						// Sub-commands 0x32 and 0x33 are forwarded with command 0x80 and the whole
						// data array; other sub-commands are ignored.
						getCallback().onPayload(dongledataReceiver.getCommand(), dongledataReceiver.getData());
					}
					return;
				}

				case (byte) 0x81:
					Logger.logBytes("SCMD_PROC_CALLBACK - dongledataReceiver.getData()", dongledataReceiver.getData());

					// Only messages with first byte 0x10 and type 6 are forwarded, as text decoded
					// from the bytes after the first two.
					if (dongledataReceiver.getData()[0] == 0x10) {
						switch (dongledataReceiver.getData()[1]) {
						case 6:
							getCallback().onMessage(dongledataReceiver.getData()[1], ByteTextCodec.toString(dongledataReceiver.getData(), 2, dongledataReceiver.getLength() - 2));
							break;
						}
					}
					return;

				case 0x32:
				case 0x33:
					// Result frames start with 0x01 and carry the status in data[1]; a TLV parse
					// error is only logged, so onCode still reports the status.
					if (dongledataReceiver.getData()[0] == 0x01) { //결과정보
						statusCode = dongledataReceiver.getData()[1];

						try {
							TlvParser.parseTlv(deviceType, dongledataReceiver.getData(), 0x10, responseMap);
						} catch (Exception e) {
							Logger.error(e);
						}

						if (command == 0x32) {
							// Marks results of command 0x32, which sendPaymentDetailed sends when
							// isAltCommand is false; 0x33 results set no marker.
							responseMap.put("RES_CMD_TYPE", "32");
						}

						getCallback().onCode(statusCode);
						return;
					}
					// Any other first byte is reported to onFailure as the code.
					getCallback().onFailure(dongledataReceiver.getData()[0]);
					return;

				case 0x60:
				case 0x61:
				case 0x62:
					// 0x60, 0x61 and 0x62 are the commands sent by queryTerminal, sendQuery and
					// sendCommand; their replies go to onPayload unparsed.
					getCallback().onPayload(dongledataReceiver.getCommand(), dongledataReceiver.getData());
					return;
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * 거래 번호 설정, 프레임 순번 초기화
	 * @param tranNo
	 */
	public void setTransactionNumber(long tranNo) {
		// Also resets the frame counter, so each transaction's frames are numbered from 1.
		transactionNumber = tranNo;
		frameSequence = (byte) 0;
	}

	/**
	 * DongleListener
	 * @param deviceListener
	 */
	public void setListener(DongleListener deviceListener) {
		// Existing maps are cleared rather than replaced, so a map passed earlier to
		// setResponseMap is emptied in place.
		if (responseMap != null) {
			responseMap.clear();
		} else {
			responseMap = new HashMap<String, String>();
		}

		if (terminalInfo != null) {
			terminalInfo.clear();
		} else {
			terminalInfo = new HashMap<String, String>();
		}

		listener = deviceListener;
	}

	/**
	 * @param data hex 문자열
	 */
	public void sendCommand(String data) {
		try {
			DongleData dongledata = new DongleData();

			byte[] tempData = null;
			byte[] payloadData = new byte[4096];

			int index = 0;

			//terminalId
			String terminalId = terminalInfo.get("TermCATID");
			// The terminal ID set with setTerminalInfo("TermCATID", ...) is encoded with the
			// platform default charset; without it, the payload starts directly with the length.
			if (terminalId != null) {
				tempData = terminalId.getBytes();
				for (int i = 0; i < tempData.length; i++) {
					payloadData[index++] = tempData[i];
				}
			}

			//dataStr length
			String dataLength = String.format("%04d", data.length() / 2);
			// The length field is four ASCII decimal digits giving half the hex string's character
			// count; for example, "A1B2C3" gives "0003" followed by bytes A1 B2 C3.
			if (dataLength != null) {
				tempData = dataLength.getBytes();
				for (int i = 0; i < tempData.length; i++) {
					payloadData[index++] = tempData[i];
				}
			}

			//dataStr
			tempData = ByteUtils.hexToBytes(data);
			// A payload larger than the 4096-byte buffer throws while copying; the exception is
			// logged and nothing is sent.
			for (int i = 0; i < tempData.length; i++) {
				payloadData[index++] = tempData[i];
			}

			dongledata.setCommand((byte) 0x62);
			dongledata.setData(payloadData, index);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * @param data hex 문자열
	 */
	public void sendQuery(String data) {
		try {
			DongleData dongledata = new DongleData();

			byte[] tempData = null;
			byte[] payloadData = new byte[4096];

			int index = 0;

			//terminalId
			String terminalId = terminalInfo.get("TermCATID");
			if (terminalId != null) {
				tempData = terminalId.getBytes();
				for (int i = 0; i < tempData.length; i++) {
					payloadData[index++] = tempData[i];
				}
			}

			//dataStr length
			String dataLength = String.format("%04d", data.length() / 2);
			if (dataLength != null) {
				tempData = dataLength.getBytes();
				for (int i = 0; i < tempData.length; i++) {
					payloadData[index++] = tempData[i];
				}
			}

			//dataStr
			tempData = ByteUtils.hexToBytes(data);
			for (int i = 0; i < tempData.length; i++) {
				payloadData[index++] = tempData[i];
			}

			// The payload is built exactly as in sendCommand; only the command byte 0x61 differs.
			dongledata.setCommand((byte) 0x61);
			dongledata.setData(payloadData, index);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * @param data hex 문자열
	 */
	public void sendMessage(String data) {
		DongleData dongledata = new DongleData();
		byte[] payloadData = new byte[4096];

		int index = 0;
		byte[] tmpData = null;

		try {
			//command
			payloadData[index++] = 0x10;
			// Together with 0x10, forms a two-byte header ahead of the decoded hex; incoming 0x81
			// frames use the same 0x10 first byte for messages.
			payloadData[index++] = 0x00;

			//전문
			tmpData = ByteUtils.hexToBytes(data);
			for (int i = 0; i < tmpData.length; i++) {
				payloadData[index++] = tmpData[i];
			}

			//command
			dongledata.setCommand((byte) 0x81);
			dongledata.setData(payloadData, index);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * 
	 * @return
	 */
	public String[] getTagNames() {
		return tagNames;
	}

	/**
	 * 터미널 정보 요청
	 */
	public void queryTerminal() {
		try {
			DongleData dongledata = new DongleData();

			byte[] tempData = null;
			byte[] payloadData = new byte[4096];

			int index = 0;

			//terminalId
			String terminalId = terminalInfo.get("TermCATID");
			if (terminalId != null) {
				tempData = terminalId.getBytes();
				for (int i = 0; i < tempData.length; i++) {
					payloadData[index++] = tempData[i];
				}
			}

			// Only the terminal ID, or an empty payload if none is set, is sent; the reply arrives
			// as command 0x60 and goes to onPayload.
			dongledata.setCommand((byte) 0x60);
			dongledata.setData(payloadData, index);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void sendCancelRequest() {
		try {
			DongleData dongledata = new DongleData();
			dongledata.setCommand((byte) 0x80);

			byte[] payloadData = new byte[4096];

			// A one-byte 0x80 frame; sendResetRequest differs only in using 0x33.
			payloadData[0] = 0x32; //취소
			dongledata.setData(payloadData, 1);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void sendResetRequest() {
		try {
			DongleData dongledata = new DongleData();
			dongledata.setCommand((byte) 0x80);

			byte[] payloadData = new byte[4096];

			payloadData[0] = 0x33; //초기화
			dongledata.setData(payloadData, 1);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * ACK
	 * @param stat
	 */
	public void sendStatus(Byte stat) {
		DongleData dongledata = new DongleData();
		byte[] payloadData = new byte[4096];

		try {
			payloadData[0] = 0x31; //응답정보
			// stat is a boxed Byte; null throws on unboxing, which is logged, and no frame is
			// sent.
			payloadData[1] = stat; //상태결과
			dongledata.setCommand((byte) 0x80);
			dongledata.setData(payloadData, 2);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * 거래요청
	 */
	public void sendTransactionRequest(String appName, String clientId, String clientSecret, boolean addTimer) {
		try {
			DongleData dongleData = new DongleData();

			byte[] tempBuff = new byte[4096];
			byte[] payload = null;

			int sendBuffLen = 0;

			// The payload is sub-command 0x30 followed by tagged fields in order: date, time,
			// transaction number, then the optional app name, client ID and client secret.
			tempBuff[sendBuffLen++] = 0x30; //거래요청

			// The six date digits become three bytes, two digits per byte, under the one-byte tag
			// 0x9A; the time uses the two-byte tag 0x9F21 the same way.
			if (true) {
				//날짜
				byte[] wordTypeBytes = wrapPayload((byte) 0x9A, ByteUtils.hexToBytes(DateUtil.format("yyMMdd")));
				for (int i = 0; i < wordTypeBytes.length; i++) {
					tempBuff[sendBuffLen++] = wordTypeBytes[i];
				}
			}

			//시간
			if (true) {
				payload = encodeTlv(0x9F21, ByteUtils.hexToBytes(DateUtil.format("HHmmss")));
				for (int i = 0; i < payload.length; i++) {
					tempBuff[sendBuffLen++] = payload[i];
				}
			}

			//거래일련번호
			if (true) {
				// The number is zero-padded to 12 digits and packed two per byte into 6 bytes; for
				// example, 1234 becomes 00 00 00 00 12 34.
				payload = encodeTlv(0x9F02, ByteUtils.hexToBytes(String.format("%012d", transactionNumber)));
				for (int i = 0; i < payload.length; i++) {
					tempBuff[sendBuffLen++] = payload[i];
				}
			}

			//업체구분
			appName = appName.trim();
			// A null appName throws on trim, which is logged and nothing is sent; a blank name is
			// left out.
			if (appName.length() > 0) {
				payload = wrapPayload((byte) 0x8A, appName.getBytes());
				for (int i = 0; i < payload.length; i++) {
					tempBuff[sendBuffLen++] = payload[i];
				}
			}

			//Client ID
			if (clientId != null) {
				// A leading "3030" is stripped when the ID is longer than four characters, and the
				// rest is sent as hex only if it is longer than two characters; for example,
				// "3030ABCD" is sent as AB CD under tag 0x91.
				clientId = clientId.trim();
				if (clientId.length() > 4) {
					//앞의 "3030" 제거
					if (clientId.substring(0, 4).equals("3030")) {
						clientId = clientId.substring(4);
					}

					if (clientId != null && clientId.length() > 2) {
						payload = wrapPayload((byte) 0x91, ByteUtils.hexToBytes(clientId));
						for (int i = 0; i < payload.length; i++) {
							tempBuff[sendBuffLen++] = payload[i];
						}
					}
				}
			}

			//Client Secret
			if (clientSecret != null) {
				clientSecret = clientSecret.trim();
				if (clientSecret.length() > 0) {
					// The secret is sent as decoded hex under tag 0xF0 when it is non-blank.
					payload = wrapPayload((byte) 0xF0, ByteUtils.hexToBytes(clientSecret));
					for (int i = 0; i < payload.length; i++) {
						tempBuff[sendBuffLen++] = payload[i];
					}
				}
			}

			dongleData.setCommand((byte) 0x80);
			dongleData.setData(tempBuff, sendBuffLen);

			sendFrame(dongleData);

			// Cancel before start restarts the full 10 seconds; sendFrame logs its own errors, so
			// the timer starts even if sending failed.
			if (true == addTimer) {
				timeoutTimer.cancel();
				timeoutTimer.start();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * 결제
	 * @param isAltCommand
	 * @param appName
	 * @param useSignDataBase64
	 */
	public void sendPayment(boolean isAltCommand, String appName, String useSignDataBase64) {
		// Neither abort option is set, so the DF55 field is omitted.
		sendPaymentDetailed(isAltCommand, false, false, appName, useSignDataBase64);
	}

	/**
	 * 결제 상세 - Abort 설정 포함
	 * 
	 * @param isAltCommand
	 *            true면 0x33, 아니면 0x32 명령
	 * @param usePinKeypadAbort
	 * @param useCrSignAbort
	 * @param appName
	 * @param useSignDataBase64
	 */
	public void sendPaymentDetailed(boolean isAltCommand, boolean usePinKeypadAbort, boolean useCrSignAbort, String appName, String useSignDataBase64) {
		DongleData dongledata = new DongleData();
		byte[] payloadData = new byte[4096];

		try {
			// Fields are written in order: transaction number, the 0x9F78 and 0x9F79 values, date,
			// time, the 0xA4 byte, fixed DF51, DF52 and DF54, the optional DF55, then DFF0.
			int index = 0;
			byte[] tempBuff = null;

			//거래번호
			tempBuff = encodeTlv(0x9F02, ByteUtils.hexToBytes(String.format("%012d", transactionNumber)));
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}

			// Both useSignDataBase64 and appName are decoded as hex digits.
			tempBuff = encodeTlv(0x9F78, ByteUtils.hexToBytes(useSignDataBase64));
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}

			//업체구분
			tempBuff = encodeTlv(0x9F79, ByteUtils.hexToBytes(appName));
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}

			//날짜
			tempBuff = wrapPayload((byte) 0x9A, ByteUtils.hexToBytes(DateUtil.format("yyMMdd")));
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}

			//시간
			tempBuff = encodeTlv(0x9F21, ByteUtils.hexToBytes(DateUtil.format("HHmmss")));
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}
			
			//Abort 표시
			payloadData[index++] = (byte) 0xA4;
			payloadData[index++] = (byte) 0x01; 
			int errorCode = getErrorCode();
			if(Logger.hasFlag(errorCode, 0x01)) {
				if(Logger.hasFlag(errorCode, 0x00010000)) {
					payloadData[index++] = (byte) 0x02;
				} else if(Logger.hasFlag(errorCode, 0x02)) {
					payloadData[index++] = (byte) 0x02;
				} else {
					payloadData[index++] = (byte) 0x02; 
				}
			} else {
				payloadData[index++] = (byte) 0x00; 
			}

			// Pin Keypad
			tempBuff = encodeTlv(0xDF51, ByteUtils.hexToBytes("99")); 
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}
			
			tempBuff = encodeTlv(0xDF52, ByteUtils.hexToBytes("60")); 
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}
			
			tempBuff = encodeTlv(0xDF54, ByteUtils.hexToBytes("01")); 
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}
			
			// PIN입력, CR서명 Abort 사용
			if (usePinKeypadAbort || useCrSignAbort) {
				// DF55 is 01 for the PIN keypad option, 02 for the signature option and 03 for
				// both; with neither, the field is not sent.
				String keypadSetting = "00";// DEFAULT
				if (usePinKeypadAbort && useCrSignAbort) {
					keypadSetting = "03";
				} else if (usePinKeypadAbort) {
					keypadSetting = "01";
				} else if (useCrSignAbort) {
					keypadSetting = "02";
				}

				tempBuff = encodeTlv(0xDF55, ByteUtils.hexToBytes(keypadSetting));
				for (int i = 0; i < tempBuff.length; i++) {
					payloadData[index++] = tempBuff[i];
				}
			}
			
			// 암호화 사용 여부
			tempBuff = encodeTlv(0xDFF0, ByteUtils.hexToBytes(secureMode ? "01" : "02")); 
			for (int i = 0; i < tempBuff.length; i++) {
				payloadData[index++] = tempBuff[i];
			}
			
			// DFF0 above is 01 when secureMode is set and 02 otherwise. isAltCommand selects 0x33
			// over 0x32, and onReceive marks 0x32 results in responseMap.
			dongledata.setCommand((byte) (isAltCommand ? 0x33 : 0x32));
			dongledata.setData(payloadData, index);

			sendFrame(dongledata);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Notify transaction number
	 * @param tranNo
	 */
	public void notifyTransactionNumber(long tranNo) {
		// Checks for null, unlike most listener calls here.
		if(listener != null) {
			listener.onTransactionNumber(tranNo);
		}
	}

	/**
	 * 원시 바이트 전송 (1024 바이트 미만이면 내용 로그)
	 * @param data
	 * @param dataLen
	 */
	public void sendRaw(byte[] data, int dataLen) {
		// Unlike sendRaw(byte[]), this writes straight to the listener without framing; the bytes
		// are only dumped to the log when dataLen is below 1024.
		if(dataLen <1024) {
			Logger.logBytes("Send Raw-bytes...", data, 0, dataLen);
		} else {
			Logger.debug("Send Raw-bytes length [" + dataLen + "], 1024 Bytes more.");
		}
		listener.send(dataLen, data);
	}
	
	public void startSession() {
		listener.start();
	}

	/**
	 * 종료
	 */
	public void closeSession() {
		listener.close();
	}
	
	public void setClientIds(String clientId, String clientSecret){
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * 터미널 정보 설정
	 * @param key
	 * @param value
	 */
	public void setTerminalInfo(String key, String value) {
		// Values are dropped until setListener has created the map; the senders read the
		// "TermCATID" key.
		if (terminalInfo != null) {
			terminalInfo.put(key, value);
		}
	}

	/**
	 * 상태 전송
	 * @param code
	 */
	public void sendStatusCode(int code) {
		// Only the low 8 bits of code are sent; for example, 0x1FF is sent as 0xFF.
		sendStatus(Byte.valueOf((byte) code));
	}

	/**
	 * 거래 번호 0 알림
	 */
	public void resetTransactionNumber() {
		// Only tells the listener about 0; the transactionNumber field used in request frames is
		// left unchanged.
		notifyTransactionNumber(0L);
	}

	/**
	 * Response Map 설정
	 * @param map
	 */
	public void setResponseMap(Map<String, String> map) {
		// Replaces the map that onReceive fills; a later setListener clears it in place.
		responseMap = map;
	}

	/**
	 * 기기 존재 체크 호출
	 */
	public void notifyDeviceReady() {
		// Calls isDeviceAvailable and discards the boolean it returns.
		listener.isDeviceAvailable();
	}

	public void notifyDeviceError() {
		listener.onError();
	}
	
	/**
	 * 기기 정보 반환
	 * @return
	 */
	public String getDeviceInfo() {
		return listener.getDeviceInfo();
	}

	/**
	 * 응답 체크
	 */
	public void notifyReady() {
		if(listener != null) {
			listener.onReady();
		}
	}

	/**
	 * ESC 0x6C 0x00 전송
	 */
	public void sendDisplayClear() {
		byte[] payloadData = new byte[4096];
		payloadData[0] = 0x1B; //0x1B:ESC
		payloadData[1] = 0x6C;
		payloadData[2] = 0x00;
		// Sent raw, not framed: the listener gets only the first three bytes of the 4096-byte
		// buffer.
		listener.send(3, payloadData);
	}

	/**
	 * 단말기 중지
	 */
	public void sendAbort() {
		DongleData dongledata = new DongleData();
		// A 0x31 frame with no data, 12 bytes in total; sendAbortWithFlag sends the same command
		// with the single data byte 0xF0.
		dongledata.setCommand((byte) 0x31);
		sendFrame(dongledata);
	}

	/**
	 * 단말기 중지
	 */
	public void sendAbortWithFlag() {
		DongleData dongledata = new DongleData();
		byte[] payloadData = new byte[4096];
		payloadData[0] = (byte) 0xF0;
		dongledata.setCommand((byte) 0x31);
		dongledata.setData(payloadData, 1);
		sendFrame(dongledata);
	}

	/**
	 * 프레임 순번 초기화
	 */
	public void resetFrameSequence() {
		// The next frame built will carry sequence 1.
		frameSequence = 0x00;
	}

	public String getEmptyValue() {
		return "";
	}

	/**
	 * 초기화 응답 대기 시간 초과: 연결되지 않았으면 연결 실패로 알린다
	 */
	public void checkInitTimeout() {
		if (!isDongleConnected()) {
			onConnectFailed();
		}
	}
}
