package com.dranodex.secapps.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dranodex.secapps.dongle.DongleProtocol;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared helper: logging to android.util.Log (and, in debug mode, to the log server that
 * SettingLogServer sets up), the user-activity hook, and the text and number formats the screens
 * and receipts show.
 */
public class Logger {

	private static final String TAG = "MobileTerminal";

	private static boolean debugMode = false;
	private static String logServerHost = null;
	private static int logServerPort = 0;
	private static ExecutorService logSender = null;

	/////////////////////////////////////////////////////////////////////////////////////////
	// 로그
	/////////////////////////////////////////////////////////////////////////////////////////

	public static void log(String message) {
		log(TAG, message);
	}

	public static void log(String tag, String message) {
		write(Log.INFO, tag, message);
	}

	public static void log(Throwable e) {
		logException(TAG, e);
	}

	public static void debug(String message) {
		debug(TAG, message);
	}

	public static void debug(String tag, String message) {
		write(Log.DEBUG, tag, message);
	}

	public static void logException(Throwable e) {
		logException(TAG, e);
	}

	public static void logException(String tag, Throwable e) {
		write(Log.ERROR, tag, e + "\n" + Log.getStackTraceString(e));
	}

	public static void logError(Throwable e) {
		logException(TAG, e);
	}

	public static void error(Throwable e) {
		logException(TAG, e);
	}

	public static void error(String tag, Throwable e) {
		logException(tag, e);
	}

	/** Logs the method that called this one, with its line. */
	public static void trace() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		log("TRACE " + caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
	}

	public static void logBytes(String label, byte[] data) {
		logBytes(label, data, 0, data == null ? 0 : data.length);
	}

	/** Logs len bytes of data from offset as hex. */
	public static void logBytes(String label, byte[] data, int offset, int len) {
		log(label + " [" + len + "] " + (data == null ? "null" : ByteUtils.bytesToHex(data, offset, len)));
	}

	/**
	 * Writes to android.util.Log and, in debug mode once reloadServerSettings has found one, sends
	 * the line to the log server as a UDP datagram.
	 */
	private static void write(int priority, String tag, String message) {
		Log.println(priority, tag, String.valueOf(message));
		if (!debugMode || logServerHost == null || logServerSender() == null) return;
		final String line = tag + " " + message;
		final String host = logServerHost;
		final int port = logServerPort;
		logSender.execute(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					byte[] data = line.getBytes("UTF-8");
					socket = new DatagramSocket();
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
				} catch (Exception e) {
					Log.w(TAG, "log server: " + e);
				} finally {
					if (socket != null) socket.close();
				}
			}
		});
	}

	private static synchronized ExecutorService logServerSender() {
		if (logSender == null) logSender = Executors.newSingleThreadExecutor();
		return logSender;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// 앱 상태
	/////////////////////////////////////////////////////////////////////////////////////////

	/** Called once when the app starts (Splash, or MobileCatLink in link mode). */
	public static void initialize(Activity activity) {
		debugMode = activity.getString(R.string.MODE).equals("DEBUG");
		reloadServerSettings(activity);
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Reads the log server address that SettingLogServer saves (12-digit IP and port). Nothing is
	 * sent while either is malformed.
	 */
	public static void reloadServerSettings(Context context) {
		String ip = ConnInfoPrefs.getConnInfo(context, "ConnLogServerIP1");
		String port = ConnInfoPrefs.getConnInfo(context, "ConnLogServerPort1");
		try {
			logServerPort = Integer.parseInt(port);
			logServerHost = ip.length() == 12 ? decode(ip) : null;
		} catch (NumberFormatException e) {
			logServerHost = null;
		}
	}

	/** The hook that the screens call on each tap, key press and card read. */
	public static void logActivity(Context context) {
		debug("user action on " + context.getClass().getSimpleName());
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// 문자열
	/////////////////////////////////////////////////////////////////////////////////////////

	public static String emptyString() {
		return "";
	}

	public static boolean isNumeric(String value) {
		return value != null && value.matches("[0-9]+");
	}

	/** True when any bit of flag is set in value. */
	public static boolean hasFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	/** Drops the separators, units and signs around a number, keeping digits and mask '*'. */
	public static String stripFormat(String value) {
		return value == null ? "" : value.replaceAll("[^0-9*]", "");
	}

	/** An amount column read from the DB as a number string; an empty or NULL column counts 0. */
	public static String toNumeric(String value) {
		String digits = stripFormat(value);
		return digits.length() == 0 ? "0" : digits;
	}

	/** A rate typed digit by digit, without its leading zeros ("05" gives "5"). */
	public static String digitsToPercent(String digits) {
		return String.valueOf(Long.parseLong(digits));
	}

	/** Thousands separators: 1234567 gives "1,234,567". */
	public static String formatAmount(long amount) {
		return new DecimalFormat("#,##0").format(amount);
	}

	public static String formatAmount(String amount) {
		String digits = stripFormat(amount);
		if (digits.length() == 0) return "0";
		String formatted = formatAmount(Long.parseLong(digits));
		return amount.trim().startsWith("-") ? "-" + formatted : formatted;
	}

	/** Right-aligns value in a column of width characters. */
	public static String padText(int width, String value) {
		return String.format("%" + width + "s", value);
	}

	/** Groups a card or slip number by four: "1234567890123456" gives "1234-5678-9012-3456". */
	public static String formatSlipNo(String value) {
		String digits = stripFormat(value);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0) sb.append('-');
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	/** A card number for display and storage: digits 7 to 12 masked, grouped by four. */
	public static String formatCardNumber(String cardNo) {
		char[] digits = stripFormat(cardNo).toCharArray();
		for (int i = 6; i < 12 && i < digits.length; i++) digits[i] = '*';
		return formatSlipNo(new String(digits));
	}

	/**
	 * A cash-receipt identifier as it is typed: a mobile number (01x) as 010-1234-5678, or
	 * 010-123-4567 when it has 10 digits; anything else as a business number 123-45-67890.
	 */
	public static String formatIdNumber(String value) {
		String d = stripFormat(value);
		int[] groups;
		if (d.startsWith("01")) groups = d.length() == 10 ? new int[] {3, 3} : new int[] {3, 4};
		else groups = new int[] {3, 2};
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int g : groups) {
			if (d.length() <= start + g) break;
			sb.append(d, start, start + g).append('-');
			start += g;
		}
		return sb.append(d.substring(start)).toString();
	}

	/** A server message (tran param 23041) for a dialog: the padding of its fixed field dropped. */
	public static String formatMessage(String message) {
		return message == null ? "" : message.trim();
	}

	/** A 12-digit zero-padded IP as stored in the settings, "127000000001", in dotted form. */
	public static String decode(String ip12) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i += 3) {
			if (i > 0) sb.append('.');
			sb.append(Integer.parseInt(ip12.substring(i, i + 3)));
		}
		return sb.toString();
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// 단말 정보
	/////////////////////////////////////////////////////////////////////////////////////////

	/** This device's id, sent as "FRP" + id in link mode and used when no serial number is set. */
	@SuppressLint("HardwareIds")
	public static String getLinkCode(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** The SIM's line number in national form, or "" when it cannot be read. */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getPhoneNumber(Activity activity) {
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			if (number == null) return "";
			return number.startsWith("+82") ? "0" + number.substring(3) : stripFormat(number);
		} catch (SecurityException e) {
			logException(e);
			return "";
		}
	}

	/**
	 * A cancel goes only to a business still registered on this terminal: a deleted store's keys
	 * are gone with it.
	 */
	public static boolean isCancelAllowed(Context context, String businessNo) {
		StoreInfoDao dao = new StoreInfoDao(context);
		ArrayList<StoreInfo> stores = dao.findStoreInfos(null);
		dao.close();
		if (stores != null) {
			for (StoreInfo store : stores) {
				if (store.businessNo.equals(businessNo)) return true;
			}
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// 동글 펌웨어
	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * True when a bundled firmware for the dongle model (15: raw "mh…", 18: raw "sj…") is newer
	 * than the device's. Versions are the last six digits of the resource name and of the
	 * device's version string; a device version of 10 characters or fewer counts as 0. A version
	 * without six trailing digits skips the check, as SpFuncDonglePair's firmware step does.
	 */
	public static boolean isValidFor(String deviceVersion, int printerType) {
		String prefix = printerType == 15 ? "MH" : printerType == 18 ? "SJ" : null;
		if (prefix == null) return false;
		try {
			int deviceVer = deviceVersion.length() > 10 ? Integer.parseInt(deviceVersion.substring(deviceVersion.length() - 6)) : 0;
			for (Field f : R.raw.class.getFields()) {
				String name = f.getName().toUpperCase();
				if (name.length() > 6 && name.startsWith(prefix)
						&& Integer.parseInt(name.substring(name.length() - 6)) > deviceVer) return true;
			}
		} catch (NumberFormatException e) {
			logException(e);
		}
		return false;
	}

	/**
	 * A firmware-download frame in DongleProtocol's framing: 02 seq 0B 01 0E 01 cmd lenHi lenLo,
	 * then step and len bytes of data, DongleProtocol's CRC-16 of seq..data, 03.
	 */
	public static byte[] buildPacket(byte seq, byte cmd, byte step, byte[] data, int len) {
		int bodyLen = 1 + Math.max(len, 0);
		byte[] packet = new byte[bodyLen + 12];
		int k = 0;
		packet[k++] = 0x02;
		packet[k++] = seq;
		packet[k++] = 0x0B;
		packet[k++] = 0x01;
		packet[k++] = 0x0E;
		packet[k++] = 0x01;
		packet[k++] = cmd;
		packet[k++] = (byte) (bodyLen >> 8);
		packet[k++] = (byte) bodyLen;
		packet[k++] = step;
		if (len > 0) System.arraycopy(data, 0, packet, k, len);
		k += Math.max(len, 0);
		int crc = DongleProtocol.crc16(packet, 1, k);
		packet[k++] = (byte) (crc >> 8);
		packet[k++] = (byte) crc;
		packet[k] = 0x03;
		return packet;
	}
}
