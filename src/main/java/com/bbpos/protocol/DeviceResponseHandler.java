/*
 * Decodes response messages from a card-reader device and turns each one into callbacks on a
 * DeviceListener. handleMessage holds the handler's lock while it dispatches on the command byte.
 * Most branches read fields at fixed payload offsets, call updateState to record the message and
 * send onCommandHandled, and then make one command-specific callback. Multi-part responses are
 * gathered across calls by assembleChunks, assembleTrimmedChunks or the inline 0x07 branch. These
 * share chunkIndex and the chunk buffers, so the chunks of one response must arrive as 1, 2, …, N
 * without another chunked response mixed in. Swipe data is decoded by the inner CardInfo according
 * to its format byte, and blocks that begin with FF61 are decoded by SecureCardInfo; both return
 * string tables.
 */
package com.bbpos.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Keeps state between calls (the last message, plus the chunk counters and buffers), so one
 * instance decodes one stream of device responses in order.
 */
class DeviceResponseHandler {

	/**
	 * Command byte of the last message passed to updateState; handleMessage compares it with
	 * lastPayload to spot a repeated message, and reset() sets it back to 0x00.
	 */
	private byte lastCommand;
	private byte[] lastPayload;

	/**
	 * Receives every callback the handler makes; it is set once in the constructor and
	 * dereferenced in almost every branch, so it must not be null.
	 */
	private DeviceListener listener;

	/**
	 * Ascending voltage thresholds with 101 entries, indexes 0 to 100. The device-info branch
	 * reports the index of the last threshold below the measured voltage as batteryPercentage. For
	 * example, 3.5 V passes entries 0 to 2 and stops at 3.500, giving 2; anything at or below
	 * 3.397 gives 0, and anything above 4.110 gives 100.
	 */
	private static final double[] batteryVoltages = {3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546, 3.555, 3.565,
			3.573, 3.579, 3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637,
			3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684,
			3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717, 3.721, 3.726, 3.730, 3.734, 3.738, 3.743,
			3.748, 3.753, 3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823,
			3.830, 3.837, 3.843, 3.850, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
			3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077,
			4.092, 4.110};

	// key material (placeholder value)
	protected static final byte[] headerBytes = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	protected static final byte[] labelBytes = new byte[] {0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2F, 0x45};

	// 24-byte key for the encrypted track data (placeholder value)
	private static final byte[] TRACK_DATA_KEY = new byte[24];

	/**
	 * Only stores the listener; no device traffic starts here.
	 */
	protected DeviceResponseHandler(DeviceListener listener) {
		this.listener = listener;
	}

	/**
	 * Text chunks for the 0x07 response; a fresh list is created when chunk 1 arrives, so a list
	 * already passed to onCommand07Data is not cleared later.
	 */
	private ArrayList<String> chunks;
	/**
	 * Collects the data bytes (everything after the two-byte chunk header) for assembleChunks and
	 * assembleTrimmedChunks; it is cleared when chunk 1 arrives.
	 */
	private ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
	/**
	 * Number of the last chunk accepted, starting at 0; a chunk is accepted only when its number
	 * is this value plus one. The counter is shared by both assemblers and the 0x07 branch.
	 */
	private int chunkIndex = 0;

	/**
	 * Walks a parsed TLV list and builds one AppConfig for each FF8242 node from that node's
	 * children. FF8241 nodes are descended into recursively, so nested groups are flattened in
	 * document order. Other tags at this level are ignored, and tags are compared
	 * case-insensitively.
	 */
	private List<AppConfig> parseConfigs(List<TlvNode> nodes) {
		List<AppConfig> configs = new ArrayList<AppConfig>();

		for (int i=0; i<nodes.size(); i++) {
			TlvNode node = nodes.get(i);

			// Within one FF8242 group, child tags that are not listed here are skipped, and a
			// repeated child tag overwrites the value set earlier.
			if (node.tag.equalsIgnoreCase("FF8242")) {
				List<TlvNode> config_nodes = node.children;

				AppConfig config = new AppConfig();
				for (int j=0; j<config_nodes.size(); j++) {
					TlvNode config_node = config_nodes.get(j);

					if (config_node.tag.equalsIgnoreCase("DF824A")) {
						config.tagDF824A = config_node.value;
					} else if (config_node.tag.equalsIgnoreCase("DF824B")) {
						config.tagDF824B = config_node.value;
					} else if (config_node.tag.equalsIgnoreCase("DF824D")) {
						config.tagDF824D = config_node.value;
						// Keeps only the first six characters, so a value of "00A1B2C3" is stored
						// as "00A1B2".
						if (config.tagDF824D.length() > 6) {
							config.tagDF824D = config.tagDF824D.substring(0, 6);
						}
					} else if (config_node.tag.equalsIgnoreCase("DF824E")) {
						config.tagDF824E = config_node.value;
					} else if (config_node.tag.equalsIgnoreCase("DF824F")) {
						config.tagDF824F = config_node.value;
					} else if (config_node.tag.equalsIgnoreCase("DF8250")) {
						config.tagDF8250 = config_node.value;
					} else if (config_node.tag.equalsIgnoreCase("9F22")) {
						config.capkIndex = config_node.value;
						// Keeps only the last two characters, so "0192" becomes "92"; values of
						// two characters or fewer stay as they are.
						if (config.capkIndex.length() > 2) {
							config.capkIndex = config.capkIndex.substring(config.capkIndex.length() - 2, config.capkIndex.length());
						}
					}
				}

				configs.add(config);
			} else if (node.tag.equalsIgnoreCase("FF8241")) {
				// Configs from a nested FF8241 group are added where that group sits in the list,
				// between configs from any sibling FF8242 nodes.
				List<AppConfig> child_configs = parseConfigs(node.children);
				configs.addAll(child_configs);
			}

		}

		return configs;
	}

	/**
	 * Compares arrays byte by byte, with nulls allowed. Two nulls are equal; a null and a non-null
	 * array are not; otherwise the lengths must match and every byte must be the same. Two empty
	 * arrays compare equal.
	 */
	private boolean bytesEqual(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null) {
			return true;
		} else if (b1 == null && b2 != null) {
			return false;
		} else if (b1 != null && b2 == null) {
			return false;
		} else { // b1 != null && b2 != null
			if (b1.length != b2.length) {
				return false;
			} else {
				for (int i=0; i<b1.length; i++) {
					if (b1[i] != b2[i]) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Builds a key/value table from FF8240 nodes: the DF24 child gives the key and the 9F06 child
	 * gives the value. Nodes with other tags are ignored.
	 */
	private Hashtable<String, String> parseKeyValues(List<TlvNode> nodes) {
		Hashtable<String, String> table = new Hashtable<String, String>();

		for (int i=0; i<nodes.size(); i++) {
			TlvNode node = nodes.get(i);

			if (node.tag.equalsIgnoreCase("FF8240")) {
				List<TlvNode> kv_nodes = node.children;

				// A missing DF24 or 9F06 child leaves the key or value as "". If several nodes
				// repeat a key, the node that comes last in the list wins.
				String k = "";
				String v = "";
				for (int j=0; j<kv_nodes.size(); j++) {
					TlvNode kv_node = kv_nodes.get(j);

					if (kv_node.tag.equalsIgnoreCase("DF24")) {
						k = kv_node.value;
					} else if (kv_node.tag.equalsIgnoreCase("9F06")) {
						v = kv_node.value;
					}
				}

				// Hashtable.put replaces any earlier entry with the same key.
				table.put(k, v);
			}
		}

		return table;
	}

	/**
	 * Records the command and payload that the next handleMessage call compares against to detect
	 * a repeat, then tells the listener the command was handled. Branches call this before their
	 * specific callback, so onCommandHandled always comes first.
	 */
	private void updateState(ReceivedMessage receivedMessage) {
		lastCommand = receivedMessage.getCommand();
		lastPayload = receivedMessage.getPayload();

		// A branch that returns without calling updateState makes no onCommandHandled call and
		// leaves the earlier message as the reference for repeat detection.
		listener.onCommandHandled(lastCommand);
	}

	/**
	 * Joins a response that the device splits into numbered chunks. Payload byte 0 is the chunk
	 * total and byte 1 is the one-based chunk number. Each chunk accepted in sequence has its
	 * bytes from offset 2 appended to chunkBuffer and makes its own onCommandHandled call. The
	 * method returns null until the last chunk, then returns the hex of all collected bytes. For
	 * example, with a total of 3, chunks 1 and 2 return null and chunk 3 returns the joined hex.
	 */
	private String assembleChunks(ReceivedMessage receivedMessage) {
		byte[] payload = receivedMessage.getPayload();

		// Both header bytes are masked with 0xff, so chunk counts up to 255 are read as positive
		// values.
		int totalChunk = payload[0] & 0xff;
		int currentChunkIndex = payload[1] & 0xff;

		// Chunk 1 always starts a new response and discards whatever was collected before.
		if (currentChunkIndex == 1) {
			chunkBuffer.reset();
			chunkIndex = 0;
		}

		// A chunk out of sequence (skipped, repeated or without a preceding chunk 1) sends
		// onCommandError and returns null. It leaves the buffer and counter as they were, so the
		// next chunk in sequence can still be accepted.
		if (chunkIndex+1 == currentChunkIndex) {
			chunkBuffer.write(payload, 2, payload.length - 2);
			chunkIndex++;

			updateState(receivedMessage);
		} else {
			listener.onCommandError(receivedMessage.getCommand());
			return null;
		}

		// The final check compares against the chunk's own number, so a response with a total of 1
		// is returned on its first and only chunk.
		if (currentChunkIndex != totalChunk) {
			return null;
		}

			byte[] data = chunkBuffer.toByteArray();
			return ByteUtils.toHex(data);
	}

	/**
	 * Same chunk joining as assembleChunks, but the last payload byte is dropped first. The 0x43
	 * branch checks that byte as an LRC before calling here. For example, a 10-byte payload is cut
	 * to 9 bytes and contributes 7 data bytes.
	 */
	private String assembleTrimmedChunks(ReceivedMessage receivedMessage) {
		byte[] payload = receivedMessage.getPayload();

		// Only the copy is trimmed; updateState still records the untrimmed payload.
		byte[] trimmedPayload = new byte[payload.length-1];
		System.arraycopy(payload, 0, trimmedPayload, 0, trimmedPayload.length);

		int totalChunk = trimmedPayload[0] & 0xff;
		int currentChunkIndex = trimmedPayload[1] & 0xff;

		if (currentChunkIndex == 1) {
			chunkBuffer.reset();
			chunkIndex = 0;
		}

		if (chunkIndex+1 == currentChunkIndex) {
			chunkBuffer.write(trimmedPayload, 2, trimmedPayload.length - 2);
			chunkIndex++;

			updateState(receivedMessage);
		} else {
			listener.onCommandError(receivedMessage.getCommand());
			return null;
		}

		if (currentChunkIndex != totalChunk) {
			return null;
		}

			byte[] data = chunkBuffer.toByteArray();
			return ByteUtils.toHex(data);
	}

	/**
	 * Clears only the repeat-detection state; the chunk counters and buffers keep their values.
	 */
	protected void reset() {
		lastCommand = 0x00;
		lastPayload = null;
	}

	/**
	 * Dispatches one device message. The synchronized block keeps parsing and the shared chunk
	 * state in order when messages come from more than one thread. Each command branch returns
	 * after its callback. Any exception thrown inside the try block, such as reading past the end
	 * of a short payload, is reported by the catch at the end.
	 */
	protected void handleMessage(ReceivedMessage receivedMessage) { synchronized (this) {
		byte command = receivedMessage.getCommand();

		// a repeated message is only acknowledged again
		if (receivedMessage.getFlags() != 0 && command == lastCommand && bytesEqual(receivedMessage.getPayload(), lastPayload)) {
			// The repeat check needs nonzero flags, so a message with zero flags is always
			// decoded, even if it matches the last one exactly.
			updateState(receivedMessage);
			return;
		}

		try {
			/** card reading */
			if (command == (byte) 0x7B) {
				// The first payload byte is a card-detection result code. Codes 0x04, 0x07 and
				// 0x08, and 0x09 when more data follows, pass the remaining bytes to CardInfo.
				// Codes above 0x0A match no branch, so they make no callback and no updateState.
				byte result = receivedMessage.getPayload()[0];

				if (result == 0x00) { // none
					updateState(receivedMessage);
					listener.onCardDetected(ResultCodes.CardSource.NONE);
				} else if (result == 0x01) { // inserted card
					updateState(receivedMessage);
					listener.onCardDetected(ResultCodes.CardSource.INSERTED_CARD);
				} else if (result == 0x02) { // not icc
					updateState(receivedMessage);
					listener.onCardDetected(ResultCodes.CardSource.NOT_ICC);
				} else if (result == 0x03) { // bad swipe
					updateState(receivedMessage);
					listener.onCardDetected(ResultCodes.CardSource.BAD_SWIPE);
				} else if (result == 0x04) { // mcr
					// Drops the result byte so that CardInfo sees its format byte at index 0.
					byte[] _finalResult = receivedMessage.getPayload();
					byte[] finalResult = new byte[_finalResult.length - 1];
					System.arraycopy(_finalResult, 1, finalResult, 0, finalResult.length);
					CardInfo cardInfo = new CardInfo(finalResult);

					updateState(receivedMessage);
					listener.onCardDataReceived(ResultCodes.CardSource.MCR, cardInfo.toHashtable());
				} else if (result == 0x05) { // mag head fail
					updateState(receivedMessage);
					listener.onCardDetected(ResultCodes.CardSource.MAG_HEAD_FAIL);
				} else if (result == 0x06) { // no response
					updateState(receivedMessage);
					listener.onCardDetected(ResultCodes.CardSource.NO_RESPONSE);
				} else if (result == 0x07) { // track 2 only
					byte[] _finalResult = receivedMessage.getPayload();
					byte[] finalResult = new byte[_finalResult.length - 1];
					System.arraycopy(_finalResult, 1, finalResult, 0, finalResult.length);
					CardInfo cardInfo = new CardInfo(finalResult);

					updateState(receivedMessage);
					listener.onCardDataReceived(ResultCodes.CardSource.TRACK2_ONLY, cardInfo.toHashtable());
				} else if (result == 0x08) { // NFC Track 2
					byte[] _finalResult = receivedMessage.getPayload();
					byte[] finalResult = new byte[_finalResult.length - 1];
					System.arraycopy(_finalResult, 1, finalResult, 0, finalResult.length);
					CardInfo cardInfo = new CardInfo(finalResult);

					updateState(receivedMessage);
					listener.onCardDataReceived(ResultCodes.CardSource.NFC_TRACK2, cardInfo.toHashtable());
				} else if (result == 0x09) {
					byte[] _finalResult = receivedMessage.getPayload();
					// 0x09 with only the result byte reports detection alone; with more bytes it
					// reports the decoded card data.
					if (_finalResult.length > 1) {
						byte[] finalResult = new byte[_finalResult.length - 1];
						System.arraycopy(_finalResult, 1, finalResult, 0, finalResult.length);
						CardInfo cardInfo = new CardInfo(finalResult);
						updateState(receivedMessage);
						listener.onCardDataReceived(ResultCodes.CardSource.USE_ICC_CARD, cardInfo.toHashtable());
					} else {
						updateState(receivedMessage);
						listener.onCardDetected(ResultCodes.CardSource.USE_ICC_CARD);
					}
				} else if (result == 0x0A) {
					// Code 0x0A is reported as INPUT_INVALID through onError, with an empty
					// message.
					updateState(receivedMessage);
					listener.onError(ResultCodes.ErrorCode.INPUT_INVALID, "");
				}
				return;
			}

			// The outcome depends on payload length: 1 byte is a status (0 means success, anything
			// else means failure), and exactly 10 bytes are passed on as hex.
			if (command == (byte) 0x87) {
				byte[] payload = receivedMessage.getPayload();
				if (payload.length == 1) {
					updateState(receivedMessage);
					if (payload[0] == 0) {
						listener.onStatusReceived(ResultCodes.StatusCode.SUCCESS);
					} else {
						listener.onStatusReceived(ResultCodes.StatusCode.FAIL);
					}
					return;
				}

				if (payload.length == 10) {
					String data = ByteUtils.toHex(payload);

					updateState(receivedMessage);
					listener.onStatusDataReceived(ResultCodes.StatusCode.SUCCESS, data);
					return;
				}

				// Any other length sends onCommandError without updateState, so the
				// repeat-detection state still holds the previous message.
				listener.onCommandError(command);
				return;
			}

			// A bare acknowledgement; the payload is not read.
			if (command == (byte) 0x05) {
				updateState(receivedMessage);
				listener.onCommand05Response();
				return;
			}
			// Collects the text chunks of a list response. Bytes 0 and 1 hold the total and the
			// chunk number, as in assembleChunks. Unlike assembleChunks, a chunk out of sequence
			// is dropped silently, with no error and no updateState.
			if (command == (byte) 0x07) {
				byte[] payload = receivedMessage.getPayload();

				int totalChunk = payload[0] & 0xff;
				int currentChunkIndex = payload[1] & 0xff;

				// Chunk 1 creates a new list rather than clearing the old one, so a list the
				// listener still holds is not changed.
				if (currentChunkIndex == 1) {
					chunks = new ArrayList<String>();
					chunkIndex = 0;
				}

				if (chunkIndex + 1 == currentChunkIndex) {
					// the chunk text ends at the first zero byte
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Text is read from offset 2 and stops at the first zero byte or at the end of
					// the payload; for example, the bytes 'A','B',0,'C' give "AB".
					for (int i = 2; i < payload.length && payload[i] != 0; i++) {
						stream.write(payload[i]);
					}
					// the first chunk is not added to the list
					if (currentChunkIndex != 1) {
						// The text of chunk 1 never goes into the list. A response with 3 chunks
						// therefore delivers a list of 2 strings, and a single-chunk response
						// delivers an empty list.
						chunks.add(new String(stream.toByteArray()));
					}
					chunkIndex++;

					updateState(receivedMessage);
					// Delivered on the chunk whose number equals the total. new String uses the
					// platform's default charset.
					if (currentChunkIndex == totalChunk) {
						listener.onCommand07Data(chunks);
					}
				}
				return;
			}
			if (command == (byte) 0x0B) {
				updateState(receivedMessage);
				listener.onCommand0BResponse();
				return;
			}

			// Device-info layout: byte 1 sets the default track support; bytes 2–3 are the
			// hardware version; 4–5 the bootloader; 6–7 the firmware; 8 USB; 9 charging; 10–11 the
			// raw battery reading; 12 a firmware suffix character; 13 capability bits; 14–55 key
			// serial numbers and uid; 64–73 the csn; from 74, an optional long csn and the format
			// id. A payload shorter than 12 bytes fails in the reads below and is caught as
			// onCommandError.
			if (command == (byte) 0x09) {
				byte[] payload = receivedMessage.getPayload();

				Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
				String bootloaderVersion = "";
				String hardwareVersion = "";
				String firmwareVersion = "";
				boolean usbConnected = false;
				boolean charging = false;
				String batteryPercentage = "";
				String batteryLevel = "";

				// Other values of byte 1 leave the three track keys unset, unless byte 13 is
				// present and sets them further down.
				if (payload[1] == (byte) 0x0C) {
					deviceInfoData.put("isSupportedTrack1", "true");
					deviceInfoData.put("isSupportedTrack2", "true");
					deviceInfoData.put("isSupportedTrack3", "false");
				} else if (payload[1] == (byte) 0x17) {
					deviceInfoData.put("isSupportedTrack1", "false");
					deviceInfoData.put("isSupportedTrack2", "true");
					deviceInfoData.put("isSupportedTrack3", "true");
				} else if (payload[1] == (byte) 0x7B) {
					deviceInfoData.put("isSupportedTrack1", "true");
					deviceInfoData.put("isSupportedTrack2", "true");
					deviceInfoData.put("isSupportedTrack3", "true");
				}

				// The version becomes "major.minor" only when neither byte is 0xFF. An empty
				// hardwareVersion also stops batteryPercentage from being reported further down.
				if (payload[2] != (byte) 0xFF && payload[3] != (byte) 0xFF) {
					hardwareVersion = (payload[2] & 0xff) + "." + (payload[3] & 0xff);
				}

				bootloaderVersion = (payload[4] & 0xff) + "." + (payload[5] & 0xff);
				firmwareVersion = (payload[6] & 0xff) + "." + (payload[7] & 0xff);
				usbConnected = (payload[8] == 1);
				charging = (payload[9] == 1);

				// The two battery bytes are read big-endian by going through their hex form, so
				// 0x43 0x35 gives 17205.
				byte[] batteryVoltageBytes = new byte[2];
				System.arraycopy(payload, 10, batteryVoltageBytes, 0, batteryVoltageBytes.length);
				int t_voltage = Integer.parseInt(ByteUtils.toHex(batteryVoltageBytes), 16);
				// Scales the raw reading by 69·3 / (47·5·4.096) and rounds it to a whole number of
				// millivolts. For example, 17205 gives 3699.96, which rounds to 3700.
				double voltage = Math.round((double) t_voltage / 47.0 * 69.0 / 5.0 * 3.0 / 4.096);
				// Converts to volts: 3700 becomes "3.7". That string is parsed back into a number
				// for the percentage lookup.
				batteryLevel = "" + voltage / 1000.0;

					// Byte 12 is added to the firmware version as a one-byte string. When major is
					// above 8, or major is 8 and minor is above 2, a dot goes before it. For
					// example, 8.1 with 'B' gives "8.1B", and 8.3 gives "8.3.B".
					if (payload.length >= 13) {
						if ((payload[6] & 0xff) > 8) {
							firmwareVersion = firmwareVersion + "." + new String(new byte[] { payload[12] });
						} else if ((payload[6] & 0xff) < 8) {
							firmwareVersion = firmwareVersion + new String(new byte[] { payload[12] });
						} else {
							if ((payload[7] & 0xff) > 2) {
								firmwareVersion = firmwareVersion + "." + new String(new byte[] { payload[12] });
							} else {
								firmwareVersion = firmwareVersion + new String(new byte[] { payload[12] });
							}
						}
					}

					// The NFC key is always present, "" when there is no capability byte. When
					// byte 13 exists, its bits replace the track defaults chosen from byte 1: 0x10
					// is NFC, 0x04 track 3, 0x02 track 2 and 0x01 track 1.
					deviceInfoData.put("isSupportedNfc", "");
					if (payload.length >= 14) {
						// The byte-typed masks are promoted to int; for these low bits that gives
						// the plain values 0x10, 0x04, 0x02 and 0x01.
						deviceInfoData.put("isSupportedNfc", ((payload[13] & (byte) 0x10) != 0x00) ? "true" : "false");
						deviceInfoData.put("isSupportedTrack3", ((payload[13] & (byte) 0x04) != 0x00) ? "true" : "false");
						deviceInfoData.put("isSupportedTrack2", ((payload[13] & (byte) 0x02) != 0x00) ? "true" : "false");
						deviceInfoData.put("isSupportedTrack1", ((payload[13] & (byte) 0x01) != 0x00) ? "true" : "false");
					}

				String pinKsn = "";
				String trackKsn = "";
				String emvKsn = "";
				String uid = "";
				// Serial numbers need at least 56 bytes: PIN KSN at 14–23, track KSN at 24–33, EMV
				// KSN at 34–43 and uid at 44–55, each turned into hex. With fewer bytes all four
				// stay "".
				if (payload.length >= 56) {
					byte[] pinKsnBytes = new byte[10];
					System.arraycopy(payload, 14, pinKsnBytes, 0, pinKsnBytes.length);
					pinKsn = ByteUtils.toHex(pinKsnBytes);

					byte[] trackKsnBytes = new byte[10];
					System.arraycopy(payload, 24, trackKsnBytes, 0, trackKsnBytes.length);
					trackKsn = ByteUtils.toHex(trackKsnBytes);

					byte[] emvKsnBytes = new byte[10];
					System.arraycopy(payload, 34, emvKsnBytes, 0, emvKsnBytes.length);
					emvKsn = ByteUtils.toHex(emvKsnBytes);

					byte[] uidBytes = new byte[12];
					System.arraycopy(payload, 44, uidBytes, 0, uidBytes.length);
					uid = ByteUtils.toHex(uidBytes);
					// When the PIN KSN begins 888888 and the track KSN begins 8001 to 8008, the
					// first six hex digits of the PIN KSN are replaced by the track KSN's first
					// four digits plus "01". For example, "888888AB…" with track "8003…" becomes
					// "800301AB…".
					if (pinKsn.startsWith("888888") && (trackKsn.startsWith("8001") || trackKsn.startsWith("8002") || trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005") || trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
						pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
					}
				}

				// Finds the percentage by walking batteryVoltages until a threshold is not below
				// the voltage. With 3.7 V the walk passes index 42 (3.698) and stops at 3.702, so
				// "42" is reported.
				if (!hardwareVersion.equals("")) {
					double batteryVoltage = Double.parseDouble(batteryLevel);
					int batteryLevel_index = 0;
					for (int i=0; i<batteryVoltages.length; i++) {
						if (batteryVoltage > batteryVoltages[i]) {
							batteryLevel_index = i;
						} else {
							break;
						}
					}
					batteryPercentage = "" + batteryLevel_index;

					deviceInfoData.put("batteryPercentage", batteryPercentage);
				}

				String csn = "";
				String formatID = "";
				// A payload of at least 74 bytes carries a 10-byte csn at 64–73. That value is
				// kept unless a longer csn follows.
				if (payload.length >= 74) {
					byte[] csnBytes = new byte[10];
					System.arraycopy(payload, 64, csnBytes, 0, csnBytes.length);
					csn = ByteUtils.toHex(csnBytes);

					if (payload.length >= 75) {
						// Byte 74 is read without masking. A positive value N means a replacement
						// csn of N bytes starts at 75; if the payload is too short for it,
						// onCommandError is sent and no device info is reported.
						int csnLength = payload[74];
						if (csnLength > 0) {
							if (payload.length >= 75 + csnLength) {
								byte[] longCsnBytes = new byte[csnLength];
								System.arraycopy(payload, 75, longCsnBytes, 0, longCsnBytes.length);
								csn = ByteUtils.toHex(longCsnBytes);
							} else {
								listener.onCommandError(command);
								return;
							}
						}

						// The format id sits right after the long csn, or at 75 when the length is
						// 0. For example, with N = 8 the csn is at 75–82 and the format id at 83.
						int offset = (74 + 1 + csnLength);
						if (payload.length >= offset + 1) {
							formatID = ByteUtils.byteToHex(payload[offset]);

							// The format id's hex is also added to the firmware version, so "8.3"
							// with a format id of 0x05 becomes "8.3.05", assuming byteToHex gives
							// two digits.
							firmwareVersion = firmwareVersion + "." + ByteUtils.byteToHex(payload[offset]);
						}
					}

				}

				// These keys are always filled, with "" for anything the payload did not carry;
				// only the track-support keys and batteryPercentage may be absent.
				deviceInfoData.put("bootloaderVersion", bootloaderVersion);
				deviceInfoData.put("firmwareVersion", firmwareVersion);
				deviceInfoData.put("isUsbConnected", "" + usbConnected);
				deviceInfoData.put("isCharging", "" + charging);
				deviceInfoData.put("batteryLevel", batteryLevel);
				deviceInfoData.put("hardwareVersion", hardwareVersion);
				deviceInfoData.put("pinKsn", pinKsn);
				deviceInfoData.put("trackKsn", trackKsn);
				deviceInfoData.put("emvKsn", emvKsn);
				deviceInfoData.put("uid", uid);
				deviceInfoData.put("csn", csn);
				deviceInfoData.put("formatID", formatID);
				// These four keys are always sent as empty strings by this branch.
				deviceInfoData.put("terminalSettingVersion", "");
				deviceInfoData.put("deviceSettingVersion", "");
				deviceInfoData.put("productID", "");
				deviceInfoData.put("vendorID", "");

				updateState(receivedMessage);
				listener.onDeviceInfoReceived(deviceInfoData);
				return;
			}

			if (command == (byte) 0x0D) {
				updateState(receivedMessage);
				listener.onCommand0DResponse();
				return;
			}
			// The chunks are joined first. A result beginning with FF61, in any letter case, is a
			// secure block: its CRC is checked, and the text is replaced by the finalMessage that
			// SecureCardInfo extracts. Any other result is passed on as hex. There is no
			// updateState here because assembleChunks already made one for each chunk.
			if (command == (byte) 0x0F) {
				String selection = assembleChunks(receivedMessage);
				if (selection == null) {
					return;
				}
				// Only the first two bytes are looked at; all other content goes to
				// onCommand0FData unchanged.
				if (selection.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] tlv = ByteUtils.fromHex(selection);

					// The CRC covers everything except the first byte and the last one, which
					// holds the CRC. For a 10-byte block, bytes 1–8 are checked against byte 9.
					byte[] _tlv = new byte[tlv.length - 2];
					System.arraycopy(tlv, 1, _tlv, 0, _tlv.length);

					// A mismatch sends CRC_ERROR and no data callback.
					byte crc = Checksum.crc(_tlv);
					if (crc != tlv[tlv.length - 1]) {
						listener.onError(ResultCodes.ErrorCode.CRC_ERROR, "");
						return;
					}

					// The hex is decoded a second time, and the whole block, including its FF lead
					// byte, goes to SecureCardInfo.
					Hashtable<String, String> secureCardInfo = (new SecureCardInfo(ByteUtils.fromHex(selection))).toHashtable();
					selection = secureCardInfo.get("finalMessage");
				}
				listener.onCommand0FData(selection);
				return;
			}
			// Same joining, FF61 check and CRC check as 0x0F, but the result goes to
			// onCommand15Data.
			if (command == (byte) 0x15) {
				String data = assembleChunks(receivedMessage);
				if (data == null) {
					return;
				}
				if (data.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] tlv = ByteUtils.fromHex(data);

					byte[] _tlv = new byte[tlv.length - 2];
					System.arraycopy(tlv, 1, _tlv, 0, _tlv.length);

					byte crc = Checksum.crc(_tlv);
					if (crc != tlv[tlv.length - 1]) {
						listener.onError(ResultCodes.ErrorCode.CRC_ERROR, "");
						return;
					}

					Hashtable<String, String> secureCardInfo = (new SecureCardInfo(ByteUtils.fromHex(data))).toHashtable();
					data = secureCardInfo.get("finalMessage");
				}
				listener.onCommand15Data(data);
				return;
			}
			// The joined hex is passed on without any check; incomplete or out-of-sequence chunks
			// make no 0x17 callback.
			if (command == (byte) 0x17) {
				String data = assembleChunks(receivedMessage);
				if (data != null) {
					listener.onCommand17Data(data);
				}
				return;
			}
			// Same joining and CRC check as 0x0F, but an FF61 block is reduced to the value that
			// follows its 4-byte header instead of being decoded by SecureCardInfo.
			if (command == (byte) 0x19) {
				String data = assembleChunks(receivedMessage);
				if (data == null) {
					return;
				}
				if (data.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] tlv = ByteUtils.fromHex(data);

					byte[] _tlv = new byte[tlv.length - 2];
					System.arraycopy(tlv, 1, _tlv, 0, _tlv.length);

					byte crc = Checksum.crc(_tlv);
					if (crc != tlv[tlv.length - 1]) {
						listener.onError(ResultCodes.ErrorCode.CRC_ERROR, "");
						return;
					}

					// keep only the value that follows the 4-byte header
					int valueLength = (tlv[2] & 0xff) << 8 | (tlv[3] & 0xff);
					// Bytes 2–3 give the value length in bytes; hex characters 8 onward hold the
					// value. A length of 0x0005 keeps substring(8, 18), which is five bytes.
					data = data.substring(8, valueLength * 2 + 8);
				}
				listener.onCommand19Data(data);
				return;
			}
			// Maps the first payload byte to an authorisation result. Codes 0x00–0x0D and 0x14
			// become AuthResult values, and 0x0E is reported as INPUT_INVALID. Every other code,
			// including 0x0F–0x13, gets onCommandError without updateState.
			if (command == (byte) 0x11) {
				int byteValue = receivedMessage.getPayload()[0] & 0xff;

				ResultCodes.AuthResult authResult = null;
				if (byteValue == 0x00) {
					authResult = ResultCodes.AuthResult.APPROVED;
				} else if (byteValue == 0x01) {
					authResult = ResultCodes.AuthResult.TERMINATED;
				} else if (byteValue == 0x02) {
					authResult = ResultCodes.AuthResult.DECLINED;
				} else if (byteValue == 0x03) {
					authResult = ResultCodes.AuthResult.CANCELED_OR_TIMEOUT;
				} else if (byteValue == 0x04) {
					authResult = ResultCodes.AuthResult.CAPK_FAIL;
				} else if (byteValue == 0x05) {
					authResult = ResultCodes.AuthResult.NOT_ICC;
				} else if (byteValue == 0x06) {
					authResult = ResultCodes.AuthResult.CARD_BLOCKED;
				} else if (byteValue == 0x07) {
					authResult = ResultCodes.AuthResult.DEVICE_ERROR;
				} else if (byteValue == 0x08) {
					authResult = ResultCodes.AuthResult.CARD_NOT_SUPPORTED;
				} else if (byteValue == 0x09) {
					authResult = ResultCodes.AuthResult.MISSING_MANDATORY_DATA;
				} else if (byteValue == 0x0A) {
					authResult = ResultCodes.AuthResult.NO_EMV_APPS;
				} else if (byteValue == 0x0B) {
					authResult = ResultCodes.AuthResult.INVALID_ICC_DATA;
				} else if (byteValue == 0x0C) {
					authResult = ResultCodes.AuthResult.CONDITION_NOT_SATISFIED;
				} else if (byteValue == 0x0D) {
					authResult = ResultCodes.AuthResult.APPLICATION_BLOCKED;
				} else if (byteValue == 0x0E) {
					updateState(receivedMessage);
					listener.onError(ResultCodes.ErrorCode.INPUT_INVALID, "");
					return;
				} else if (byteValue == 0x14) {
					authResult = ResultCodes.AuthResult.ICC_CARD_REMOVED;
				} else {
					listener.onCommandError(command);
					return;
				}

				// The decode table is always empty; no payload bytes after the code are read.
				Hashtable<String, String> decodeData = new Hashtable<String, String>();

				updateState(receivedMessage);
				listener.onAuthResult(authResult, decodeData);
				return;
			}
			if (command == (byte) 0x1B) {
				String data = assembleChunks(receivedMessage);
				if (data == null) {
					return;
				}

				listener.onCommand1BData(data);
				return;
			}
			if (command == (byte) 0x1D) {
				String data = ByteUtils.toHex(receivedMessage.getPayload());
				updateState(receivedMessage);
				listener.onCommand1DData(data);
				return;
			}

			if (command == (byte) 0x81) {
				updateState(receivedMessage);
				listener.onCommand81Response();
				return;
			}

			// Maps the first payload byte to a display message. Codes 0x01–0x1B and 0x1F have
			// entries; the rest are recorded by updateState but make no onDisplayMessage call.
			if (command == (byte) 0x21) {
				byte displayByte = receivedMessage.getPayload()[0];
				ResultCodes.DisplayMessage displayMessage = null;
				if (displayByte == 0x01) {
					displayMessage = ResultCodes.DisplayMessage.AMOUNT;
				} else if (displayByte == 0x02) {
					displayMessage = ResultCodes.DisplayMessage.AMOUNT_OK_OR_NOT;
				} else if (displayByte == 0x03) {
					displayMessage = ResultCodes.DisplayMessage.APPROVED;
				} else if (displayByte == 0x04) {
					displayMessage = ResultCodes.DisplayMessage.CALL_YOUR_BANK;
				} else if (displayByte == 0x05) {
					displayMessage = ResultCodes.DisplayMessage.CANCEL_OR_ENTER;
				} else if (displayByte == 0x06) {
					displayMessage = ResultCodes.DisplayMessage.CARD_ERROR;
				} else if (displayByte == 0x07) {
					displayMessage = ResultCodes.DisplayMessage.DECLINED;
				} else if (displayByte == 0x08) {
					displayMessage = ResultCodes.DisplayMessage.ENTER_AMOUNT;
				} else if (displayByte == 0x09) {
					displayMessage = ResultCodes.DisplayMessage.ENTER_PIN;
				} else if (displayByte == 0x0A) {
					displayMessage = ResultCodes.DisplayMessage.INCORRECT_PIN;
				} else if (displayByte == 0x0B) {
					displayMessage = ResultCodes.DisplayMessage.INSERT_CARD;
				} else if (displayByte == 0x0C) {
					displayMessage = ResultCodes.DisplayMessage.NOT_ACCEPTED;
				} else if (displayByte == 0x0D) {
					displayMessage = ResultCodes.DisplayMessage.PIN_OK;
				} else if (displayByte == 0x0E) {
					displayMessage = ResultCodes.DisplayMessage.PLEASE_WAIT;
				} else if (displayByte == 0x0F) {
					displayMessage = ResultCodes.DisplayMessage.PROCESSING_ERROR;
				} else if (displayByte == 0x10) {
					displayMessage = ResultCodes.DisplayMessage.REMOVE_CARD;
				} else if (displayByte == 0x11) {
					displayMessage = ResultCodes.DisplayMessage.USE_CHIP_READER;
				} else if (displayByte == 0x12) {
					displayMessage = ResultCodes.DisplayMessage.USE_MAG_STRIPE;
				} else if (displayByte == 0x13) {
					displayMessage = ResultCodes.DisplayMessage.TRY_AGAIN;
				} else if (displayByte == 0x14) {
					displayMessage = ResultCodes.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (displayByte == 0x15) {
					displayMessage = ResultCodes.DisplayMessage.TRANSACTION_TERMINATED;
				} else if (displayByte == 0x16) {
					displayMessage = ResultCodes.DisplayMessage.TRY_ANOTHER_INTERFACE;
				} else if (displayByte == 0x17) {
					displayMessage = ResultCodes.DisplayMessage.ONLINE_REQUIRED;
				} else if (displayByte == 0x18) {
					displayMessage = ResultCodes.DisplayMessage.PROCESSING;
				} else if (displayByte == 0x19) {
					displayMessage = ResultCodes.DisplayMessage.WELCOME;
				} else if (displayByte == 0x1A) {
					displayMessage = ResultCodes.DisplayMessage.PRESENT_ONLY_ONE_CARD;
				} else if (displayByte == 0x1B) {
					displayMessage = ResultCodes.DisplayMessage.CAPK_LOADING_FAILED;
				} else if (displayByte == 0x1F) {
					displayMessage = ResultCodes.DisplayMessage.LAST_PIN_TRY;
				} else {
					updateState(receivedMessage);
					return;
				}

				updateState(receivedMessage);
				listener.onDisplayMessage(displayMessage);
				return;
			}

			if (command == (byte) 0x23) {
				updateState(receivedMessage);
				listener.onCommand23Response();
				return;
			}

			if (command == (byte) 0x25) {
				updateState(receivedMessage);
				listener.onCommand25Response();
				return;
			}

			// Payload layout: a 10-byte header, a 2-byte big-endian sequence number, the body and
			// a final LRC byte. An empty or null payload reports failure with empty fields.
			if (command == (byte) 0x27) {
				byte[] payload = receivedMessage.getPayload();
				if (payload == null || payload.length == 0) {
					updateState(receivedMessage);
					listener.onCommand27Result(false, "", "", 0);
					return;
				}

				// The LRC in the last byte must match Checksum.lrc of all bytes before it; a
				// mismatch sends UNKNOWN through onError.
				byte[] trimmedData = new byte[payload.length - 1];
				System.arraycopy(payload, 0, trimmedData, 0, trimmedData.length);
				int checksum = payload[payload.length - 1] & 0xff;
				if (checksum != Checksum.lrc(trimmedData)) {
					updateState(receivedMessage);
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
					return;
				}

				byte[] header = new byte[10];
				System.arraycopy(payload, 0, header, 0, header.length);

				// The sequence number is at bytes 10–11; 0x00 0x2A gives 42.
				int sequenceNumber = (payload[header.length] & 0xff) << 8 | (payload[header.length+1] & 0xff);

				// The body is everything between the sequence number and the LRC. A 20-byte
				// payload gives a 7-byte body at 12–18, and payloads shorter than 13 bytes fail
				// here and are caught.
				byte[] body = new byte[payload.length - header.length - 3];
				System.arraycopy(payload, header.length + 2, body, 0, body.length);

				updateState(receivedMessage);
				listener.onCommand27Result(true, ByteUtils.toHex(header), ByteUtils.toHex(body), sequenceNumber);
				return;
			}
			// A first byte of zero means success; any other value means failure. An empty payload
			// fails and is caught as onCommandError.
			if (command == (byte) 0x29) {
				byte status = receivedMessage.getPayload()[0];

				updateState(receivedMessage);
				if (status == 0x00) {
					listener.onCommand29Result(true);
				} else {
					listener.onCommand29Result(false);
				}
				return;
			}

			// After an LRC check on the last byte, byte 0 is a tag and byte 1 the value length,
			// with the value from byte 2. For example, 0x21 0x03 a b c LRC sends the hex of a b c
			// to onTag21Data.
			if (command == (byte) 0x77) {
				byte[] _tlv = receivedMessage.getPayload();
				if (_tlv == null || _tlv.length == 0) {
					updateState(receivedMessage);
					listener.onCommand77Data("");
					return;
				}

				// Same trailing-LRC rule as 0x27; the LRC byte is not part of the tag/length/value
				// data.
				byte[] trimmedData = new byte[_tlv.length - 1];
				System.arraycopy(_tlv, 0, trimmedData, 0, trimmedData.length);
				int checksum = _tlv[_tlv.length - 1] & 0xff;
				if (checksum != Checksum.lrc(trimmedData)) {
					updateState(receivedMessage);
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
					return;
				}

				// The length is masked, so values up to 255 are read as positive.
				byte[] tlv = new byte[_tlv[1] & 0xff];
				System.arraycopy(_tlv, 2, tlv, 0, tlv.length);

				updateState(receivedMessage);
				// Tags other than 0x21 and 0x1B are reported as UNKNOWN, after updateState has
				// already run.
				if (_tlv[0] == (byte)0x21) {
					listener.onTag21Data(ByteUtils.toHex(tlv));
					return;
				} else if (_tlv[0] == (byte)0x1B) {
					listener.onTag1BData(ByteUtils.toHex(tlv));
					return;
				} else {
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
					return;
				}
			}

			// Empty payloads report failure straight away. Otherwise the chunks are joined, and
			// the joined block holds a 2-byte sequence number, the TLV data and a final LRC over
			// all bytes before it. The static DeviceListener.omitSequenceNumber chooses which
			// callback form is used.
			if (command == (byte) 0x79) {
				byte[] _tlv = receivedMessage.getPayload();
				if (_tlv == null || _tlv.length == 0) {
					updateState(receivedMessage);

					if (DeviceListener.omitSequenceNumber) {
						listener.onCommand79ResultNoSequence(false, "");
					} else {
						listener.onCommand79Result(false, "", 0);
					}
					return;
				}

				// The LRC is checked on the joined data, not on each chunk, so an error only shows
				// once the last chunk has arrived.
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}

				byte[] _packet = ByteUtils.fromHex(tlvStr);
				byte[] trimmedData = new byte[_packet.length - 1];
				System.arraycopy(_packet, 0, trimmedData, 0, trimmedData.length);
				int checksum = _packet[_packet.length - 1] & 0xff;
				if (checksum != Checksum.lrc(trimmedData)) {
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
					return;
				}

				// A joined block of N bytes gives a TLV of N − 3 bytes, taken from offset 2.
				int sequenceNumber = (_packet[0] & 0xff) << 8 | (_packet[1] & 0xff);
				byte[] _tlv2 = new byte[_packet.length - 3];
				System.arraycopy(_packet, 2, _tlv2, 0, _tlv2.length);

				if (DeviceListener.omitSequenceNumber) {
					listener.onCommand79ResultNoSequence(true, ByteUtils.toHex(_tlv2));
				} else {
					listener.onCommand79Result(true, ByteUtils.toHex(_tlv2), sequenceNumber);
				}
				return;
			}

			// Empty payloads report failure; otherwise the joined hex is passed on without any
			// checksum check.
			if (command == (byte) 0x2D) {
				byte[] _tlv = receivedMessage.getPayload();
				if (_tlv == null || _tlv.length == 0) {
					updateState(receivedMessage);
					listener.onCommand2DResult(false, "");
					return;
				}

				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}

				listener.onCommand2DResult(true, tlvStr);
				return;
			}

			// The first two bytes are a big-endian serial number and the rest is server data
			// passed as hex; an empty or null payload reports failure with 0.
			if (command == (byte) 0x37) {
				byte[] payload = receivedMessage.getPayload();
				if (payload == null || payload.length == 0) {
					updateState(receivedMessage);
					listener.onCommand37Result(false, "", 0);
					return;
				}

				int serialNumber = (payload[0] & 0xff) << 8 | (payload[1] & 0xff);

				byte[] _serverData = new byte[payload.length - 2];
				System.arraycopy(payload, 2, _serverData, 0, _serverData.length);

				updateState(receivedMessage);
				listener.onCommand37Result(true, ByteUtils.toHex(_serverData), serialNumber);
				return;
			}

			// A first byte of 0x00 reports true and anything else false; both paths record the
			// message first.
			if (command == (byte) 0x39) {
				boolean isSuccess = true;

				byte[] payload = receivedMessage.getPayload();
				byte canReceiveStartTrade = payload[0];

				if (canReceiveStartTrade == (byte) 0x00) {
					isSuccess = true;

					updateState(receivedMessage);
				} else {
					isSuccess = false;

					updateState(receivedMessage);
				}

				listener.onCommand39Result(isSuccess);
				return;
			}

			// The first 10 bytes are the KSN and the next 8 the encrypted PIN block; any later
			// bytes are ignored, and the result is always reported as success.
			if (command == (byte) 0x41) {
				byte[] _ksn_epb = receivedMessage.getPayload();

				byte[] ksn = new byte[10];
				System.arraycopy(_ksn_epb, 0, ksn, 0, ksn.length);

				byte[] epb = new byte[8];
				System.arraycopy(_ksn_epb, 10, epb, 0, epb.length);

				updateState(receivedMessage);

				Hashtable<String, String> encDataHashtable = new Hashtable<String, String>();
				encDataHashtable.put("epb", ByteUtils.toHex(epb));
				encDataHashtable.put("ksn", ByteUtils.toHex(ksn));

				listener.onPinBlockReceived(true, encDataHashtable);
				return;
			}

			// Each chunk carries its own trailing LRC, which is checked on the whole payload,
			// including the chunk header. The chunk is then joined with the LRC byte dropped. A
			// one-byte payload is reported as COMM_ERROR.
			if (command == (byte) 0x43) {
				byte[] _encData = receivedMessage.getPayload();
				if (_encData.length == 1) {
					updateState(receivedMessage);
					listener.onError(ResultCodes.ErrorCode.COMM_ERROR, "");
					return;
				}

				byte[] trimmedData = new byte[_encData.length - 1];
				System.arraycopy(_encData, 0, trimmedData, 0, trimmedData.length);

				int lcr = _encData[_encData.length - 1] & 0xff;
				if (lcr != Checksum.lrc(trimmedData)) {
					updateState(receivedMessage);
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
					return;
				}

				// When joining returns null — for each chunk before the last, and also after an
				// out-of-sequence chunk — a new thread waits about 100 ms and then calls
				// onCommand43Data with null. That call runs outside the handler's lock.
				String encDataStr = assembleTrimmedChunks(receivedMessage);

				if (encDataStr == null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							listener.onCommand43Data((Hashtable<String, String>) null);
						}
					}).start();
					return;
				}

				// The joined hex starts with a 10-byte KSN (20 hex digits), and everything after
				// it is the encrypted data.
				String encKSN = encDataStr.substring(0,20);
				String encData = encDataStr.substring(20);

				Hashtable<String, String> encDataHashtable = new Hashtable<String, String>();
				encDataHashtable.put("ksn", encKSN);
				encDataHashtable.put("encData", encData);

				listener.onEncryptedDataReceived(true, encDataHashtable);
				return;
			}

			// The whole payload is sent as hex, or "" when there is no payload.
			if (command == (byte) 0x45) {
				byte[] payload = receivedMessage.getPayload();
				String data = payload != null && payload.length > 0 ? ByteUtils.toHex(payload) : "";

				updateState(receivedMessage);
				listener.onCommand45Data(data);
				return;
			}

			// Status codes 0–3 map to TLV statuses; any other value is reported as UNKNOWN through
			// onError.
			if (command == (byte) 0x47) {
				byte status = receivedMessage.getPayload()[0];

				updateState(receivedMessage);
				if (status == 0x00) {
					listener.onTlvStatus(ResultCodes.TlvStatus.SUCCESS);
				} else if (status == 0x01) {
					listener.onTlvStatus(ResultCodes.TlvStatus.TAG_NOT_FOUND);
				} else if (status == 0x02) {
					listener.onTlvStatus(ResultCodes.TlvStatus.LENGTH_INCORRECT);
				} else if (status == 0x03) {
					listener.onTlvStatus(ResultCodes.TlvStatus.TLV_INCORRECT);
				} else {
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
				}
				return;
			}

			// A status of 0 means the bytes after the status are the value, sent as hex. Status 1
			// maps to TAG_NOT_FOUND, 2 to TLV_INCORRECT, and any other value is reported as
			// UNKNOWN.
			if (command == (byte) 0x49) {
				byte[] payload = receivedMessage.getPayload();
				byte status = payload[0];

				if (status == 0x00) {
					byte[] valueBytes = new byte[payload.length - 1];
					System.arraycopy(payload, 1, valueBytes, 0, valueBytes.length);
					String value = ByteUtils.toHex(valueBytes);

					updateState(receivedMessage);
					listener.onTlvValue(ResultCodes.TlvStatus.SUCCESS, value);
					return;
				}

				updateState(receivedMessage);
				if (status == 0x01) {
					listener.onTlvValue(ResultCodes.TlvStatus.TAG_NOT_FOUND, "");
				} else if (status == 0x02) {
					listener.onTlvValue(ResultCodes.TlvStatus.TLV_INCORRECT, "");
				} else {
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
				}
				return;
			}

			// Sets the static verified flag in DeviceVerifier from an exact byte match with its
			// expected response. There is no updateState and no listener callback.
			if (command == (byte) 0x4B) {
				if (bytesEqual(receivedMessage.getPayload(), DeviceVerifier.EXPECTED_RESPONSE)) {
					DeviceVerifier.setVerified(true);
				} else {
					DeviceVerifier.setVerified(false);
				}
				return;
			}

			// When the flags' 0x80 bit is clear, the three data bytes are at 0–2; when it is set,
			// they are at 2–4. A payload too short for the chosen layout sends onCommandError. No
			// path here calls updateState.
			if (command == (byte) 0x51) {
				byte[] payload = receivedMessage.getPayload();
				byte[] data = null;

				// The byte mask is promoted to int together with the flags; the result is zero
				// exactly when bit 7 of the flags is clear.
				if ((receivedMessage.getFlags() & (byte) 0x80) == 0x00) {
					if (payload.length >= 3) {
						data = new byte[3];
						System.arraycopy(payload, 0, data, 0, data.length);
						listener.onCommand51Data(data);
						return;
					} else {
						listener.onCommandError(command);
						return;
					}
				} else {
					if (payload.length >= 5) {
						data = new byte[3];
						System.arraycopy(payload, 2, data, 0, data.length);
						listener.onCommand51Data(data);
						return;
					} else {
						listener.onCommandError(command);
						return;
					}
				}
			}

			// Fewer than two bytes reports NO_RESPONSE. Otherwise bytes 0–1 are a sequence number
			// and the rest is the response. With sequence 1, a response of exactly 01 means
			// NO_RESPONSE and 02 means NOT_YET_POWER_ON, both reported with "" and 0. Anything
			// else is SUCCESS with its hex, so 00 02 01 gives SUCCESS, "01", 2.
			if (command == (byte) 0x3B) {
				ResultCodes.PowerStatus powerStatus;

				byte[] bb = receivedMessage.getPayload();
				if (bb == null || bb.length == 0 || bb.length == 1) {
					updateState(receivedMessage);
					listener.onPowerResult(ResultCodes.PowerStatus.NO_RESPONSE, "", 0);
					return;
				}

				int sequenceNumber = (bb[0] & 0xff) << 8 | (bb[1] & 0xff);
				byte[] responseBytes = new byte[bb.length - 2];
				System.arraycopy(bb, 2, responseBytes, 0, responseBytes.length);

				updateState(receivedMessage);

				String responseStr = ByteUtils.toHex(responseBytes);
				if (responseStr.equals("01") && sequenceNumber == 0x01) {
					powerStatus = ResultCodes.PowerStatus.NO_RESPONSE;
				} else if (responseStr.equals("02") && sequenceNumber == 0x01) {
					powerStatus = ResultCodes.PowerStatus.NOT_YET_POWER_ON;
				} else {
					powerStatus = ResultCodes.PowerStatus.SUCCESS;
					listener.onPowerResult(powerStatus, ByteUtils.toHex(responseBytes), sequenceNumber);
					return;
				}

				listener.onPowerResult(powerStatus, "", 0);
				return;
			}

			// Same decoding as 0x3B, except the payload ends with an LRC that must match, and the
			// callback has no sequence number. No path here calls updateState.
			if (command == (byte) 0x3D) {
				ResultCodes.PowerStatus powerStatus;

				byte[] bb = receivedMessage.getPayload();
				if (bb == null || bb.length == 0 || bb.length == 1) {
					listener.onPowerResultNoSequence(ResultCodes.PowerStatus.NO_RESPONSE, "");
					return;
				}

				byte[] commData = new byte[bb.length - 1];
				System.arraycopy(bb, 0, commData, 0, commData.length);
				int checksum = bb[bb.length - 1] & 0xff;
				if (checksum != Checksum.lrc(commData)) {
					listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
					return;
				}

				// The sequence number and response are read from the data with the LRC removed, so
				// 00 01 02 LRC gives NOT_YET_POWER_ON.
				int sequenceNumber = (commData[0] & 0xff) << 8 | (commData[1] & 0xff);
				byte[] responseBytes = new byte[commData.length - 2];
				System.arraycopy(commData, 2, responseBytes, 0, responseBytes.length);

				String responseStr = ByteUtils.toHex(responseBytes);
				if (responseStr.equals("01") && sequenceNumber == 0x01) {
					powerStatus = ResultCodes.PowerStatus.NO_RESPONSE;
				} else if (responseStr.equals("02") && sequenceNumber == 0x01) {
					powerStatus = ResultCodes.PowerStatus.NOT_YET_POWER_ON;
				} else {
					powerStatus = ResultCodes.PowerStatus.SUCCESS;
					listener.onPowerResultNoSequence(powerStatus, ByteUtils.toHex(responseBytes));
					return;
				}

				listener.onPowerResultNoSequence(powerStatus, "");
				return;
			}

			// Layout: PIN KSN at 0–9, track KSN at 10–19, EMV KSN at 20–29 and uid at 30–41, each
			// sent as hex. An empty payload sends onKsnReceived(null); a payload shorter than 42
			// bytes fails in the copies and is caught.
			if (command == (byte) 0x2B) {
				byte[] payload = receivedMessage.getPayload();
				if (payload != null && payload.length != 0) {
					Hashtable<String, String> hashtable = new Hashtable<String, String>();
					byte[] pinKsn = new byte[10];
					byte[] trackKsn = new byte[10];
					byte[] emvKsn = new byte[10];
					byte[] uid = new byte[12];
					System.arraycopy(payload, 0, pinKsn, 0, pinKsn.length);
					System.arraycopy(payload, 10, trackKsn, 0, trackKsn.length);
					System.arraycopy(payload, 20, emvKsn, 0, emvKsn.length);
					System.arraycopy(payload, 30, uid, 0, uid.length);

					String _pinKsn = ByteUtils.toHex(pinKsn);
					String _trackKsn = ByteUtils.toHex(trackKsn);
					String _emvKsn = ByteUtils.toHex(emvKsn);
					// Same KSN prefix rewrite as in the device-info branch: "888888…" with track
					// "8005…" becomes "800501…".
					if (_pinKsn.startsWith("888888") && ( _trackKsn.startsWith("8001") || _trackKsn.startsWith("8002") || _trackKsn.startsWith("8003") || _trackKsn.startsWith("8004") || _trackKsn.startsWith("8005") || _trackKsn.startsWith("8006") || _trackKsn.startsWith("8007") || _trackKsn.startsWith("8008")) ) {
						_pinKsn = _trackKsn.substring(0, 4) + "01" + _pinKsn.substring(6);
					}

					String csn = "";
					// A 10-byte csn at 42–51 is read when the payload has at least 52 bytes.
					if (payload.length >= 42 + 10) {
						byte[] csnBytes = new byte[10];
						System.arraycopy(payload, 42, csnBytes, 0, csnBytes.length);
						csn = ByteUtils.toHex(csnBytes);
					}
					if (payload.length >= 43 + 10) {
						// Unlike the device-info branch, this length byte is masked, so it ranges
						// from 0 to 255. A longer csn at 53 replaces the short one only when all
						// its bytes are present; otherwise the short one is kept.
						int csnLength = payload[52] & 0xff;
						if (csnLength > 0 && payload.length >= 53 + csnLength) {
							byte[] csnBytes = new byte[csnLength];
							System.arraycopy(payload, 53, csnBytes, 0, csnBytes.length);
							csn = ByteUtils.toHex(csnBytes);
						}
					}

					hashtable.put("pinKsn", _pinKsn);
					hashtable.put("trackKsn", _trackKsn);
					hashtable.put("emvKsn", _emvKsn);
					hashtable.put("uid", ByteUtils.toHex(uid));
					hashtable.put("csn", csn);

					updateState(receivedMessage);
					listener.onKsnReceived(hashtable);
					return;
				}

				updateState(receivedMessage);
				listener.onKsnReceived(null);
				return;
			}

			// Joined hex goes to onCommand15Data without the FF61 check that 0x15 applies.
			if (command == (byte) 0x4D) {
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}
				listener.onCommand15Data(tlvStr);
				return;
			}

			// 0x95 and 0x97 both send their joined hex to onCommand0FData without the FF61 check.
			if (command == (byte) 0x95) {
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}

				listener.onCommand0FData(tlvStr);
				return;
			}
			if (command == (byte) 0x97) {
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}

				listener.onCommand0FData(tlvStr);
				return;
			}
			// Joined hex goes to onCommand15Data unchanged.
			if (command == (byte) 0x93) {
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}

				listener.onCommand15Data(tlvStr);
				return;
			}

			// Joins the chunks, parses them as TLV and reports every AppConfig found; the list can
			// be empty.
			if (command == (byte) 0x61) {
				List<AppConfig> configs;

				String appConfigStr = assembleChunks(receivedMessage);
				if (appConfigStr == null) {
					return;
				}

				configs = parseConfigs(TlvParser.parse(appConfigStr));

				listener.onAppConfigsReceived(configs);

				return;
			}

			if (command == (byte) 0x65) {
				List<AppConfig> configs;

				String appConfigStr = assembleChunks(receivedMessage);
				if (appConfigStr == null) {
					return;
				}

				configs = parseConfigs(TlvParser.parse(appConfigStr));
				// Only the first config is reported; null is sent when the TLV data holds none.
				if (configs.size() > 0) {
					listener.onAppConfigReceived(configs.get(0));
				} else {
					listener.onAppConfigReceived(null);
				}

				return;
			}

			// Parses the whole payload as TLV and reports the DF824A value; an empty payload, or a
			// null value, is reported as "".
			if (command == (byte) 0x67) {
				byte[] payload = receivedMessage.getPayload();
				if (payload == null || payload.length == 0) {
					updateState(receivedMessage);
					listener.onCommand67Data("");
					return;
				}

				List<TlvNode> nodes = TlvParser.parse(ByteUtils.toHex(payload));
				String serialNo = TlvParser.find(nodes, "DF824A").value;
				if (serialNo == null) {
					updateState(receivedMessage);
					listener.onCommand67Data("");
					return;
				}

				updateState(receivedMessage);
				listener.onCommand67Data(serialNo);
				return;
			}
			// A first byte of zero reports true and any other value false.
			if (command == (byte) 0x69) {
				updateState(receivedMessage);
				listener.onCommand69Result(receivedMessage.getPayload()[0] == 0x00 ? true : false);
				return;
			}

			// Joined TLV is reduced to a key/value table by parseKeyValues.
			if (command == (byte) 0x6B) {
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}
				Hashtable<String, String> tlv = parseKeyValues(TlvParser.parse(tlvStr));

				listener.onCommand6BData(tlv);

				return;
			}

			// Joined hex is passed on unchanged.
			if (command == (byte) 0x6D) {
				String tlvStr = assembleChunks(receivedMessage);
				if (tlvStr == null) {
					return;
				}
				listener.onCommand6DData(tlvStr);
				return;
			}

			// 0x4E makes its callback without updateState. Every command not handled above is
			// decoded on a new thread, outside the handler's lock.
			if (command == (byte) 0x4E) {
				listener.onCommand4EResponse();
			} else {
				// Captured as final so the thread can read it; the thread keeps a reference to the
				// same array.
				final byte[] packet = receivedMessage.getPayload();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Only packets beginning 0x50 0x01 are decoded. Any other packet is
							// dropped without an error and without waking a waiting thread.
							if (packet[0] == (byte) 0x50 && packet[1] == (byte) 0x01) {
								byte[] crcData = new byte[packet.length - 1];
								System.arraycopy(packet, 0, crcData, 0, crcData.length);
								// First check: the last byte must be the CRC of all bytes before
								// it; a mismatch sends CRC_ERROR.
								if (Checksum.crc(crcData) == packet[crcData.length]) {
									if (packet.length > 2 && packet[0] == (byte) 0x50 && packet[1] == (byte) 0x01 && packet.length >= 5) {
										// Bytes 3–4 give the TLV length big-endian; byte 2 is not
										// read here. A length of 0x0010 means TLV bytes 5–20 and a
										// CRC at 21.
										int length = (packet[3] & 0xff) << 8 | (packet[4] & 0xff);

										// Needs the header, the TLV and one CRC byte. If the
										// packet is shorter, nothing is reported, but the wake-up
										// below is still sent.
										if (packet.length >= 5+length+1) {
											byte[] frame = new byte[5+length];
											System.arraycopy(packet, 0, frame, 0, frame.length);
											// Second CRC check, over the 5-byte header plus TLV
											// only; for a packet of exactly 5 + length + 1 bytes
											// it covers the same bytes as the first check.
											if (Checksum.crc(frame) == packet[frame.length]) {
												byte[] _tlv = new byte[length];
												System.arraycopy(packet, 5, _tlv, 0, _tlv.length);
												String tlvStr = ByteUtils.toHex(_tlv);
												List<TlvNode> tlv = TlvParser.parse(tlvStr);

												// Firmware details come from the D7, D3, D4 and DF3A
												// tags, in that order.
												String firmwareVersion = TlvParser.find(tlv, "D7").value;
												String productId = TlvParser.find(tlv, "D3").value;
												String packetFormatId = TlvParser.find(tlv, "D4").value;
												String maxSendPacketSize = TlvParser.find(tlv, "DF3A").value;

												Hashtable<String, String> resultData = new Hashtable<String, String>();
												resultData.put("firmwareVersion", firmwareVersion);
												resultData.put("productId", productId);
												resultData.put("packetFormatId", packetFormatId);
												resultData.put("maxSendPacketSize", maxSendPacketSize);

												listener.onFirmwareInfoReceived(resultData);
											}
										}
									}
								} else {
									listener.onError(ResultCodes.ErrorCode.CRC_ERROR, "");
								}

								// wake up the thread waiting for this response
								DeviceListener.pendingResponse = new byte[0];
								// The empty array is stored before notify is called, and notify
								// wakes one thread waiting on DeviceListener.responseLock.
								synchronized (DeviceListener.responseLock) {
									DeviceListener.responseLock.notify();
								}
							}
						} catch (Exception e) {
							// Any exception in the thread sends UNKNOWN and the same wake-up as
							// the normal path.
							listener.onError(ResultCodes.ErrorCode.UNKNOWN, "");
							DeviceListener.pendingResponse = new byte[0];
							synchronized (DeviceListener.responseLock) {
								DeviceListener.responseLock.notify();
							}
						}
					}
				}).start();
			}
		}
		catch (Exception e) {
			// Callbacks made before the exception still stand; the listener then also gets
			// onCommandError for the same command.
			e.printStackTrace();
			listener.onCommandError(command);
		}
	}}

	/**
	 * Returns 0x00 before any message has been recorded and after reset().
	 */
	protected byte getLastCommand() {
		return lastCommand;
	}

	/**
	 * Hides the content in log output but shows whether it was present: "" for null or empty,
	 * otherwise "****" whatever the length.
	 */
	private String maskForLog(String value) {
		return (value == null || value.length() == 0) ? "" : "****";
	}

	/**
	 * Decodes card swipe data chosen by its first byte: 0x16, 0x54, 0x36, 0x46, 0x55, 0x60, 0x64
	 * or 0x61. Each layout fills only some fields; the rest keep their default "". A format byte
	 * not listed leaves every field empty.
	 */
	private class CardInfo {
		private String formatId = "";
		private String maskedPan = "";
		private String pan = "";
		private String expiryDate = "";
		private String cardholderName = "";
		private String ksn = "";
		private String serviceCode = "";
		private String track1Length = "";
		private String track2Length = "";
		private String track3Length = "";

		private String encTracks = "";
		private String encTrack1 = "";
		private String encTrack2 = "";
		private String encTrack3 = "";
		private String partialTrack = "";
		private String sequenceNumber = "";
		private String encodingType = "";

		/**
		 * Filled only by the 0x61 layout, from the table that decodeTrackData returns.
		 */
		private String finalMessage = "";
		private String randomNumber = "";

		private String encWorkingKey = "";

		/**
		 * A layout that needs more bytes than finalResult has throws from System.arraycopy, and
		 * handleMessage's catch reports that as onCommandError.
		 */
		private CardInfo(byte[] finalResult) {
			// Format 0x16 uses fixed offsets: PAN length at 1, two leading and two trailing PAN
			// bytes at 2–5, expiry at 6–7, a 26-byte partial track at 8–33, KSN at 34–43 and 64
			// bytes of tracks at 44–107.
			if (finalResult[0] == (byte) 0x16) {
				// This format id is written in decimal, so 0x16 becomes "22"; the other formats
				// use byteToHex.
				formatId = "" + (finalResult[0] & 0xff);

				int panLength = finalResult[1] & 0xff;

				byte[] _pan = new byte[2];
				System.arraycopy(finalResult, 2, _pan, 0, _pan.length);
				String panStr = ByteUtils.toHex(_pan);

				byte[] __pan = new byte[2];
				System.arraycopy(finalResult, 4, __pan, 0, __pan.length);
				String __panStr = ByteUtils.toHex(__pan);

				maskedPan = panStr;
				// Masks the PAN: 4 leading digits, then X for each missing digit, then 4 trailing
				// digits. A panLength of 16 gives 8 X's; a length of 8 or less gives none.
				for (int i=0; i<panLength-panStr.length()-__panStr.length(); i++) {
					maskedPan += "X";
				}
				maskedPan += __panStr;

				byte[] _expiryDate = new byte[2];
				System.arraycopy(finalResult, 6, _expiryDate, 0, _expiryDate.length);
				expiryDate = ByteUtils.toHex(_expiryDate);

				// The partial track is read as text with the platform charset; the name is taken
				// from its start.
				byte[] _partialTrack = new byte[26];
				System.arraycopy(finalResult, 8, _partialTrack, 0, _partialTrack.length);
				partialTrack = new String(_partialTrack);

				// the cardholder name ends at the first '^'
				int nameEnd = partialTrack.indexOf("^");
				cardholderName = nameEnd > -1 ? partialTrack.substring(0, nameEnd) : partialTrack;

				// ksn
				byte[] _ksn = new byte[10];
				// The KSN comes right after the 26-byte partial track, so it starts at 8 + 26.
				System.arraycopy(finalResult, 34, _ksn, 0, _ksn.length);
				ksn = ByteUtils.toHex(_ksn);

				// tracks
				byte[] _encTracks = new byte[64];
				System.arraycopy(finalResult, 44, _encTracks, 0, _encTracks.length);
				encTracks = ByteUtils.toHex(_encTracks);
				return;
			}

			// Format 0x54 carries a flag byte at index 2; each set bit adds a field, read in bit
			// order from 0x80 down to 0x01, and offset moves past every field it reads. Byte 1 is
			// not read.
			if (finalResult[0] == (byte) 0x54) {
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);

				byte dataFlag = finalResult[2];

				// Without the PAN flag, the first field starts at 3. With it, byte 3 holds the PAN
				// length and the fields shift by one, so flags 0xC0 put the PAN digits at 4–8 and
				// the expiry at 9–10.
				int offset = 3;
				if ( (dataFlag & (byte)0x80) != 0x00 ) {
					offset = 4;

					int panLength = finalResult[3] & 0xff;

					// This layout keeps 3 leading PAN bytes (6 digits), so with a panLength of 16
					// the middle gets 6 X's.
					byte[] _pan = new byte[3];
					System.arraycopy(finalResult, offset, _pan, 0, _pan.length);
					String panStr = ByteUtils.toHex(_pan);
					offset += _pan.length;

					byte[] __pan = new byte[2];
					System.arraycopy(finalResult, offset, __pan, 0, __pan.length);
					String __panStr = ByteUtils.toHex(__pan);
					offset += __pan.length;

					maskedPan = panStr;
					for (int i=0; i<panLength-panStr.length()-__panStr.length(); i++) {
						maskedPan += "X";
					}
					maskedPan += __panStr;
				}

				if ( (dataFlag & (byte)0x40) != 0x00 ) {
					byte[] _expiryDate = new byte[2];
					System.arraycopy(finalResult, offset, _expiryDate, 0, _expiryDate.length);
					expiryDate = ByteUtils.toHex(_expiryDate);
					offset += _expiryDate.length;
				}

				if ( (dataFlag & (byte)0x20) != 0x00 ) {
					byte[] _cardholderName = new byte[26];
					System.arraycopy(finalResult, offset, _cardholderName, 0, _cardholderName.length);
					cardholderName = new String(_cardholderName);
					offset += _cardholderName.length;
				}

				if ( (dataFlag & (byte)0x10) != 0x00 ) {
					byte[] _ksn = new byte[10];
					System.arraycopy(finalResult, offset, _ksn, 0, _ksn.length);
					ksn = ByteUtils.toHex(_ksn);
					offset += _ksn.length;
				}

				if ( (dataFlag & (byte)0x08) != 0x00 ) {
					byte[] _serviceCode = new byte[2];
					System.arraycopy(finalResult, offset, _serviceCode, 0, _serviceCode.length);
					// Two service-code bytes give four hex digits, and the first is dropped: 0x02
					// 0x01 gives "0201" and then "201".
					serviceCode = ByteUtils.toHex(_serviceCode).substring(1);
					offset += _serviceCode.length;
				}

				if ( (dataFlag & (byte)0x04) != 0x00 ) {
					byte[] _encTrack1 = new byte[64];
					System.arraycopy(finalResult, offset, _encTrack1, 0, _encTrack1.length);
					encTrack1 = ByteUtils.toHex(_encTrack1);
					offset += _encTrack1.length;
				}

				if ( (dataFlag & (byte)0x02) != 0x00 ) {
					byte[] _encTrack2 = new byte[24];
					System.arraycopy(finalResult, offset, _encTrack2, 0, _encTrack2.length);
					encTrack2 = ByteUtils.toHex(_encTrack2);
					offset += _encTrack2.length;
				}

				if ( (dataFlag & (byte)0x01) != 0x00 ) {
					byte[] _encTrack3 = new byte[56];
					System.arraycopy(finalResult, offset, _encTrack3, 0, _encTrack3.length);
					encTrack3 = ByteUtils.toHex(_encTrack3);
					offset += _encTrack3.length;
				}
				return;
			}

			// Format 0x36 uses fixed offsets: PAN length at 1, 3+2 PAN bytes at 2–6, expiry at
			// 7–8, a 26-byte name at 9–34 (kept whole, not cut at '^'), KSN at 35–44, track
			// lengths at 45–46 and 120 bytes of tracks at 47–166.
			if (finalResult[0] == (byte) 0x36) {
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);

				int panLength = finalResult[1] & 0xff;

				byte[] _pan = new byte[3];
				System.arraycopy(finalResult, 2, _pan, 0, _pan.length);
				String panStr = ByteUtils.toHex(_pan);

				byte[] __pan = new byte[2];
				System.arraycopy(finalResult, 5, __pan, 0, __pan.length);
				String __panStr = ByteUtils.toHex(__pan);

				maskedPan = panStr;
				for (int i=0; i<panLength-panStr.length()-__panStr.length(); i++) {
					maskedPan += "X";
				}
				maskedPan += __panStr;

				byte[] _expiryDate = new byte[2];
				System.arraycopy(finalResult, 7, _expiryDate, 0, _expiryDate.length);
				expiryDate = ByteUtils.toHex(_expiryDate);

				byte[] _cardholderName = new byte[26];
				System.arraycopy(finalResult, 9, _cardholderName, 0, _cardholderName.length);
				cardholderName = new String(_cardholderName);

				// ksn
				byte[] _ksn = new byte[10];
				System.arraycopy(finalResult, 35, _ksn, 0, _ksn.length);
				ksn = ByteUtils.toHex(_ksn);

				// 0xFF means the track length is absent
				int track1Len = (finalResult[45] == (byte)0xFF)?0:(finalResult[45] & 0xff);
				int track2Len = (finalResult[46] == (byte)0xFF)?0:(finalResult[46] & 0xff);
				track1Length = "" + track1Len;
				track2Length = "" + track2Len;
				// tracks
				byte[] _encTracks = new byte[120];
				// The 120-byte track block is read in full whatever the lengths at 45–46 say.
				System.arraycopy(finalResult, 47, _encTracks, 0, _encTracks.length);
				encTracks = ByteUtils.toHex(_encTracks);
			}
			else if (finalResult[0] == (byte) 0x46) {
				// Format 0x46 carries the full PAN: 10 bytes at 2–11 give 20 hex digits, cut to
				// the PAN length. Expiry is at 12–13, KSN at 14–23, track lengths at 24–25, track
				// 2 at 26–65, track 3 at 66–173 and a random number at 174–181.
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);

				int panLength = finalResult[1] & 0xff;

				byte[] _pan = new byte[10];
				System.arraycopy(finalResult, 2, _pan, 0, _pan.length);
				// substring needs a PAN length of 20 or less; 16 keeps the first 16 digits.
				pan = ByteUtils.toHex(_pan).substring(0, panLength);

				byte[] _expiryDate = new byte[2];
				System.arraycopy(finalResult, 12, _expiryDate, 0, _expiryDate.length);
				expiryDate = ByteUtils.toHex(_expiryDate);

				// ksn
				byte[] _ksn = new byte[10];
				System.arraycopy(finalResult, 14, _ksn, 0, _ksn.length);
				ksn = ByteUtils.toHex(_ksn);

				track2Length = "" + (finalResult[24] & 0xff);
				track3Length = "" + (finalResult[25] & 0xff);
				// tracks
				byte[] _encTrack2 = new byte[40];
				System.arraycopy(finalResult, 26, _encTrack2, 0, _encTrack2.length);
				// Track 2 is read as characters, not converted to hex, and cut to ((length+1)/2 +
				// 1)·2 characters using integer division. A length of 37 gives (19+1)·2 = 40,
				// which is the whole field.
				encTrack2 = new String(_encTrack2).substring(0, (((finalResult[24] & 0xff) + 1) / 2 + 1) * 2);

				byte[] _encTrack3 = new byte[108];
				System.arraycopy(finalResult, 66, _encTrack3, 0, _encTrack3.length);
				// Track 3 uses ((length+1)/2 + 2)·2 characters. A length of 100 gives (50+2)·2 =
				// 104 of the 108 read.
				encTrack3 = new String(_encTrack3).substring(0, (((finalResult[25] & 0xff) + 1) / 2 + 2) * 2);

				// randomNumber
				byte[] _randomNumber = new byte[8];
				System.arraycopy(finalResult, 174, _randomNumber, 0, _randomNumber.length);
				randomNumber = ByteUtils.toHex(_randomNumber);

				// The service code at 182–183 is read only when the data goes past byte 181. Its
				// first three hex digits are kept, so 0x20 0x10 gives "201".
				if (finalResult.length <= 182) {
					return;
				}
				// serviceCode
				byte[] _serviceCode = new byte[2];
				System.arraycopy(finalResult, 182, _serviceCode, 0, _serviceCode.length);
				serviceCode = ByteUtils.toHex(_serviceCode).substring(0, 3);
			}
			else if (finalResult[0] == (byte) 0x55) {
				// Format 0x55: full PAN at 2–11, expiry 12–13, a 16-byte encrypted working key at
				// 14–29, a 16-byte KSN at 30–45, track lengths 46–47, track 2 at 48–87 and track 3
				// at 88–191. A service code at 192–193 is read only when the data has 194 bytes.
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);

				int panLength = finalResult[1] & 0xff;

				byte[] _pan = new byte[10];
				System.arraycopy(finalResult, 2, _pan, 0, _pan.length);
				pan = ByteUtils.toHex(_pan).substring(0, panLength);

				byte[] _expiryDate = new byte[2];
				System.arraycopy(finalResult, 12, _expiryDate, 0, _expiryDate.length);
				expiryDate = ByteUtils.toHex(_expiryDate);

				// encWorkingKey
				byte[] _encWorkingKey = new byte[16];
				System.arraycopy(finalResult, 14, _encWorkingKey, 0, _encWorkingKey.length);
				encWorkingKey = ByteUtils.toHex(_encWorkingKey);

				// ksn
				byte[] _ksn = new byte[16];
				System.arraycopy(finalResult, 30, _ksn, 0, _ksn.length);
				ksn = ByteUtils.toHex(_ksn);

				track2Length = "" + (finalResult[46] & 0xff);
				track3Length = "" + (finalResult[47] & 0xff);
				// tracks
				byte[] _encTrack2 = new byte[40];
				System.arraycopy(finalResult, 48, _encTrack2, 0, _encTrack2.length);
				encTrack2 = ByteUtils.toHex(_encTrack2);
				byte[] _encTrack3 = new byte[104];
				System.arraycopy(finalResult, 88, _encTrack3, 0, _encTrack3.length);
				encTrack3 = ByteUtils.toHex(_encTrack3);
				if (finalResult.length < 194) {
					return;
				}
				// serviceCode
				byte[] _serviceCode = new byte[2];
				System.arraycopy(finalResult, 192, _serviceCode, 0, _serviceCode.length);
				serviceCode = ByteUtils.toHex(_serviceCode).substring(0, 3);
			}
			else if (finalResult[0] == (byte) 0x60) {
				// Format 0x60 holds a sequence number in byte 1 and a 16-bit flag word at 5–6;
				// bytes 2–4 are not read. The bytes from 7 up to, but not including, the last are
				// decrypted, and every field after that is read from the decrypted data.
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);
				sequenceNumber = "" + (finalResult[1] & 0xff);

				int dataFlag = (finalResult[5] & 0xff) << 8 | (finalResult[6] & 0xff);

				// finalResult.length − 8 bytes starting at 7 run up to the second-to-last byte;
				// for a 100-byte result that is 92 bytes, 7–98.
				byte[] _encData = new byte[finalResult.length-8];
				System.arraycopy(finalResult, 7, _encData, 0, _encData.length);
				// Decrypted with the 24-byte TRACK_DATA_KEY; the last byte of the result must be
				// the CRC of the bytes before it.
				final byte[] mediumEncData = CryptoUtil.decrypt(_encData, TRACK_DATA_KEY);

				byte[] _crcData = new byte[mediumEncData.length-1];
				System.arraycopy(mediumEncData, 0, _crcData, 0, _crcData.length);
				// On a mismatch, onError(CRC_ERROR) is sent and the exception that follows makes
				// handleMessage also report onCommandError; no card data is sent.
				if (Checksum.crc(_crcData) != mediumEncData[mediumEncData.length-1]) {
					listener.onError(ResultCodes.ErrorCode.CRC_ERROR, "");
					throw new IllegalStateException("CRC check failed");
				}

				// Fields follow the flag bits from 0x8000 down to 0x0040, in that order, and
				// offset moves past each field that is present.
				int offset = 0;
				int track2Format = 0;

				// encodingType
				if ((dataFlag & 0x8000) != 0) {
					// The first two decrypted bytes hold a track-2 format in their top three bits
					// and the encoding in bit 0x0010.
					int encodingFlag = (mediumEncData[0] & 0xff) << 8 | (mediumEncData[1] & 0xff);
					// 0x4010 >>> 13 is 2, which makes the track-2 block below 48 bytes instead of
					// 40; bit 0x0010 set marks the data as BCD.
					track2Format = 7 & (encodingFlag >>> 13);
					encodingType = (encodingFlag & 0x0010) == 0x0000?"ASCII":"BCD";
					offset = 2;
				}

				// maskedPan
				if ((dataFlag & 0x4000) != 0) {
					// One length byte, 3 leading PAN bytes and 2 trailing PAN bytes, 6 bytes in
					// all.
					int panLength = mediumEncData[offset] & 0xff;

					byte[] _pan = new byte[3];
					System.arraycopy(mediumEncData, offset + 1, _pan, 0, _pan.length);
					String panStr = ByteUtils.toHex(_pan);
					// A leading part ending in "ff" is cut to 4 digits, so "4761ff" becomes
					// "4761"; with a PAN length of 16 the mask then has 8 X's.
					if (panStr.endsWith("ff")) {
						panStr = panStr.substring(0, 4);
					}

					byte[] __pan = new byte[2];
					System.arraycopy(mediumEncData, offset + 4, __pan, 0, __pan.length);
					String __panStr = ByteUtils.toHex(__pan);

					maskedPan = panStr;
					for (int i=0; i<panLength-panStr.length()-__panStr.length(); i++) {
						maskedPan += "X";
					}
					maskedPan += __panStr;
					offset += 6;
				}

				// expiryDate
				if ((dataFlag & 0x2000) != 0) {
					byte[] _expiryDate = new byte[2];
					System.arraycopy(mediumEncData, offset, _expiryDate, 0, _expiryDate.length);
					expiryDate = ByteUtils.toHex(_expiryDate);
					offset += 2;
				}

				// cardholderName
				if ((dataFlag & 0x1000) != 0) {
					byte[] _cardholderName = new byte[26];
					System.arraycopy(mediumEncData, offset, _cardholderName, 0, _cardholderName.length);
					cardholderName = new String(_cardholderName);
					offset += 26;
				}

				// serviceCode
				if ((dataFlag & 0x0800) != 0) {
					byte[] _serviceCode = new byte[2];
					System.arraycopy(mediumEncData, offset, _serviceCode, 0, _serviceCode.length);
					// Keeps the first three of the four hex digits.
					serviceCode = ByteUtils.toHex(_serviceCode).substring(0, 3);
					offset += _serviceCode.length;
				}

				// ksn
				if ((dataFlag & 0x0400) != 0) {
					// The length counts hex digits, so ceil(length/2) bytes are read and the hex
					// is cut back to length. 20 gives 10 bytes and 20 digits; 19 gives 10 bytes
					// cut to 19 digits.
					int ksnLength = mediumEncData[offset] & 0xff;

					// offset then moves past those bytes plus the length byte.
					byte[] _ksn = new byte[(int) Math.ceil((double) ksnLength / 2.0)];
					System.arraycopy(mediumEncData, offset + 1, _ksn, 0, _ksn.length);
					ksn = ByteUtils.toHex(_ksn).substring(0, ksnLength);
					offset += _ksn.length + 1;
				}

				// encTrack1
				if ((dataFlag & 0x0200) != 0) {
					track1Length = "" + (mediumEncData[offset] & 0xff);
					byte[] _encTrack1 = new byte[80];
					System.arraycopy(mediumEncData, offset + 1, _encTrack1, 0, _encTrack1.length);
					encTrack1 = ByteUtils.toHex(_encTrack1);
					offset += 81;
				} else {
					track1Length = "0";
				}

				// encTrack2
				if ((dataFlag & 0x0100) != 0) {
					track2Length = "" + (mediumEncData[offset] & 0xff);
					// Each track field is a length byte followed by a fixed-size block: 80 bytes
					// for track 1, 40 or 48 for track 2, and 112 for track 3. A missing track
					// reports a length of "0".
					int encTrack2Length = track2Format == 2 ? 48 : 40;
					byte[] _encTrack2 = new byte[encTrack2Length];
					System.arraycopy(mediumEncData, offset + 1, _encTrack2, 0, _encTrack2.length);
					encTrack2 = ByteUtils.toHex(_encTrack2);
					offset += encTrack2Length + 1;
				} else {
					track2Length = "0";
				}

				// encTrack3
				if ((dataFlag & 0x0080) != 0) {
					track3Length = "" + (mediumEncData[offset] & 0xff);
					byte[] _encTrack3 = new byte[112];
					System.arraycopy(mediumEncData, offset + 1, _encTrack3, 0, _encTrack3.length);
					encTrack3 = ByteUtils.toHex(_encTrack3);
					offset += 113;
				} else {
					track3Length = "0";
				}

				// pan
				if ((dataFlag & 0x0040) != 0) {
					int panLength = mediumEncData[offset] & 0xff;

					byte[] _pan = new byte[10];
					System.arraycopy(mediumEncData, offset + 1, _pan, 0, _pan.length);
					// The full PAN is the last field: a length byte and then 10 bytes (20 digits),
					// cut to that length.
					String panStr = ByteUtils.toHex(_pan).substring(0,panLength);
					pan = panStr;
				}
			}
			else if (finalResult[0] == (byte) 0x64) {
				// Format 0x64: 3+2 PAN bytes at 2–6, expiry 7–8, random number 9–16, 16-byte KSN
				// 17–32, track lengths 33–34, track 2 at 35–58 and track 3 at 59–114.
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);

				int panLength = finalResult[1] & 0xff;

				byte[] _pan = new byte[3];
				System.arraycopy(finalResult, 2, _pan, 0, _pan.length);
				String panStr = ByteUtils.toHex(_pan);

				byte[] __pan = new byte[2];
				System.arraycopy(finalResult, 5, __pan, 0, __pan.length);
				String __panStr = ByteUtils.toHex(__pan);

				maskedPan = panStr;
				for (int i=0; i<panLength-panStr.length()-__panStr.length(); i++) {
					maskedPan += "X";
				}
				maskedPan += __panStr;

				byte[] _expiryDate = new byte[2];
				System.arraycopy(finalResult, 7, _expiryDate, 0, _expiryDate.length);
				expiryDate = ByteUtils.toHex(_expiryDate);

				// randomNumber
				byte[] _randomNumber = new byte[8];
				System.arraycopy(finalResult, 9, _randomNumber, 0, _randomNumber.length);
				randomNumber = ByteUtils.toHex(_randomNumber);

				// ksn
				byte[] _ksn = new byte[16];
				System.arraycopy(finalResult, 17, _ksn, 0, _ksn.length);
				ksn = ByteUtils.toHex(_ksn);

				track2Length = "" + (finalResult[33] & 0xff);
				track3Length = "" + (finalResult[34] & 0xff);

				// tracks
				byte[] _encTrack2 = new byte[24];
				System.arraycopy(finalResult, 35, _encTrack2, 0, _encTrack2.length);
				encTrack2 = ByteUtils.toHex(_encTrack2);
				byte[] _encTrack3 = new byte[56];
				System.arraycopy(finalResult, 59, _encTrack3, 0, _encTrack3.length);
				encTrack3 = ByteUtils.toHex(_encTrack3);

				// The service code at 115–116 needs at least 117 bytes; the full PAN at 117–126
				// needs at least 127.
				if (finalResult.length >= 117) {
					// serviceCode
					byte[] _serviceCode = new byte[2];
					System.arraycopy(finalResult, 115, _serviceCode, 0, _serviceCode.length);
					serviceCode = ByteUtils.toHex(_serviceCode).substring(0, 3);
				}
				if (finalResult.length < 127) {
					return;
				}
				byte[] _fullPan = new byte[10];
				System.arraycopy(finalResult, 117, _fullPan, 0, _fullPan.length);
				pan = ByteUtils.toHex(_fullPan).substring(0, panLength);
			}
			else if (finalResult[0] == (byte) 0x61) {
				// Format 0x61 holds a length at byte 1 followed by that many track bytes. These
				// are decoded by DeviceListener.decodeTrackData, and only maskedPAN, finalMessage
				// and serviceCode are kept.
				formatId = "" + ByteUtils.byteToHex(finalResult[0]);

				int offset = 1;

				// The length is masked, so values up to 255 are read, and offset moves from the
				// length byte to the start of the track block.
				byte[] _tracks = new byte[finalResult[offset++] & 0xff];
				System.arraycopy(finalResult, offset, _tracks, 0, _tracks.length);
				offset += _tracks.length;

				Hashtable<String, String> hashtable = DeviceListener.decodeTrackData(ByteUtils.toHex(_tracks));

				// The returned maskedPAN is hex and is turned back into text here, so "34" becomes
				// "4".
				maskedPan = new String(ByteUtils.fromHex(hashtable.get("maskedPAN")));
				finalMessage = hashtable.get("finalMessage");
				serviceCode = hashtable.get("serviceCode");
			}
		}

		/**
		 * Puts every field under a fixed key, adds an empty "mac" entry and logs a summary. In the
		 * log the PAN shows only its last four digits, and expiry, name, KSN and partial track
		 * pass through maskForLog.
		 */
		private Hashtable<String, String> toHashtable() {
			Hashtable<String, String> hashtable = new Hashtable<String, String>();

			hashtable.put("formatID", formatId);
			hashtable.put("maskedPAN", maskedPan);
			hashtable.put("pan", pan);
			hashtable.put("expiryDate", expiryDate);
			hashtable.put("cardholderName", cardholderName);
			hashtable.put("ksn", ksn);
			hashtable.put("serviceCode", serviceCode);
			hashtable.put("track1Length", track1Length);
			hashtable.put("track2Length", track2Length);
			hashtable.put("track3Length", track3Length);
			hashtable.put("encTracks", encTracks);
			hashtable.put("encTrack1", encTrack1);
			hashtable.put("encTrack2", encTrack2);
			hashtable.put("encTrack3", encTrack3);
			hashtable.put("partialTrack", partialTrack);
			hashtable.put("finalMessage", finalMessage);
			hashtable.put("randomNumber", randomNumber);
			hashtable.put("encWorkingKey", encWorkingKey);

			// The mac entry is always an empty string for swipe data.
			hashtable.put("mac", "");

			{
				String output = "";
				output += "formatID: " + formatId + "\n";
				output += "maskedPAN: " + maskedPan + "\n";
				// only the last four digits of the PAN are logged
				output += "PAN: " + (pan.length() > 4 ? "****" + pan.substring(pan.length() - 4) : pan) + "\n";
				output += "expiryDate: " + maskForLog(expiryDate) + "\n";
				output += "cardHolderName: " + maskForLog(cardholderName) + "\n";
				output += "ksn: " + maskForLog(ksn) + "\n";
				output += "serviceCode: " + serviceCode + "\n";
				output += "track1Length: " + track1Length + "\n";
				output += "track2Length: " + track2Length + "\n";
				output += "track3Length: " + track3Length + "\n";
				output += "encTracks: " + encTracks + "\n";
				output += "encTrack1: " + encTrack1 + "\n";
				output += "encTrack2: " + encTrack2 + "\n";
				output += "encTrack3: " + encTrack3 + "\n";
				output += "partialTrack: " + maskForLog(partialTrack) + "\n";
				output += "finalMessage: " + finalMessage + "\n";
				output += "randomNumber: " + randomNumber + "\n";
				output += "encWorkingKey: " + encWorkingKey + "\n";

				// The summary is built in one string and written with a single Logger call.
				Logger.log(output);
			}

			return hashtable;
		}
	}

	/**
	 * Decodes the FF61-prefixed blocks passed in from handleMessage: a length-prefixed
	 * finalMessage, then five length fields at fixed positions, the variable-length fields those
	 * lengths describe, and four fixed-size fields.
	 */
	private class SecureCardInfo {
		private String formatId;
		private String finalMessage;
		private String encCardData;
		private String encCardRandomNumber;
		private String ksn;
		private String encPan;
		private String encPanRandomNumber;
		private String panSequenceNumber;
		private String expiryDate;
		private String macData;
		private String macRandomNumber;

		/**
		 * Input longer than the fields read is ignored; shorter input throws from System.arraycopy
		 * and is caught by handleMessage.
		 */
		private SecureCardInfo(byte[] result) {
			// Byte 0 is the lead byte of the block and is not read; byte 1 becomes the format id,
			// which is 0x61 for the FF61 blocks that handleMessage passes in.
			formatId = ByteUtils.byteToHex(result[1]);

			// Bytes 2–3 give the finalMessage length big-endian; 0x00 0x20 means 32 bytes at 4–35,
			// returned as hex.
			int finalMessageLength = (result[2] & 0xff) << 8 | (result[3] & 0xff);
			byte[] _finalMessage = new byte[finalMessageLength];
			System.arraycopy(result, 4, _finalMessage, 0, _finalMessage.length);
			finalMessage = ByteUtils.toHex(_finalMessage);

			// the length fields are read at fixed positions
			int encCardDataLength = (result[7] & 0xff) << 8 | (result[8] & 0xff);
			// Byte 9 is the card random-number length, 10 the PAN random-number length, 11 the KSN
			// length and 12 the encrypted-PAN length. The data below is read in a different order
			// from these length fields.
			int encCardRandomNumberLength = result[9] & 0xff;
			int encPanRandomNumberLength = result[10] & 0xff;
			int ksnLength = result[11] & 0xff;
			int encPanLength = result[12] & 0xff;

			// Data starts at 13. With lengths 16, 8, 10, 8 and 8, the card data is at 13–28, card
			// random 29–36, KSN 37–46, PAN 47–54, PAN random 55–62, and then the fixed fields at
			// 63–77.
			int offset = 13;

			// Bytes 7–8 give this length big-endian.
			byte[] _encCardData = new byte[encCardDataLength];
			System.arraycopy(result, offset, _encCardData, 0, _encCardData.length);
			offset += _encCardData.length;
			encCardData = ByteUtils.toHex(_encCardData);

			byte[] _encCardRandomNumber = new byte[encCardRandomNumberLength];
			System.arraycopy(result, offset, _encCardRandomNumber, 0, _encCardRandomNumber.length);
			offset += _encCardRandomNumber.length;
			encCardRandomNumber = ByteUtils.toHex(_encCardRandomNumber);

			byte[] _ksn = new byte[ksnLength];
			System.arraycopy(result, offset, _ksn, 0, _ksn.length);
			offset += _ksn.length;
			ksn = ByteUtils.toHex(_ksn);

			byte[] _encPan = new byte[encPanLength];
			System.arraycopy(result, offset, _encPan, 0, _encPan.length);
			offset += _encPan.length;
			encPan = ByteUtils.toHex(_encPan);

			// The PAN random number comes after the encrypted PAN even though its length is read
			// before the KSN length.
			byte[] _encPanRandomNumber = new byte[encPanRandomNumberLength];
			System.arraycopy(result, offset, _encPanRandomNumber, 0, _encPanRandomNumber.length);
			offset += _encPanRandomNumber.length;
			encPanRandomNumber = ByteUtils.toHex(_encPanRandomNumber);

			// Fixed tail: a 3-byte PAN sequence number and a 4-byte expiry, both read as text,
			// then 4 bytes of MAC data and 4 bytes of MAC random number, both as hex.
			byte[] _panSequenceNumber = new byte[3];
			System.arraycopy(result, offset, _panSequenceNumber, 0, _panSequenceNumber.length);
			offset += _panSequenceNumber.length;
			panSequenceNumber = new String(_panSequenceNumber);

			byte[] _expiryDate = new byte[4];
			System.arraycopy(result, offset, _expiryDate, 0, _expiryDate.length);
			offset += _expiryDate.length;
			expiryDate = new String(_expiryDate);

			byte[] _macData = new byte[4];
			System.arraycopy(result, offset, _macData, 0, _macData.length);
			offset += _macData.length;
			macData = ByteUtils.toHex(_macData);

			byte[] _macRandomNumber = new byte[4];
			System.arraycopy(result, offset, _macRandomNumber, 0, _macRandomNumber.length);
			offset += _macRandomNumber.length;
			macRandomNumber = ByteUtils.toHex(_macRandomNumber);
		}

		/**
		 * Returns all eleven fields under fixed keys and logs them with the KSN and expiry passed
		 * through maskForLog.
		 */
		private Hashtable<String, String> toHashtable() {
			Hashtable<String, String> hashtable = new Hashtable<String, String>();

			hashtable.put("formatID", formatId);
			hashtable.put("finalMessage", finalMessage);
			hashtable.put("encCardData", encCardData);
			hashtable.put("encCardRandomNumber", encCardRandomNumber);
			hashtable.put("ksn", ksn);
			hashtable.put("encPan", encPan);
			hashtable.put("encPanRandomNumber", encPanRandomNumber);
			hashtable.put("panSequenceNumber", panSequenceNumber);
			hashtable.put("expiryDate", expiryDate);
			hashtable.put("macData", macData);
			hashtable.put("macRandomNumber", macRandomNumber);

			{
				String output = "";
				output += "formatID: " + formatId + "\r\n";
				output += "finalMessage: " + finalMessage + "\r\n";
				output += "encCardData: " + encCardData + "\r\n";
				output += "encCardRandomNumber: " + encCardRandomNumber + "\r\n";
				output += "ksn: " + maskForLog(ksn) + "\r\n";
				output += "encPan: " + encPan + "\r\n";
				output += "encPanRandomNumber: " + encPanRandomNumber + "\r\n";
				output += "panSequenceNumber: " + panSequenceNumber + "\r\n";
				output += "expiryDate: " + maskForLog(expiryDate) + "\r\n";
				output += "macData: " + macData + "\r\n";
				output += "macRandomNumber: " + macRandomNumber + "\r\n";

				// Lines here end in "\r\n", while the CardInfo log uses "\n".
				Logger.log(output);
			}

			return hashtable;
		}
	}
}
