/*
 * Plain JUnit checks of Logger's static helpers: decoding stored addresses, building the dongle
 * frame, display formatting, and the firmware version test. None of them needs Android.
 */
package com.dranodex.secapps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void decodeTurnsStoredTwelveDigitIpIntoDottedForm() {
		// Each group of three digits is one octet with its leading zeros dropped: 203|000|113|020
		// gives 203.0.113.20.
		assertEquals("127.0.0.1", Logger.decode("127000000001"));
		assertEquals("203.0.113.20", Logger.decode("203000113020"));
	}

	@Test
	public void buildPacketMakesTheDongleFrameSettingDongleSends() {
		// SettingDongle's hard-coded abort frame: seq 06, cmd 31, one body byte F0, CRC 98 C7.
		byte[] expected = {0x02, 0x06, 0x0b, 0x01, 0x0e, 0x01, 0x31, 0x00, 0x01, (byte) 0xf0, (byte) 0x98, (byte) 0xc7, 0x03};
		assertArrayEquals(expected, Logger.buildPacket((byte) 6, (byte) 0x31, (byte) 0xf0, new byte[0], 0));
	}

	@Test
	public void amountsAndNumbersAreFormattedForDisplay() {
		// The misplaced comma is ignored and the digits are regrouped by threes.
		assertEquals("1,234,567", Logger.formatAmount("1,234567"));
		assertEquals("-1,500", Logger.formatAmount(-1500L));
		assertEquals("0", Logger.toNumeric(null));
		// Digits 7 to 12 are masked and the number is grouped by fours.
		assertEquals("1234-56**-****-3456", Logger.formatCardNumber("1234567890123456"));
		// The grouping follows the length: 11 digits give 3-4-4, 10 give 3-2-5, and 4 give 3-1.
		assertEquals("010-1234-5678", Logger.formatIdNumber("01012345678"));
		assertEquals("123-45-67890", Logger.formatIdNumber("1234567890"));
		assertEquals("123-4", Logger.formatIdNumber("1234"));
	}

	@Test
	public void firmwareUpgradeIsOfferedOnlyForANewerBundledVersion() {
		// The bundled raw firmware is sj01170228 (model 18) and mh0p160920 (model 15).
		assertTrue(Logger.isValidFor("SJ01-REV-170227", 18));
		assertFalse(Logger.isValidFor("SJ01-REV-170228", 18));
		// For model 15 even a short, unparsable version is offered the upgrade, while for model 14
		// it is not.
		assertTrue(Logger.isValidFor("short", 15));
		assertFalse(Logger.isValidFor("short", 14));
	}
}
