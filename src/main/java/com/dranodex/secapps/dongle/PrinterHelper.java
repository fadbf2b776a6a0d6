package com.dranodex.secapps.dongle;

import com.dranodex.secapps.util.Logger;

/**
 * Description : 프린터 출력을 제어하기 위한 서비스 객체
 *
 */
public class PrinterHelper {
	/**
	 * The single shared printer instance is null until connect() and again after disconnect(). It
	 * is also the lock for every printer call.
	 */
	private static com.b.a.a.b printer = null;

	private static boolean connected = false;

	/**
	 * A one-character string holding code 0.
	 */
	private final static String NUL_STRING = new String(new byte[]{0});
	private static final String CRLF_STRING = new String(new byte[]{0x0D, 0x0A});

	/**
	 * As with printText, printImage and getStatus, connect() must have run first, because
	 * synchronizing on a null printer throws NullPointerException.
	 */
	public static int lineFeed(int line) {
		synchronized (printer) {
			return printer.LineFeed(line);
		}
	}

	public static int printText(String text, int alignment, int attribute, int textSize) {
		synchronized (printer) {
			return printer.PrintText(text, alignment, attribute, textSize);
		}
	}

	public static void disconnect() {
		connected = false;
		
		if(printer != null) {
			printer.Disconnect();
			printer = null;
		}
	}

	/**
	 * Prints only when connected and the status is 0. A non-zero print result clears connected, so
	 * the next connect() builds a new printer instance.
	 */
	public static boolean printLine(String printData) {
		if (printer == null) {
			return false;
		}

		if (connected) {
			if (getStatus() == 0) {
				/* BxlService에 인쇄요청을 하여 인쇄가 정상적으로 처리되었는지 값을 받는다. */
				int returnData = printText(printData + "\n\r", 0, 0, 0);
				if (returnData == 0)
					return true;
				else {
					connected = false;
					showError("프린터 출력에 실패하였습니다. (Result = " + returnData
							+ ")");
				}
			} else {
				showError("빅솔론 프린터 상태가 비정상입니다.");
			}
		} else {
			showError("프린터 장치 연결이 설정되지 않았습니다.");
		}//end if
		return false;
	}
	
	/**
	 * 이미지 출력
	 */
	public static int printImage(String text, int length, int attribute, int degree) {
		synchronized (printer) {
			return printer.PrintImage(text, length, attribute, degree);
		}
	}

	/**
	 * @return true : 프린터 연결 상태<br> false : 프린터 연결 끊김 상태
	 */
	public static boolean isConnected() {
		return connected;
	}

	/**
	 * 빅솔론 영수증 출력 시 줄을 띄우고 출력
	 */
	public static boolean printLineWithFeed(String printData) {
		String message = "";

		if(PrinterHelper.printer == null) {
			message = "프린터 장치 인스턴스가 NULL 입니다.";
		} else {
			if (connected) {
				if (getStatus() == 0) { // 연결됨
					PrinterHelper.lineFeed(2);
					// Two line feeds go out before the text, and only the text's print result
					// decides success.
					int returnData = printText(printData + "\n\r", 1, 6, 1);
					if (returnData == 0)
						return true;
					else {
						connected = false;
						message = "프린터 출력에 실패하였습니다. (Result = " + returnData + ")";
					}
				} else {
					connected = false;
					message = "빅솔론 프린터 상태가 비정상입니다.";
				}
			} else {
				connected = false;
				message = "프린터 장치 연결이 설정되지 않았습니다.";
			}
		}

		showError(message);
		return false;
	}

	/**
	 * 빅솔론 프린터의 연결.<br>
	 * <br>
	 * @return 프린터 연결이 성공하면 true<br>
	 */
	public static boolean connect() {
		// An existing connection is reused without a status check. Otherwise any old instance is
		// disconnected and replaced.
		if (connected) {
			return true;
		} else{
			if (PrinterHelper.printer != null) {
				PrinterHelper.printer.Disconnect();
				PrinterHelper.printer = null;
			}
	
			PrinterHelper.printer = new com.b.a.a.b();
	
			int returnData = PrinterHelper.printer.Connect();
	
			if (returnData == 0) {
				/* BxlService의 Connect()에서 성공값을 받으면 다른 커맨드를 보내는 부분 */
				PrinterHelper.printer.SetInterCharacterSet(13);
	
				// connected becomes true only after Connect() returns 0 and the character set has
				// been applied.
				connected = true;
				return true;
			} else {
				/* 연결이 실패되었을 경우의 예외 처리. */
				showError("BxlService->Connect()의 결과가 BxlService.BXL_SUCCESS가 아닙니다.");
				return false;
			}
		}
	}

	/**
	 * 빅솔론 프린터 이미지 출력 (출력 결과 값은 확인하지 않음)
	 */
	public static boolean printImageSafe(String text) {
		String message = "";

		if(PrinterHelper.printer == null) {
			message = "프린터 장치 인스턴스가 NULL 입니다.";
		} else {
			if (connected) {
				if (getStatus() == 0) { // 연결됨
					// The print result is ignored, so true only means the printer was connected
					// with status 0.
					printImage(text, 192, 1, 70);
					return true;
				} else {
					connected = false;
					message = "빅솔론 프린터 상태가 비정상입니다.";
				}
			} else {
				connected = false;
				message = "프린터 장치 연결이 설정되지 않았습니다.";
			}
		}

		showError(message);
		return false;
	}

	/**
	 * 빅솔론 프린터의 상태체크.
	 * 
	 * @return 상태 값. 특별한 문제가 없다면 0 이 리턴된다.
	 */
	public static int getStatus() {
		synchronized (printer) {
			return printer.GetStatus();
		}
	}

	private static void showError(String message) {
		Logger.log(message);
	}

	/**
	 * @return 0x00 ASCII 값의 스트링 값
	 */
	public static String getNulString() {
		return NUL_STRING;
	}

	/**
	 * @return CR LF 값의 스트링 값
	 */
	public static String getCrlfString() {
		return CRLF_STRING;
	}
}
