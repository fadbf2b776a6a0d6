/*
 * Runs one payment-terminal exchange with a server on a worker thread and reports each stage as an
 * integer code through a shared Handler to a ResultListener. The constructor picks two host and
 * port pairs from connection preferences, and start() launches the thread. The thread connects
 * (trying the pairs in turn), waits for four 0x05 bytes, sends the packet built by CommNative and
 * reads a framed reply. It then answers with control bytes and waits for four 0x04 bytes. In
 * repeat mode the thread parks after a good round until execute() releases it, reusing the open
 * socket.
 */
package com.dranodex.secapps.terminal;

import android.os.Handler;
import android.os.Message;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TransactionRData;
import com.dranodex.secapps.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CommClient {

	// 통신 작업 스레드 클래스
	private class CommThread extends Thread {
		// 맥스 재시도 횟수
		private final int maxRetry = 3;

		// 재시도 횟수
		private int retryCount;

		// 메소드 종료시 true
		private volatile boolean stopped = false;
		// 취소시 true
		private boolean cancelled = false;
		// 대기중일때 true
		private volatile boolean waiting = false;

		private boolean running = false;

		/**
		 * When true, a successful "00" completion sends control code 7 and parks the thread
		 * (returns 2) instead of sending ACK.
		 */
		private boolean doRepeat = false;
		/**
		 * Set by waitAck in repeat mode so connect() keeps the current socket instead of
		 * reconnecting.
		 */
		private boolean doKeep = false;

		/**
		 * All three in milliseconds: 10 s to connect, 6 s for the ENQ bytes, and 4 s for EOT,
		 * which is one deadline shared by every completion repeat.
		 */
		private final int connectTimeout = 10 * 1000;
		private final int receiveTimeout = 5 * 1000 + 1 * 1000;
		private final int finishTimeout = 4 * 1000;

		private Socket socket = null;
		private InputStream in = null;
		private OutputStream out = null;

		private String[] hosts = null;
		private int[] ports = null;

		private int numHosts = 0;
		/**
		 * Index of the host to try next; it advances before each connect, so a failed attempt
		 * moves on to the other host.
		 */
		private int retryHosts = 0;

		/**
		 * Holds the last code a helper set; commSendPacket reports it when a non-cash-receipt pass
		 * fails.
		 */
		private int errorCode = 0;

		public CommThread(String[] hosts, int[] ports, boolean doRepeat) {
			this.retryCount = this.maxRetry;
			this.stopped = false;
			this.running = false;
			this.waiting = false;

			this.hosts = hosts;
			this.ports = ports;
			this.doRepeat = doRepeat;

			// Uses the shorter array so an index never exceeds either one; both are 2 long as
			// built here.
			this.numHosts = (this.hosts.length > this.ports.length) ? this.ports.length : this.hosts.length;
		}

		public int getAttempts() {
			// Counts how many outer attempts have begun: after the first pass retryCount is 2,
			// giving 1; after exhaustion it is -1, giving 4.
			return this.maxRetry - this.retryCount;
		}

		@Override
		public void run() {
			this.running = true;

			this.commSendPacket();
		}

		public void cancel() {
			// Only raises the flag; each loop sees it at its next check, and commSendPacket then
			// closes the socket.
			this.stopped = true;
		}

		public void stopWaiting() {
			// Releases the spin in commSendPacket that started when completeTransaction returned
			// 2.
			this.waiting = false;
		}

		public void stopRepeat() { this.doRepeat = false; }

		// 단말기번호 세팅
		private void putTerminalNo() {
			// Zero-pads to four digits, so 7 becomes "0007"; five-digit numbers keep all five
			// digits.
			CommNative.putDataParam(4000, String.format("%04d", terminalNo));
			CommNative.putTranParam(23055, String.format("%04d", terminalNo));
		}

		// 통신이 취소되었는지 여부 판단
		private boolean checkCancelled() {
			// Returns the cancelled flag, which a pause also sets, so the caller breaks at once;
			// cancel() stops the thread as well.
			if (cancelled || mainActivity.isPaused()) {
				cancelled = true;
				handler.sendEmptyMessage(5031);
				cancel(); 								/* 작업 스레드 종료 */
			}
			return cancelled;
		}

		// 기본 통신 메소드
		private void commSendPacket() {
			// 1 for deal 153 or after a -16 switch; in this mode cancel checks are skipped and
			// most failures retry silently instead of reporting errorCode.
			int isCashRcpt = 0;
			String sData = null;
			byte[] pData = null;

			putTerminalNo();                /** 단말기번호 세팅 */

			if (CommNative.getDealCode() == 153 ) {
				isCashRcpt = 1;
			}

			while (!stopped) {    			/* stop 객체가 false일때까지 반복 */
				// Busy-waits without sleeping; stopped is still checked, so cancel() ends the
				// wait.
				if (waiting) continue;		/* waiting 객체가  false일때까지 반복 */

				// 루프 종료 시 전송할 에러 코드
				int failCode = 5014;

				// retryCount is never reset except on -16, so repeat-mode rounds also use it up:
				// 3, 2, 1 allow passes, and 0 exhausts. In cash-receipt mode exhaustion falls
				// through and sends 5014.
				if (retryCount-- <= 0) {	/* 재시도 횟수 소진 */
					if (isCashRcpt == 0) {
						/** 에러 메시지 전달 */
						handler.sendEmptyMessage(errorCode);
						break;
					}
					/* 현금영수증은 5014 에러 메시지 전송 */
				} else {
					// 1-1. 화면이 중지된 경우
					if (isCashRcpt==0 && checkCancelled()) {
						break;
					}

					// A null packet ends a normal pass with 5100. In cash-receipt mode it falls
					// through and sends 5014, because failCode has not yet been changed.
					sData = CommNative.MakeSendPacket();	/* 전송 전문 생성 */

					if (sData != null) {
						// 5015 is reported only if encoding leaves pData null.
						failCode = 5015;

						// 1-2. 전송 패킷 생성
						try{
							pData = sData.getBytes("EUC-KR");
						}catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						if (pData != null) {
							// 1-3. 화면이 중지된 경우
							if (isCashRcpt==0 && checkCancelled()) {
								break;
							}

							// 2.1 TCP-Connecting
							int rc = waitAck();

							Logger.log("commConnect() Result = " + rc);	/* 통신 접속 결과 출력 */

							// waitAck returns -3 for a bad ENQ and -11 for a connect failure or
							// timeout; either starts another outer pass.
							if (rc != 1) {
								continue;
							}

							// 2.2. 화면이 중지된 경우
							if (isCashRcpt==0 && checkCancelled()) {
								break;
							}

							// 3. 서버에 전문 전송 및 응답
							rc = sendAndReceive(pData);
							// Restores the 30 s default after each exchange, so setTimeout applies
							// only to the receives of one sendAndReceive.
							resetTimeout();

							Logger.log("commSendRecv() Result = " + rc);

							if (rc == 1) {
								if(CommNative.getDealCode() != 153) {
									PaymentLinkParams.notifyResultNoUpdate(null, false);
								}

								// 4. 통신완료 처리
								// 4-1. 화면이 중지된 경우
								if (isCashRcpt==0 && checkCancelled()) {
									break;
								}

								rc = completeTransaction();

								Logger.log("commComplete() Result = " + rc);

								// 2 means repeat mode finished a round; the next pass builds a new
								// packet over the kept socket once execute() clears waiting.
								if (rc == 2) {
									Logger.log("CommDefine.RTN_NEXT ...");

									waiting = true;

									continue;
								}

								if (rc != 1) {
									if( rc == -16 ) {
										// -16 means completeTransaction switched CommNative to
										// deal 153; retries restart at three in cash-receipt mode.
										retryCount = 3;
										cancelled  = false;
										isCashRcpt = 1;			/** 153 거래로 재시도 */
										continue;
									}

									if( rc == -11 ) continue;
								}
								// Reached on 1, 0 and -99; completeTransaction has already sent
								// its own message, so no failCode is sent.
								break;
							}

							// A failed exchange reports errorCode (5006, 5007, 5008 or 5031) in
							// normal mode; in cash-receipt mode it tries another pass.
							if (isCashRcpt == 0) {
								/** 5006, 5007, 5008, 5031 */
								handler.sendEmptyMessage(errorCode);
								break;
							} else {
								continue;
							}
						}
					} else {	/* 전송 패킷이 없을 경우 */
						Logger.log("MakeSendPacket() ERROR! Error Code = " + CommNative.getMakePacketLastError());

						if (isCashRcpt == 0) {
							/** 전송 메소드 메이크 에러 */
							handler.sendEmptyMessage(5100);
							break;
						}
					}
				}

				// Reached only by cases that neither broke out nor continued: exhaustion or no
				// packet in cash-receipt mode, or a null encoding.
				handler.sendEmptyMessage(failCode);
				break;
			}

			// Runs on every exit, so the kept repeat-mode socket is closed too, and stopped is set
			// for later callers.
			closeSocket();
			cancel();													/* 자동 중지 */
		}

		// 서버 전송
		private boolean send(byte[] buf) {

			boolean blResult = true;

			try {
				// Returns false rather than throwing when there is no connected socket or the
				// write fails.
				if (socket!= null && socket.isConnected()) {
					out.write(buf, 0, buf.length);

					Logger.log("socketSend() String [" + (new String(buf, 0, buf.length)) + "]");
				} else
					blResult = false;
			}
			catch (Exception e) {
				e.printStackTrace();
				blResult = false;
			}

			return blResult;
		}

		// 버퍼 초기화
		private void clear(byte[] buf) {
			if (buf==null) return;

			int size = buf.length;

			for (int i = 0; i < size; i++) {
				buf[i] = 0;
			}
		}

		// 전문 송신 및 응답 수신
		private int sendAndReceive(byte[] buf) {
			int rc = 0;

			int retry = 0;
			int recvGood = 0;

			// 4096 bytes also caps the frame length that receivePacket accepts.
			byte[] rcvBuffer = new byte[4096];

			boolean sent = false;

			this.clear(rcvBuffer);

			while(!stopped) {
				/* 전문을 보내지 않았으면 */
				if (sent==false) {
					// 맥스 재시도 횟수보다 많으면 에러 표시
					if (retry++ >= maxRetry) {
						// The first three passes send; the fourth sends control 16 (DLE) and fails
						// with 5006.
						sendControl(16);	/* DLE */
						errorCode = 5006;
						return 0;
					}
					// 패킷 전송 실패 여부
					if (send(buf) == false) {
						errorCode = 5006;
						return 0;
					}

					// Stays true after a bad reply, so the loop answers with NAK (21) and reads
					// again without resending.
					sent = true;
				}

				rc = receivePacket(rcvBuffer);

				//수신 에러 처리
				switch(rc)
				{
					// -12 is a malformed frame; three of them, counted together with parse
					// failures, abort with DLE and 5008.
					case -12:
						recvGood++;
						if (recvGood >= maxRetry) {
							sendControl(16);
							errorCode = 5008;
							return 0;
						}
						break;
					case -5:
						errorCode = 5007;
						return -5;
					// No break: -15 sets 5008 and then returns -3 like the read errors.
					case -15:
						errorCode = 5008;
					case -3:
					case -2:
						return -3;
					// Five identical NAKs from the server make the packet go out again, using up
					// one of the three sends.
					case -14:
						/* 재전송 */
						sent = false;
						continue;
					// Also reached when readBytes returns -1 at end of stream.
					case -1:
						errorCode = 5031;
						return -1;
					default:
						rc = CommNative.ParseReceviedPacket(rcvBuffer);

						Logger.log("ParseMessage() iRc = " + rc);

						if (rc < 0) {
							recvGood++;
							if (recvGood >= maxRetry) {
								sendControl(16);
								errorCode = 5008;
								return 0;
							}
							break;
						}

						/** 정상 응답이고 거래 데이터가 있는 경우 */
						if (CommNative.getTranParamOrEmpty(23033).equals("00") && CommNative.getRTranLength() > 0) {
							// Stores the sent request bytes (buf, not rcvBuffer) with reply
							// fields, only for a "00" reply that carries transaction data.
							int dealCode = CommNative.getDealCode();
							if (dealCode == 0x01 || dealCode == 0x10 || dealCode ==  0x42) {
								TransactionRData.saveRData(mainActivity, buf, CommNative.getRTranLength() , CommNative.getTranParamOrEmpty(23011),
										CommNative.getTranParamOrEmpty(23034), CommNative.getTranParamOrEmpty(23050), host);
							} else  if (dealCode == 0x60) {
								TransactionRData.saveRData(mainActivity, buf, CommNative.getRTranLength(), CommNative.getTranParamOrEmpty(23011),
										CommNative.getTranParamOrEmpty(23034), CommNative.getTranParamOrEmpty(23050), host);
							}
						}
						return 1;
				}
				// NAK 전송
				sendControl(21);
			}

			// Only reached when stopped ends the loop.
			if (stopped) {
				errorCode = 5031;
				rc = -1;
			}

			return rc;
		}

		// 패킷 데이터 수신
		private int receivePacket(byte[] buf) {
			int rcvStart = 0;
			int readLen = -1;
			int rcvedLen = 0;
			int gotLen = 0;
			int enqCount = 0;
			byte iLastByte = -1;
			// 전문 길이
			int gotLen_title = 0;

			long endtm = 0;

			// configuredTimeout overrides the outer timeout field; a value of 0 or less leaves the
			// previous timeout in place.
			if (configuredTimeout > 0) timeout = configuredTimeout;

			// 타임아웃 세팅
			endtm = computeDeadline(timeout);

			while(true) {
				/* 종료 플래그가 true이면 종료 */
				if (stopped) return -1;

				/* 타임아웃 시간이 지나면 종료 */
				if (isExpired(endtm))	return -5;

				/* 수신 데이터가 존재하면 */
				gotLen = 0;
				if (hasData()) {
					// 2. 데이터 읽기
					readLen = (rcvStart==0) ? 1 : (4096-rcvedLen);

					// Negative read results (end of stream) are returned as they are and become -1
					// in sendAndReceive.
					if ((gotLen = readBytes(buf, rcvedLen, readLen)) < 0) return gotLen;
				}

				// 3. 제어 문자 수신 처리
				if (rcvStart==0) {
					if (gotLen > 0) {
						// 4. STX 수신한 경우
						if (buf[0]==2) {
							// Keeps the STX at buf[0] and sets rcvedLen to 1, so the frame starts
							// there.
							rcvedLen += 1;
							rcvStart = 1;
						}
						// 5. NAK, DLE, ESC 수신한 경우
						else if (buf[0]==21 || buf[0]==16 || buf[0]==27) {
							// A run of one byte counts 0, 1, 2, 3, 4, so the fifth identical byte
							// makes enqCount exceed 3.
							if (iLastByte==buf[0]) enqCount++;
							else enqCount = 0;

							if (enqCount > maxRetry) {
								return (buf[0]==21) ? -14 : -15;
							}

							iLastByte = buf[0];
						}
						// 6. 그 외 문자는 반복 횟수 초기화
						else {
							iLastByte = -1;
							enqCount = 0;
						}
					}

					// Before STX the loop only scans control bytes and never reaches the length
					// logic.
					continue;
				}

				// 7. 수신된 데이터가 있으면
				if (gotLen > 0) {
					rcvedLen += gotLen;

					// 8. 전문 길이 구하기
					if (0 == gotLen_title) {
						// Bytes 1 to 4 are the decimal frame length: "0123" means 123 bytes in
						// all, counted from STX.
						if( rcvedLen >= 5 ) {
							byte[] readBuffer = new byte[4] ;
							System.arraycopy(buf, 1, readBuffer, 0, 4) ;
							int parsedLen;
							try {
								parsedLen = Integer.valueOf(new String(readBuffer)) ;
							} catch (NumberFormatException e) {
								return -12;
							}
							// The check keeps buf[len-5] and the CheckValidPacket length inside
							// the 4096-byte buffer.
							if (parsedLen < 5 || parsedLen > buf.length) {
								return -12;
							}
							gotLen_title = parsedLen ;
						}
					}

					if (0 < gotLen_title) {
						// For length 123 the loop waits for 123 bytes and expects ETX (3) at index
						// 118.
						if( rcvedLen >= gotLen_title ) {
							// 8.1 ETX 위치 확인
							if( buf[gotLen_title-5] != 3 ) {
								return -12;
							}

							// 8.2 전문 유효성 검사
							if (CommNative.CheckValidPacket(buf, gotLen_title)) {
								Logger.logBytes("Receive Packet", buf, 0, gotLen_title);
								return 1;
							}

							return -12;
						}
					}
				}
			}
		}

		// 타임아웃 시각 계산
		private long computeDeadline(long timeout) {
			long curtm;

			curtm = System.currentTimeMillis();

			return (curtm + timeout);
		}

		// 통신 타임아웃 초과 확인
		private boolean isExpired(long endtm) {
			// Strictly after the deadline, so a check at the exact millisecond still counts as in
			// time.
			return (endtm < System.currentTimeMillis()) ? true : false;
		}

		// 바이트 데이터 읽기
		private int readBytes(byte[] buf, int start, int len) {
			int iReadLen = 0;

			try {
				// Any exception, including a null socket, leaves 0 unless the read already
				// returned before the log line failed.
				if (socket.isConnected()) {
					iReadLen = in.read(buf, start, len);

					Logger.log("socketRecevie() String [" + (new String(buf, start, iReadLen, "KSC5601")) + "]");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return iReadLen;
		}

		// 수신 데이터 존재 여부 확인
		private boolean hasData() {
			boolean ishaved = false;

			try {
				// closeSocket clears socket but not in, so a later call throws inside the try and
				// returns false.
				if (in!= null && socket.isConnected()) {
					ishaved = (in.available() > 0) ? true : false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return ishaved;
		}

		// 서버 접속
		private boolean connect(int nWaitTime) {
			try
			{
				// In repeat mode the socket is kept, and the round-robin below is skipped.
				if (doKeep && socket != null) return true;

				if (socket != null) {
					socket.close();
				}

				socket = new Socket();

				/* Host 인덱스가 Host 갯수 이상이면 처음으로 */
				if (retryHosts >= numHosts) retryHosts = 0;

				Logger.log("Connection destination ... [" + hosts[retryHosts] + ":" + ports[retryHosts] + "]");

				InetSocketAddress address = new InetSocketAddress(hosts[retryHosts], ports[retryHosts]);

				// Two hosts give the order host 0, host 1, host 0.
				retryHosts = retryHosts + 1;

				socket.connect(address, nWaitTime);

				if (socket.isConnected()) {
					Logger.log("Connection completed!");
					in = socket.getInputStream();
					out = socket.getOutputStream();

					return true;
				} else {
					Logger.log("Connection error!");
					// An unconnected socket also stops the whole thread, not just this attempt.
					closeSocket();
					cancel();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		// 서버 접속 후 ENQ 수신 대기
		private int waitAck() {
			byte flag = 0x05;
			byte[] ack = new byte[4];

			handler.sendEmptyMessage(5001);

			// 1. TCP 서버 연결
			if (connect(connectTimeout)) {
				// 2. 연결 유지 설정
				if (doRepeat) {
					doKeep = true;
				}

				// 3. ENQ 수신 대기
				int rc = 0;
				long endtm = computeDeadline(receiveTimeout);

				// Polls without sleeping; a single read must return exactly four bytes, and
				// shorter reads are dropped.
				while (!isExpired(endtm)) {
					if (hasData() && (readBytes(ack, 0, ack.length) == ack.length)) {
						for (int i = 0; i < ack.length; i++) {
							if (ack[i] != flag) {
								closeSocket();
								errorCode = 5003;
								rc = -3;
								return rc;
							}
						}
						handler.sendEmptyMessage(5002);
						return 1;
					}
				}
			} else {
				errorCode = 5003;
			}

			// On timeout after a good connect, errorCode keeps its earlier value.
			return -11;
		}

		// 통신 접속 해제
		private void closeSocket() {
			try
			{
				Logger.log("Close socket...");

				// Sets socket to null so a later connect() or doKeep check starts fresh.
				if( socket != null ) {
					socket.close() ;
					socket = null ;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 통신 완료 처리
		private int completeTransaction() {
			int j = 0;
			boolean rc = false;
			boolean gotEOT = false;
			byte flg = 0x04;
			byte buf[] = new byte[4];
			int repeat;
			long endtm = 0;

			// With an approved "00" reply, ACK may be sent up to three times while EOT is awaited;
			// otherwise once.
			repeat = (CommNative.getTranParamOrEmpty(23033).equals("00")) ? 3 : 1;

			if (CommNative.getDealCode() != 153) {
				Logger.log("[commComplete()] m_activityMain.isUnderActivity() = " + mainActivity.isPaused());

				// Returns 0, which makes commSendPacket stop without a further message.
				if (cancelled || mainActivity.isPaused()) {
					closeSocket();
					handler.sendEmptyMessage(5031);

					return 0;
				}
			}

			endtm = computeDeadline(finishTimeout);

			while((repeat--) > 0 && !gotEOT) {
				// In repeat mode the first iteration always returns, so no ACK or EOT exchange
				// happens.
				if (doRepeat && CommNative.getTranParamOrEmpty(23033).equals("00")) {
					rc = sendControl(7);

					if (rc == true) {
						TransactionRData.clearRData(mainActivity);
						handler.sendEmptyMessage(5012);

						return 2;
					} else {
						handler.sendEmptyMessage(5009);
						return -99;
					}
				}

				rc = sendControl(6);

				/** ACK Control 전문 전송 실패시 */
				if (rc == false) {
					// A failed ACK after approval reports 5009; after a refusal the refusal still
					// counts as completed with 5012.
					if (true == CommNative.getTranParamOrEmpty(23033).equals("00")) {
						handler.sendEmptyMessage(5009);
						return -99;
					} else {
						closeSocket();
						handler.sendEmptyMessage(5012);

						return 1;
					}
				} else {
					if (CommNative.getDealCode() != 153) {
						/* 취소건이거나 페이지 중단 이면 */
						if (cancelled || mainActivity.isPaused()) break;
					}

					// Once the shared 4 s deadline passes, later repeats send ACK without waiting.
					while(!isExpired(endtm)) {
						/* 서버에서 EOT를 수신할 경우 */
						if (hasData() && (readBytes(buf, 0, buf.length) == buf.length)) {
							gotEOT = true;

							for(j = 0; j < buf.length; j++) {
								if (buf[j] != flg) {
									gotEOT = false;
									break;
								}
							}

							break;
						}
					}
				}
			}

			closeSocket();

			/* 거래코드 153일 경우 5013/5014 전송 */
			if (CommNative.getDealCode() == 153) {
				// Deal 153 ends here: approval clears stored data and gives 5013, anything else
				// gives 5014.
				if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
					TransactionRData.clearRData(mainActivity);
					handler.sendEmptyMessage(5013);
					return 1;
				} else {
					handler.sendEmptyMessage(5014);
					return -99;
				}
			}

			/* EOT 미수신 시 153 거래로 전환 */
			if (!gotEOT && (CommNative.getRTranLength() > 0) && (true == CommNative.getTranParamOrEmpty(23033).equals("00"))) {
				// An approved reply with data but no EOT turns into a deal-153 request, which
				// commSendPacket retries.
				CommNative.initTranParam(153);
				CommNative.putDataParam(2001, "01");
				handler.sendEmptyMessage(153);

				return -16;
			} else {
				/* 거래코드 96일 경우 */
				if(CommNative.getDealCode() == 96) {
					// Deal 96 clears stored data only when payment links are enabled.
					if(true == PaymentLinkParams.isEnabled()) {
						TransactionRData.clearRData(mainActivity);
					}
				} else {
					TransactionRData.clearRData(mainActivity);
				}

				handler.sendEmptyMessage(5012);

				return 1;
			}
		}

		// 제어 문자 전송
		private boolean sendControl( int code) {
			byte flg = (byte)code;
			byte buf[] = null;

			buf = new byte[4];

			fill(buf, flg);

			Logger.logBytes("socketSendControl", buf);

			return send(buf);
		}

		// 버퍼에 값 채우기
		private void fill( byte[] buf, byte flg) {
			if (buf==null) return;

			int size = buf.length;

			for(int i = 0; i < size; i++) {
				buf[i] = flg;
			}
		}
	}

	// 통신 결과 메시지 처리
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages go to the newest CommClient, so every message is delivered through the
			// instance built last.
			if (getInstance() == null) return;
			getInstance().notifyResult(msg.what);
		}
	};

	/**
	 * Overwritten by each constructor; setListener must be called before start() so notifyResult
	 * has a listener.
	 */
	private static CommClient commClient = null;

	private String host = null;
	private int terminalNo = 0;

	private CommThread commThread = null;
	private ResultListener resultListener = null;

	private NavigableActivity mainActivity = null;

	/**
	 * Timeouts in milliseconds; receivePacket copies configuredTimeout into timeout for each
	 * receive.
	 */
	public static int defaultTimeout = 30 * 1000;

	public int configuredTimeout = defaultTimeout;
	public int timeout = configuredTimeout;

	public CommClient(NavigableActivity activity, String host, int terminalNo) {
		this(activity, false, host, terminalNo);
	}

	public CommClient(NavigableActivity activity,
			boolean doRepeat, String host, int terminalNo) {
		String[] hosts = null;
		int[] ports = null;

		this.host = host;
		this.terminalNo = terminalNo;

		// Length 4 and the default case choose PG or VAN pairs by host; length 100 always uses the
		// SecRc pairs.
		switch (PacketCodes.lengthForCode(CommNative.getDealCode())) {
			case 4 :
				// A null host or exactly "VAN" selects the VAN pairs; any other host selects PG.
				if (this.host != null && this.host.compareTo("VAN") != 0) {
					hosts = new String[2];
					hosts[0] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnPGIP1"));
					ports = new int[2];
					String port = ConnInfoPrefs.getConnInfo(activity, "ConnPGPort1");
					// Empty PG ports become 0; other non-numeric text throws
					// NumberFormatException.
					if (null== port || port.length() < 1) port = "0";
					ports[0] = Integer.valueOf(port);

					hosts[1] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnPGIP2"));
					port = ConnInfoPrefs.getConnInfo(activity, "ConnPGPort2");
					if (null== port || port.length() < 1) port = "0";
					ports[1] = Integer.valueOf(port);
				} else {
					hosts = new String[2];
					hosts[0] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnCashRcIP1"));
					ports = new int[2];
					// Keeps the last four characters after padding: "80" gives "0080", which is
					// 80, and "12345" gives 2345.
					String port = "0000" + ConnInfoPrefs.getConnInfo(activity, "ConnCashRcPort1");
					ports[0] = Integer.valueOf(port.substring(port.length() - 4, port.length()));

					hosts[1] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnCashRcIP2"));
					port = "0000" + ConnInfoPrefs.getConnInfo(activity, "ConnCashRcPort2");
					ports[1] = Integer.valueOf(port.substring(port.length() - 4, port.length()));
				}
				break;
			case 100 : {
				hosts = new String[2];
				hosts[0] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnSecRcIP1"));
				ports = new int[2];
				String port = "0000" + ConnInfoPrefs.getConnInfo(activity, "ConnSecRcPort1");
					ports[0] = Integer.valueOf(port.substring(port.length() - 4, port.length()));

				hosts[1] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnSecRcIP2"));
				port = "0000" + ConnInfoPrefs.getConnInfo(activity, "ConnSecRcPort2");
					ports[1] = Integer.valueOf(port.substring(port.length() - 4, port.length()));
				break;
			}
			default :
				if (this.host != null && this.host.compareTo("VAN") != 0) {
					hosts = new String[2];
					hosts[0] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnPGIP1"));
					ports = new int[2];
					String port = ConnInfoPrefs.getConnInfo(activity, "ConnPGPort1");
					if (null== port || port.length() < 1) port = "0";
					ports[0] = Integer.valueOf(port);

					hosts[1] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnPGIP2"));
					port = ConnInfoPrefs.getConnInfo(activity, "ConnPGPort2");
					if (null== port || port.length() < 1) port = "0";
					ports[1] = Integer.valueOf(port);
				} else {
					hosts = new String[2];
					hosts[0] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnNormalIP1"));
					ports = new int[2];
					String port = "0000" + ConnInfoPrefs.getConnInfo(activity, "ConnNormalPort1");
					ports[0] = Integer.valueOf(port.substring(port.length() - 4, port.length()));

					hosts[1] = Logger.decode(ConnInfoPrefs.getConnInfo(activity, "ConnNormalIP2"));
					port = "0000" + ConnInfoPrefs.getConnInfo(activity, "ConnNormalPort2");
					ports[1] = Integer.valueOf(port.substring(port.length() - 4, port.length()));
				}
				break;
		}

		// Registers this instance with the handler before the thread exists.
		commClient = this;
		mainActivity = activity;
		commThread = new CommThread(hosts, ports, doRepeat);
	}

	private static CommClient getInstance() {
		return commClient;
	}

	public void resetTimeout() {
		this.configuredTimeout = defaultTimeout;
	}

	public void setTimeout(int timeout) {
		this.configuredTimeout = timeout;
	}

	public void setListener(ResultListener listener) {
		if (this.commThread == null) return;

		this.resultListener = listener;
	}

	public void execute(boolean doRepeat) {
		// true also ends repeat mode, so the released round finishes with ACK and EOT.
		if (doRepeat) {
			commThread.stopRepeat();
		}

		commThread.stopWaiting();
	}

	public void start() {
		commThread.start();
	}

	public void notifyResult(int result) {
		// Reports the code together with how many outer attempts have begun.
		resultListener.onResult(result, this.commThread.getAttempts());
	}

	public void stop() {
		commThread.cancel();
	}

	/** Closes the socket that repeat mode keeps open. */
	public void close() {
		// Runs on the caller's thread while the worker may still be using the socket.
		commThread.closeSocket();
	}

	public void waitForCompletion() {
		try
		{
			// Blocks until commSendPacket returns; it returns at once if start() was never called.
			commThread.join();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public interface ResultListener {
		void onResult(int code, int reqCount) ;
	}
}
