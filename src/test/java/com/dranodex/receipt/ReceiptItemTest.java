/*
 * Robolectric tests of ReceiptItem: the finished page grows by the same height for each row, and
 * setFileName writes the page bitmap into the app's cache directory.
 */
package com.dranodex.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiptItemTest {

	private int pageHeight(String... rows) {
		// Each page is built fresh, so heights from separate calls can be compared.
		ReceiptItem item = new ReceiptItem(RuntimeEnvironment.getApplication(), 37, 1.0f, 5001);
		for (String row : rows) {
			// A left piece and a right piece that the separator flag closes: one row each.
			item.addText(1, row, 0);
			item.addText(128, row, 2);
		}
		item.finish();
		return item.getBitmap().getHeight();
	}

	@Test
	public void piecesShareARowUntilTheSeparatorFlag() {
		int empty = pageHeight();
		int one = pageHeight("a");
		assertTrue(one > empty);
		// Two rows add exactly twice what one row adds, so each row has a fixed height and flag
		// 128 closes it.
		assertEquals(2 * (one - empty), pageHeight("a", "b") - empty);
	}

	@Test
	public void setFileNameKeepsThePageInTheCacheFolder() {
		Context context = RuntimeEnvironment.getApplication();
		ReceiptItem item = new ReceiptItem(context, 37, 1.0f, 5002);
		item.addText(128, "total", 0);
		item.finish();
		item.setFileName("Receipt_Card_261217_0042_" + item.getType() + "_.png");
		File saved = new File(item.getPath());
		assertEquals(context.getCacheDir(), saved.getParentFile());
		// A non-empty file shows the bitmap was written, not just the path set.
		assertTrue(saved.length() > 0);
	}
}
