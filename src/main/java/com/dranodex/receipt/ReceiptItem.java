package com.dranodex.receipt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dranodex.secapps.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * One receipt page drawn into a Bitmap for the screen, columns characters wide. Text pieces
 * added one after another share a row until a piece with the separator flag (128) ends it; each
 * piece keeps its own alignment (0 left, 1 center, 2 right) and flag 1 draws it bold. finish()
 * draws the page; setFileName then keeps it in the cache folder, where ReceiptDialog finds it.
 */
public class ReceiptItem {

	private static final int FLAG_BOLD = 1;
	private static final int FLAG_SEPARATOR = 128;

	private final Context context;
	private final int type;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int width;
	private final int margin;
	private final int lineHeight;

	/** Each entry is a row: a Bitmap with its alignment, or the text pieces of one row. */
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private ArrayList<Object[]> currentRow = new ArrayList<Object[]>();
	private Bitmap bitmap = null;
	private String path = null;

	public ReceiptItem(Context context, int columns, float scale, int type) {
		this.context = context;
		this.type = type;
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(20 * scale);
		paint.setColor(Color.BLACK);
		margin = (int) (10 * scale);
		lineHeight = (int) (paint.getFontSpacing() + 4 * scale);
		width = (int) (paint.measureText("0") * columns) + 2 * margin;
	}

	public void addText(int attrFlag, String text, int align) {
		currentRow.add(new Object[] { text == null ? "" : text, align, (attrFlag & FLAG_BOLD) != 0 });
		if ((attrFlag & FLAG_SEPARATOR) != 0) endRow();
	}

	/** An image on a row of its own; a null image (one that could not be decoded) is left out. */
	public void addBitmap(Bitmap image, int align) {
		if (image == null) return;
		endRow();
		rows.add(new Object[] { image, align });
	}

	private void endRow() {
		if (currentRow.isEmpty()) return;
		rows.add(currentRow.toArray());
		currentRow = new ArrayList<Object[]>();
	}

	/** Draws the page; getBitmap returns it from here on. */
	public void finish() {
		endRow();
		int height = 2 * margin;
		for (Object[] row : rows) height += row[0] instanceof Bitmap ? ((Bitmap) row[0]).getHeight() : lineHeight;

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		int y = margin;
		for (Object[] row : rows) {
			if (row[0] instanceof Bitmap) {
				Bitmap image = (Bitmap) row[0];
				canvas.drawBitmap(image, xFor((Integer) row[1], image.getWidth()), y, null);
				y += image.getHeight();
				continue;
			}
			for (Object piece : row) {
				Object[] p = (Object[]) piece;
				paint.setFakeBoldText((Boolean) p[2]);
				String text = (String) p[0];
				canvas.drawText(text, xFor((Integer) p[1], (int) paint.measureText(text)), y - paint.ascent(), paint);
			}
			y += lineHeight;
		}
	}

	private int xFor(int align, int itemWidth) {
		if (align == 1) return (width - itemWidth) / 2;
		if (align == 2) return width - margin - itemWidth;
		return margin;
	}

	/** Saves the finished page as fileName in the cache folder; getPath returns it then. */
	public void setFileName(String fileName) {
		File file = new File(context.getCacheDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			path = file.getAbsolutePath();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The page type, 5001 (merchant copy) or 5002 (customer copy). */
	public int getType() {
		return type;
	}

	/** The saved page's file, or null before setFileName or when saving failed. */
	public String getPath() {
		return path;
	}

	public void recycle() {
		if (bitmap != null) bitmap.recycle();
	}
}
