/*
 * Builds outgoing frames for a card-reading device and returns them ready to send, either as audio
 * data or as Bluetooth bytes. Command frames hold command, sub-command, a two-byte big-endian
 * length, the payload and a checksum; response frames hold 0xf1, command, response type and a
 * checksum. The audio builders pass the frame to ToneEncoder with tuning values that the static
 * initializer picks once from the phone's model and manufacturer strings. The Bluetooth builders
 * wrap the same frame in 0xaa…0xbb with 0xcc escaping. Every builder logs the unencoded frame in
 * hex through DebugLog and through the static logger, so logger must be assigned before any of
 * them is called.
 */
package com.bbpos.payfun;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

class CommandFactory {

	
	/**
	 * Uppercase hex digits indexed by nibble value, so HEX_CHARS[0x0B] is 'B'.
	 */
	protected final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	protected final static byte[] PREFIX_BYTES = new byte[] { '*', (byte) 0xd4, (byte) 0xcb, (byte) 0xf9 };

	/**
	 * Receives a hex dump of every frame built here. Each create method calls debugLog on it
	 * directly, so it must be set before the first frame is built.
	 */
	protected static DeviceController logger;
	
	/**
	 * Passed as the last argument to ToneEncoder. It is 1 only for models in the second list of
	 * the static block and 0 for all others.
	 */
	private static int modeFlag;
	/**
	 * Either 3000.0 for the first model list or 11025.0 for everything else. It also decides
	 * whether the block sizes below are multiplied by four.
	 */
	private static double sampleRate;
	/**
	 * Starts at 16 and is raised only by three branches of the block-size chain. It is quadrupled
	 * afterwards when the sample rate is 11025.
	 */
	private static int inputBlockSize;
	/**
	 * Starts at 16 and may become 25, 50 or 100 by model, before any quadrupling at 11025.
	 */
	private static int outputBlockSize;
	/**
	 * Runs once when the class loads, so all frames built in one process share these values. Each
	 * chain is if/else, so only the first matching branch applies. A model named in both the first
	 * and second lists gets the first list's values.
	 */
	static
	{
		// Exact names are compared case-insensitively. The contains() entries match any model
		// string holding that code, so variants with extra prefixes or suffixes also match.
		// Locale.ENGLISH keeps the upper-casing independent of the device locale.
		if (Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A298t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A360")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A690")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K800")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S899T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S920")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P70")
				|| Build.MODEL.equalsIgnoreCase("A500")
				|| Build.MODEL.equalsIgnoreCase("ADR6410LVW")
				|| Build.MODEL.equalsIgnoreCase("LT18i")
				|| Build.MODEL.equalsIgnoreCase("MB612")
				|| Build.MODEL.equalsIgnoreCase("MT865")
				|| Build.MODEL.equalsIgnoreCase("ZTE U788+")
				|| Build.MODEL.equalsIgnoreCase("ZTE U880s")
				|| Build.MODEL.equalsIgnoreCase("ZTE U970")
				|| Build.MODEL.equalsIgnoreCase("ZTE-T U812")
				|| Build.MODEL.equalsIgnoreCase("HTC T328w")
				|| Build.MODEL.equalsIgnoreCase("HTC Z560e")
				|| Build.MODEL.equalsIgnoreCase("HTC One")
				|| Build.MODEL.equalsIgnoreCase("HTC One S")
				|| Build.MODEL.equalsIgnoreCase("HTC One X")
				|| Build.MODEL.equalsIgnoreCase("HTC X920e")
				|| Build.MODEL.equalsIgnoreCase("R811")
				|| Build.MODEL.equalsIgnoreCase("C6603")
				|| Build.MODEL.equalsIgnoreCase("T9200")
				|| Build.MODEL.equalsIgnoreCase("U9500")
				|| Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide")
				|| Build.MODEL.equalsIgnoreCase("vivo Y1")
				|| Build.MODEL.equalsIgnoreCase("7260A")
				|| Build.MODEL.equalsIgnoreCase("TCLW989")
				|| Build.MODEL.equalsIgnoreCase("G17")
				|| Build.MODEL.equalsIgnoreCase("GT-I8250")
				|| Build.MODEL.equalsIgnoreCase("F-05E")
				|| Build.MODEL.equalsIgnoreCase("MT620")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A710e")
				|| Build.MODEL.equalsIgnoreCase("C771")
				|| Build.MODEL.equalsIgnoreCase("5860E")
				|| Build.MODEL.equalsIgnoreCase("Prism")
				|| Build.MODEL.equalsIgnoreCase("Huawei-U8665")
				|| Build.MODEL.equalsIgnoreCase("Huawei-M835")
				|| Build.MODEL.equalsIgnoreCase("DROID3")
				|| Build.MODEL.equalsIgnoreCase("MOTWX435KT")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI U8825D")
				|| Build.MODEL.equalsIgnoreCase("E5670")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K860")
				|| Build.MODEL.equalsIgnoreCase("ZTE N881E")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00")
				|| Build.MODEL.equalsIgnoreCase("LT22i")
				|| Build.MODEL.equalsIgnoreCase("ZTE N9120")
				|| Build.MODEL.equalsIgnoreCase("HTC 603e")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D"))
		{
			// This is the low-rate setting, so the quadrupling step at the end leaves these block
			// sizes unchanged.
			modeFlag = 0;
			sampleRate = 3000.0;
		}
		else if (Build.MODEL.equalsIgnoreCase("Lenovo A288t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S720")
				|| Build.MODEL.equalsIgnoreCase("M030")
				|| Build.MODEL.equalsIgnoreCase("M031")
				|| Build.MODEL.equalsIgnoreCase("A500")
				|| Build.MODEL.equalsIgnoreCase("ADR6410LVW")
				|| Build.MODEL.equalsIgnoreCase("Milestone 2")
				|| Build.MODEL.equalsIgnoreCase("DROID2")
				|| Build.MODEL.equalsIgnoreCase("ZTE N881E")
				|| Build.MODEL.equalsIgnoreCase("Hyundai H6")
				|| Build.MODEL.equalsIgnoreCase("MT680")
				|| Build.MODEL.equalsIgnoreCase("LG-P970")
				|| Build.MODEL.equalsIgnoreCase("R801")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("GT-I8250")
				|| Build.MODEL.equalsIgnoreCase("HTC One X+")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K900")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI U8815")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7100")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7102")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7108")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I605")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R950")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I317")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T889")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L900")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-N719")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N025")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-02E")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E250")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5100")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5110")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5113")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I915"))
		{
			// This is the only branch that sets modeFlag to 1. The sample rate is the same as the
			// default.
			modeFlag = 1;
			sampleRate = 11025.0;
		}
		else
		{
			// Default for every model not listed above.
			modeFlag = 0;
			sampleRate = 11025.0;
		}

		// These defaults hold unless one branch below overrides them. Only one branch of the chain
		// that follows can apply.
		inputBlockSize = 16;
		outputBlockSize = 16;
		// The branches are tried in order. A model in an earlier list keeps that list's size even
		// if a later list also names it. The manufacturer test at the end of the 25 branch covers
		// unlisted models from that maker, but only if no earlier branch matched.
		if (Build.MODEL.equalsIgnoreCase("Q10")
				|| Build.MODEL.equalsIgnoreCase("GT-I8250")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P700i")
				|| Build.MODEL.equalsIgnoreCase("5860E")
				|| Build.MODEL.equalsIgnoreCase("HYUNDAI H6")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A798t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A690")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T85")
				|| Build.MODEL.equalsIgnoreCase("L39H")
				|| Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903")
				|| Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("T-Mobile G2")
				|| Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
				|| Build.MODEL.equalsIgnoreCase("GT-S7508")
				|| Build.MODEL.equalsIgnoreCase("vivo S3")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
				|| Build.MODEL.equalsIgnoreCase("ZTE-T U830")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A390t")
				|| Build.MODEL.equalsIgnoreCase("SCH-I739"))
		{
			// Only the output block grows here; the input block stays 16.
			outputBlockSize = 50;
		}
		else if (Build.MODEL.equalsIgnoreCase("8150")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K860")
				|| Build.MODEL.equalsIgnoreCase("R801")
				|| Build.MODEL.equalsIgnoreCase("P-07C")
				|| Build.MODEL.equalsIgnoreCase("SCH-I400")
				|| Build.MODEL.equalsIgnoreCase("SPH-M910"))
		{
			outputBlockSize = 100;
		}
		else if (Build.MODEL.equalsIgnoreCase("GT-N7005")
				|| Build.MODEL.equalsIgnoreCase("LG-P769")
				|| Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
				|| Build.MODEL.equalsIgnoreCase("SPH-M830")
				|| Build.MODEL.equalsIgnoreCase("SPH-M950")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N750")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9000")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9002")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720")
				|| Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).contains("SAMSUNG"))
		{
			// Output block only; the input block keeps its default of 16.
			outputBlockSize = 25;
		}
		else if (Build.MODEL.equalsIgnoreCase("M9")
				|| Build.MODEL.equalsIgnoreCase("R821T")
				|| Build.MODEL.equalsIgnoreCase("HTC One")
				|| Build.MODEL.equalsIgnoreCase("HTC 802d")
				|| Build.MODEL.equalsIgnoreCase("MT620")
				|| Build.MODEL.equalsIgnoreCase("C771")
				|| Build.MODEL.equalsIgnoreCase("Huawei-M835")
				|| Build.MODEL.equalsIgnoreCase("E5670"))
		{
			// This is the only branch that changes both sizes.
			inputBlockSize = 50;
			outputBlockSize = 50;
		}
		else if (Build.MODEL.equalsIgnoreCase("SGH-T769"))
		{
			// Input block only, so the output block stays 16.
			inputBlockSize = 25;
		}
		else if (Build.MODEL.equalsIgnoreCase("Lenovo K900")
				|| Build.MODEL.equalsIgnoreCase("DROID3")
				|| Build.MODEL.equalsIgnoreCase("HTC 603e"))
		{
			// Input block only, so the output block stays 16.
			inputBlockSize = 50;
		}

		// block sizes are quadrupled at the higher sample rate
		if (sampleRate == 11025.0)
		{
			// Both products are whole numbers, so ceil changes nothing and the cast is exact. For
			// example, the default 16/16 becomes 64/64, and the 50/50 branch becomes 200/200. At
			// 3000.0 the sizes stay as set above.
			inputBlockSize = (int) Math.ceil(inputBlockSize * 4.0);
			outputBlockSize = (int) Math.ceil(outputBlockSize * 4.0);
		}
	}
	
	/**
	 * Hex text of one byte, produced by HexUtil.
	 */
	protected static String toHex(byte b) {
		return HexUtil.byteToHex(b);
	}

	/**
	 * Hex text of a whole array, used for the log lines below.
	 */
	protected static String toHex(byte[] byteArr) {
		return HexUtil.bytesToHex(byteArr);
	}
	
	/**
	 * Builds a four-byte frame [0xf1, command, responseType, checksum] and returns it encoded as
	 * audio. The checksum covers the first three bytes, computed by Checksum.calculate.
	 */
	protected static byte[] createResponse(byte command, byte responseType) {
		ByteArrayOutputStream bytesPackets = new ByteArrayOutputStream();
		bytesPackets.write(0xf1);
		bytesPackets.write(command);
		bytesPackets.write(responseType);

		// Holds exactly the bytes that come before the checksum, so the checksum is computed over
		// the header alone.
		ByteArrayOutputStream bytesToCheckSum = new ByteArrayOutputStream();
		bytesToCheckSum.write(0xf1);
		bytesToCheckSum.write(command);
		bytesToCheckSum.write(responseType);

		bytesPackets.write(Checksum.calculate(bytesToCheckSum.toByteArray()));

		// Rebuilds the same four bytes only for logging. The returned data comes from
		// bytesPackets.
		ByteArrayOutputStream print = new ByteArrayOutputStream();
		print.write(bytesToCheckSum.toByteArray(), 0, bytesToCheckSum.size());
		print.write(Checksum.calculate(bytesToCheckSum.toByteArray()));
		DebugLog.log("[CommandFactory] [createResponse] out: " + toHex(print.toByteArray()));
		
		logger.debugLog("[CommandFactory] [createResponse] out: " + toHex(print.toByteArray()));
		
		// The caller gets ToneEncoder output using the device-specific parameters, not the raw
		// frame.
		return encodeAudio(bytesPackets.toByteArray());
	}
	
	/**
	 * Builds command, subCommand, length high byte, length low byte, payload, then checksum, and
	 * returns it audio-encoded. Example: command 0x01, sub 0x02 and three data bytes give 01 02 00
	 * 03 d0 d1 d2 cs, eight bytes. A null dataBytes writes length 00 00 and no payload, the same
	 * as an empty array. Lengths above 65535 keep only their low 16 bits in the header.
	 */
	protected static byte[] createCommand(byte command, byte subCommand,
			byte[] dataBytes) {
		ByteArrayOutputStream bytesPackets = new ByteArrayOutputStream();
		bytesPackets.write(command);
		bytesPackets.write(subCommand);
		// write 2-byte length
		bytesPackets.write((dataBytes == null) ? 0x00
				: (byte) ((dataBytes.length >> 8) & 0xff));
		bytesPackets.write((dataBytes == null) ? 0x00
				: (byte) (dataBytes.length & 0xff));
		// The payload follows the length bytes unchanged.
		if (dataBytes != null) {
			bytesPackets.write(dataBytes, 0, dataBytes.length);
		}

		// The checksum covers every byte from the command through the last payload byte, including
		// the length field.
		ByteArrayOutputStream bytesToCheckSum = new ByteArrayOutputStream();
		bytesToCheckSum.write(command);
		bytesToCheckSum.write(subCommand);
		bytesToCheckSum.write((dataBytes == null) ? 0x00
				: (byte) ((dataBytes.length >> 8) & 0xff));
		bytesToCheckSum.write((dataBytes == null) ? 0x00
				: (byte) (dataBytes.length & 0xff));
		if (dataBytes != null) {
			bytesToCheckSum.write(dataBytes, 0, dataBytes.length);
		}

		// The checksum is the final byte, appended after the payload.
		bytesPackets.write(Checksum.calculate(bytesToCheckSum.toByteArray()));

		ByteArrayOutputStream print = new ByteArrayOutputStream();
		print.write(bytesToCheckSum.toByteArray(), 0, bytesToCheckSum.size());
		print.write(Checksum.calculate(bytesToCheckSum.toByteArray()));
		DebugLog.log("[CommandFactory] [createCommand] out: " + toHex(print.toByteArray()));
		
		// Logs the unencoded frame, which is easier to read than the audio samples returned.
		logger.debugLog("[CommandFactory] [createCommand] out: " + toHex(print.toByteArray()));
		
		return encodeAudio(bytesPackets.toByteArray());
	}
	
	/**
	 * Parses hex text to bytes through HexUtil.
	 */
	protected static byte[] toBytes(String s) {
		return HexUtil.hexToBytes(s);
	}

	/**
	 * Turns hex text into a string with one char per byte pair. For example, "41 42" loses its
	 * space to become "4142", then yields chars 0x41 and 0x42, giving "AB". A null input or an odd
	 * length after removing spaces returns "". A pair that is not hex makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	protected static String hexToString(String s) {
		if (s == null)
			return "";

		if (s.contains(" "))
			s = s.replaceAll(" ", "");
		if (s.length() % 2 != 0)
			return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 2) {
			String str = s.substring(i, i + 2);
			sb.append((char) (Integer.parseInt(str, 16)));
		}
		return sb.toString();
	}

	/**
	 * Builds the same four-byte response frame as createResponse, but for Bluetooth. Instead of
	 * audio encoding, it wraps the frame in start and end markers.
	 */
	protected static byte[] createBluetoothResponse(byte command, byte responseType) {
		ByteArrayOutputStream bytesPackets = new ByteArrayOutputStream();
		bytesPackets.write(0xf1);
		bytesPackets.write(command);
		bytesPackets.write(responseType);

		ByteArrayOutputStream bytesToCheckSum = new ByteArrayOutputStream();
		bytesToCheckSum.write(0xf1);
		bytesToCheckSum.write(command);
		bytesToCheckSum.write(responseType);

		bytesPackets.write(Checksum.calculate(bytesToCheckSum.toByteArray()));

		ByteArrayOutputStream print = new ByteArrayOutputStream();
		print.write(bytesToCheckSum.toByteArray(), 0, bytesToCheckSum.size());
		print.write(Checksum.calculate(bytesToCheckSum.toByteArray()));
		DebugLog.log("[CommandFactory] [createBluetoothResponse] out: " + toHex(print.toByteArray()));
		
		logger.debugLog("[CommandFactory] [createBluetoothResponse] out: " + toHex(print.toByteArray()));
		
		// frame with 0xaa ... 0xbb, escaping reserved bytes with 0xcc
		byte[] arr = bytesPackets.toByteArray();
		// arr already holds the unescaped frame, so the stream can be emptied and reused for the
		// framed output.
		bytesPackets.reset();
		bytesPackets.write(0xaa);
		// Any byte equal to a marker or the escape byte is preceded by 0xcc. For example, a frame
		// f1 aa 05 cs goes out as aa f1 cc aa 05 cs bb. The checksum is computed before escaping,
		// so a receiver must remove the 0xcc bytes before verifying it.
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == (byte) 0xaa || arr[i] == (byte) 0xbb || arr[i] == (byte) 0xcc) {
				bytesPackets.write(0xcc);
			}
			bytesPackets.write(arr[i]);
		}
		// The end marker is written unescaped, which is how it differs from a 0xbb byte in the
		// data.
		bytesPackets.write(0xbb);
				
		return bytesPackets.toByteArray();
	}

	/**
	 * Lays out the frame as createCommand does (command, sub-command, two-byte length, payload,
	 * checksum). It then applies the 0xaa/0xbb/0xcc framing instead of audio encoding.
	 */
	protected static byte[] createBluetoothCommand(byte command, byte subCommand,
			byte[] dataBytes) {
		ByteArrayOutputStream bytesPackets = new ByteArrayOutputStream();
		bytesPackets.write(command);
		bytesPackets.write(subCommand);
		// write 2-byte length
		bytesPackets.write((dataBytes == null) ? 0x00
				: (byte) ((dataBytes.length >> 8) & 0xff));
		bytesPackets.write((dataBytes == null) ? 0x00
				: (byte) (dataBytes.length & 0xff));
		if (dataBytes != null) {
			bytesPackets.write(dataBytes, 0, dataBytes.length);
		}

		// The checksum input repeats the header and payload so the checksum covers exactly the
		// bytes written before it.
		ByteArrayOutputStream bytesToCheckSum = new ByteArrayOutputStream();
		bytesToCheckSum.write(command);
		bytesToCheckSum.write(subCommand);
		bytesToCheckSum.write((dataBytes == null) ? 0x00
				: (byte) ((dataBytes.length >> 8) & 0xff));
		bytesToCheckSum.write((dataBytes == null) ? 0x00
				: (byte) (dataBytes.length & 0xff));
		if (dataBytes != null) {
			bytesToCheckSum.write(dataBytes, 0, dataBytes.length);
		}

		bytesPackets.write(Checksum.calculate(bytesToCheckSum.toByteArray()));
		
		ByteArrayOutputStream print = new ByteArrayOutputStream();
		print.write(bytesToCheckSum.toByteArray(), 0, bytesToCheckSum.size());
		print.write(Checksum.calculate(bytesToCheckSum.toByteArray()));
		DebugLog.log("[CommandFactory] [createBluetoothCommand] out: " + toHex(print.toByteArray()));
		
		// Unlike the other builders, this log line is tagged with HexUtil.getLogPrefix().
		logger.debugLog("(" + HexUtil.getLogPrefix() + ") [CommandFactory] [createBluetoothCommand] out: " + toHex(print.toByteArray()));
		
		// frame with 0xaa ... 0xbb, escaping reserved bytes with 0xcc
		byte[] arr = bytesPackets.toByteArray();
		// The stream is reset only after its contents are copied into arr, so no frame bytes are
		// lost.
		bytesPackets.reset();
		bytesPackets.write(0xaa);
		// Payload bytes are escaped the same way, so the total output length is the frame length
		// plus two markers plus one escape per reserved byte.
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == (byte) 0xaa || arr[i] == (byte) 0xbb || arr[i] == (byte) 0xcc) {
				bytesPackets.write(0xcc);
			}
			bytesPackets.write(arr[i]);
		}
		bytesPackets.write(0xbb);
		
		return bytesPackets.toByteArray();
	}

	/**
	 * Hands the frame to ToneEncoder with the values the static block chose for this device. The
	 * third argument is fixed at false for every call made from this class.
	 */
	private static byte[] encodeAudio(byte[] bytes) {
		return ToneEncoder.encodePayload(bytes, sampleRate, false, inputBlockSize, outputBlockSize, modeFlag);
	}
}
