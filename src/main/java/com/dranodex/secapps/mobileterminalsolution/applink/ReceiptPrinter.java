/*
 * Builds card and cash sale slips from transaction fields, shows them on screen as rendered
 * bitmaps and, when a printer can take them, sends them to it. startPrint fills screenPages with
 * buildPages, renders those pages into ReceiptItem bitmaps in generatePages, and, if the printer
 * checks pass, fills printPages with buildPagesAlt. generatePages posts a message to the static
 * handler, whose handleMessage shows a ReceiptDialog and starts either PrintThread (raw bytes over
 * BluetoothConnection) or legacySendThread (PrinterHelper calls) over printPages. Transaction
 * values come from getDataField, which reads the native module, saved preferences or a caller map
 * depending on externalData and dataMap. Completion is decided jointly by the dialog listener and
 * the print threads through waitingForPrint, which both guard with the object's monitor.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.escpos.command.BitmapCommand;
import com.talvono.dranodex.handler.DongleHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dranodex.receipt.ReceiptItem;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.dialog.ReceiptDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.DongleAuthPrefs;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.mobileterminalsolution.preferences.TranPrefs;
import com.dranodex.secapps.dongle.BluetoothConnection;
import com.dranodex.secapps.dongle.PrinterHelper;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.terminal.PacketCodes;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.Logger;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReceiptPrinter {

	/**
	 * Code sizes in pixels at scale 1. drawLine multiplies them by the scale, so at 1.5 the
	 * barcode becomes 900 by 96 and the QR code 300 square.
	 */
	private static final int BARCODE_WIDTH = 600;
	private static final int BARCODE_HEIGHT = 64;
	private static final int QRCODE_SIZE = 200;
    /**
     * Values of Message.what sent through the static handler. handleMessage switches on the value
     * alone and reads no arguments, so every other piece of state travels in the instance fields.
     */
    private static final int MSG_COMPARE_HASH_DONE = 10000;
    private static final int MSG_DESTROY_BITMAPS = 10001;
    private static final int MSG_PRINT_COMPLETE = 10002;
    private static final int MSG_PRINT_ERROR = 10003;
    private static final int MSG_BT_FAILED = 10004;
	
	/**
	 * Store details for the merchant block and the information pages; serverType "PG" switches the
	 * slip ending, and pgMainInfo supplies the PG lines.
	 */
	StoreInfo config;

	/**
	 * Rendered pages shown by ReceiptDialog. MSG_DESTROY_BITMAPS recycles them once the dialog
	 * reports it has finished.
	 */
	private ArrayList<ReceiptItem> bitmapPages = null;
	/**
	 * Pages built by buildPages for the screen. The field stays null until the first startPrint,
	 * and both print threads return at once while it is null.
	 */
	private ArrayList<ReceiptPage> screenPages = null;
	/**
	 * Pages built by buildPagesAlt and read by the print threads. It stays empty whenever
	 * startPrint returns before calling buildPagesAlt.
	 */
	private ArrayList<ReceiptPage> printPages = null;
	/**
	 * Set only by the two NavigableActivity constructors. When it is non-null it is used instead
	 * of activity for dialogs and settings lookups, and drawLine sizes codes at scale 1.0.
	 */
	private NavigableActivity terminal = null;
	private PrintCallback listener = null;
	private Activity activity = null;
	private AlertDialog dialog = null;
	/**
	 * The most recently constructed object. The static handler sends every message here, so only
	 * the last printer created receives messages.
	 */
	private static ReceiptPrinter instance = null;	
    /**
     * True unless setData was called. When false, the signature image is left off the merchant
     * copy.
     */
    private boolean autoPrint = true;
    /**
     * Selects the data source in getDataField and getTranCode. It also adds the reprint mark and
     * changes how addQrPayload cuts the approval date.
     */
    private boolean externalData = false;
	/**
	 * Written by onFinished inside a block synchronized on this object and read by the print
	 * threads through synchronized isWaitingForPrint. It decides whether a finishing print thread
	 * posts MSG_PRINT_COMPLETE.
	 */
	private boolean waitingForPrint = false;
    /**
     * Map from numeric field IDs to caller-map keys. It is filled only by initWithHost and
     * consulted only when externalData is set and a map is present.
     */
    private Map<Integer, String> fieldNames;
	/**
	 * Passed to onError. startPrint resets it to 0, and nothing in this class assigns any other
	 * value.
	 */
	private int errorCode = 0;
	/**
	 * Set to 1, 4, 5 or 0 from field 23012 while a page body is built, and read by needsCardSlip
	 * and the installment and card number rules of the same page.
	 */
	private int cardCode = 0;
	/**
	 * Caller-supplied transaction values given by setData. When it is non-null, the copy range,
	 * the dialog variant and the card name rules change.
	 */
	private Map<String,String> dataMap = null;
	/**
	 * Host and port handed to PrintThread for connectPairedDevice. Both are null when the object
	 * comes from a constructor without them.
	 */
	private String targetHost = null;
	private String targetPort = null;
	private PrintThread sendThread = null;
	/**
	 * Scale used when no NavigableActivity is set. It is 0 until setScale is called, which makes
	 * the code sizes 0.
	 */
	float scale;

	/**
	 * handleMessage calls onComplete for MSG_PRINT_COMPLETE and onError for MSG_PRINT_ERROR, on
	 * the handler's thread. The listener must be non-null once either message can arrive.
	 */
	public interface PrintCallback {

		public void onComplete();
		public void onError(int errorCode);

	}

	/**
	 * Returns null before any constructor has run. Afterwards it returns the object whose
	 * constructor ran last.
	 */
	public static ReceiptPrinter getInstance() {

		return instance;

	}

	/**
	 * A Handler built without a Looper binds to the looper of the thread that initializes this
	 * class. Messages posted from the print threads therefore run handleMessage on that thread,
	 * always against the current instance.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ReceiptPrinter.getInstance().handleMessage(msg.what);
		}
	};

	/**
	 * One slip line of a single kind. A type above 0 marks a code line (4, 73 and 100 are
	 * handled); the image flag means text holds a file path; anything else is text with bold and
	 * separator flags. Align 1 means center, 2 means right, and any other value means left in
	 * every consumer.
	 */
	private class ReceiptLine {

		private byte type = 0;
		private String text = null;
		private int align = 0;
		private boolean bold = false;
		private boolean separator = false;
		private boolean image = false;

		/**
		 * Each constructor fills one kind of line and leaves the other flags at their defaults, so
		 * a typed line is never bold, a separator or an image.
		 */
		public ReceiptLine(byte type, String text, int align) {

			this.type = type;
			this.text = text;
			this.align = align;

		}        
		public ReceiptLine(String filename, int align) {

			this.image = true;
			this.text = filename;
			this.align = align;

		}                	

		public ReceiptLine(boolean bold, String text, int align, boolean separator) {

			this.bold = bold;
			this.text = text;
			this.separator = separator;
			this.align = align;

		}

		public byte getType() {

			return type;

		}

		public String getText() {

			return text;

		}

		public boolean isBold() {

			return bold;

		}

		public boolean isSeparator() {

			return separator;

		}

		public boolean isImage() {

			return image;

		}

		public int getAlign() {

			return align;

		}

	}

	/**
	 * An ordered list of lines plus a page code. 5001 carries the merchant copy label, 5002 the
	 * customer copy label, and 5000 is set afterwards for the single page of codes 144 and 148.
	 */
	private class ReceiptPage {

		private ArrayList<ReceiptLine> lines = null;
		private int pageNo = 0;

		public ReceiptPage(int pageNo) {

			this.lines = new ArrayList<ReceiptLine>();
			this.pageNo = pageNo;

		}

		/**
		 * A separator is the only kind of line that ends a printed row: PrintThread and
		 * legacySendThread append a line break to it, and generatePages gives it flag 128. Lines
		 * added without one continue on the same row when printed.
		 */
		public void addSeparator() {

			lines.add(new ReceiptLine(false, Logger.emptyString(), 0, true));

		}

		public void addTypedLine(byte type, String line, int align) {

			lines.add(new ReceiptLine(type, line, align));

		}

		/**
		 * Renumbers a page after it has been built, as the information and opening pages do when
		 * they set 5002 or 5000.
		 */
		public void setPageNo(int pageNo) {

			this.pageNo = pageNo;

		}

		public void addLine(String line) {

			lines.add(new ReceiptLine(false, line, 0, false));

		}

		public void addAlignedLine(String line, int align) {

			lines.add(new ReceiptLine(false, line, align, false));

		}    	

		public void addBoldLine(boolean bold, String line, int align) {

			lines.add(new ReceiptLine(bold, line, align, false));

		}

		public int getPageNo() {

			return pageNo;

		}

		public void addImage(String fileName, int align) {

			lines.add(new ReceiptLine(fileName, align));

		}        

		public ArrayList<ReceiptLine> getLines() {

			return lines;

		}

	}

	/**
	 * Sends printPages over BluetoothConnection, turning each line into bytes itself. It connects
	 * to the paired device only when no link is already up.
	 */
	private class PrintThread extends Thread {

		String host = null;
		String port = null;

		public PrintThread(String host, String port) {

			this.host = host;
			this.port = port;

		}

		// Builds the ESC/POS command string for a barcode or QR code line
		public String encodeLine(ReceiptLine line) {

			// The command arrays are rebuilt on every call, so the bytes patched below for one
			// line never leak into the next line.
			byte[] nullByte = { 0 };
			byte[] barcodeEnableEsc = { 0x1D, 0x6B, 0x00 };
			byte[] barcode1DInitEsc = { 0x1D, 0x6B, 0x6D, 0x6E, (byte)0xC2 };
			byte[] barcodeWidthEsc = { 0x1D, 0x77, 0x02 };
			byte[] qrcodeDataEsc = { 0x1D, 0x5A, 0x02, 0x1B, 0x5A, 0x00, 0x4C, 0x04, 0x6C, 0x68 };
			byte[] qrcodeAlignEsc = { 0x1B, 0x61, 0x31 };
			byte[] qrcodeMarginEsc = { 0x1D, 0x4C, 0x6E, 0x00 };
			byte type = line.getType();

			switch (type) {

			// Type 4 sets the third byte of barcodeEnableEsc for this type. Texts of 12 or more
			// characters lower the width byte to 0x01, so an 11-character text keeps 0x02 and a
			// 12-character text gets 0x01.
			case 4:     

				barcodeEnableEsc[2] = 0x04;

				if (line.getText().length() >= 12) {

					barcodeWidthEsc[2] = 0x01;

				}
				else if (line.getText().length() > 20) {

					return "";

				}

				String barcode39DataEsc = "";

				// Alignment 1 prepends the command in qrcodeAlignEsc. Other alignments send no
				// alignment command at all.
				if (line.getAlign() == 1)
					barcode39DataEsc += new String(qrcodeAlignEsc);

				// The text is terminated by a zero byte and then followed by a line break.
				barcode39DataEsc += new String(barcodeWidthEsc)+new String(barcodeEnableEsc) + line.getText() + new String(nullByte);
				barcode39DataEsc += PrinterHelper.getCrlfString();

				return barcode39DataEsc;

			case 73:

				barcode1DInitEsc[2] = 0x49;
				// The fourth byte holds the text length plus one. The byte cast wraps, so a
				// 254-character text gives 0xFF and a 255-character text gives 0.
				barcode1DInitEsc[3] = (byte)line.getText().length();
				barcode1DInitEsc[3]++;

				if (barcodeEnableEsc[3] >= 12) {

					barcodeWidthEsc[2] = 0x01;

				}

				String barcode128DataEsc = "";

				if (line.getAlign() == 1)
					barcode128DataEsc += new String(qrcodeAlignEsc);

				barcode128DataEsc += new String(barcodeWidthEsc) + new String(barcode1DInitEsc) + line.getText() + PrinterHelper.getCrlfString();

				return barcode128DataEsc;

			// Type 100 sends the QR data command first. The command in qrcodeMarginEsc goes in
			// front of it only when the line is centered.
			case 100:

				int qrDataLength = line.getText().length();
				// The data length is written little-endian into the last two bytes: 300 characters
				// gives 0x2C then 0x01. It counts chars, and run sends each char of a typed line as
				// one byte.
				qrcodeDataEsc[8] = (byte)(qrDataLength & 0xFF);
				qrcodeDataEsc[9] = (byte)(qrDataLength >> 8);

				String qrCodeDataEsc = "";

				if (line.getAlign() == 1)
					qrCodeDataEsc += new String(qrcodeMarginEsc) + new String(qrcodeDataEsc, Charset.forName("ISO-8859-1"));
				else
					qrCodeDataEsc += new String(qrcodeDataEsc, Charset.forName("ISO-8859-1"));

				qrCodeDataEsc += line.getText();
				qrCodeDataEsc += PrinterHelper.getCrlfString();

				// After the data, the last two bytes of the margin command are zeroed and the
				// command is appended again, so every QR line ends with that command carrying zero
				// values, whatever its alignment.
				qrcodeMarginEsc[2] = 0x00;
				qrcodeMarginEsc[3] = 0x00;

				qrCodeDataEsc += new String(qrcodeMarginEsc);
				return qrCodeDataEsc;

			}

			// Any other type yields an empty string, so run sends only the single-byte-mode prefix
			// for such a line.
			return "";

		}

		public void run() {

			// Nothing is sent before startPrint has run at least once.
			if (screenPages == null)
				return;

			// A failed connect posts MSG_PRINT_ERROR and returns before the waiting check at the
			// end, so no MSG_PRINT_COMPLETE follows it.
			if (true != BluetoothConnection.isConnected()) {

				if (true != BluetoothConnection.connectPairedDevice("SMT-M230", host, port)) {

					handler.sendEmptyMessage(MSG_PRINT_ERROR);
					return;

				}

			}

			try {

				Iterator<ReceiptPage> pageIterator = printPages.iterator();

				while (pageIterator.hasNext()) {

					ReceiptPage page = pageIterator.next();
					ArrayList<ReceiptLine> lines = page.getLines();
					Iterator<ReceiptLine> lineIterator = lines.iterator();

					while (lineIterator.hasNext()) {

						byte[] chunk = null;
						ReceiptLine currentLine = lineIterator.next();
						// Every typed and text line begins with either singleByteMode or
						// doubleByteMode, so the size chosen for one line never carries into the
						// next text line.
						byte[] alignMode = { 0x1b, 0x61, 0x30 };
						byte[] alignCenter = { 0x1b, 0x61, 0x31 };
						byte[] alignRight = { 0x1b, 0x61, 0x32 };
						byte[] doubleByteMode = { 0x1d, 0x21, 0x10 };
						byte[] singleByteMode = { 0x1d, 0x21, 0x00 };

						if (currentLine.getType() > 0) {

							// Typed lines go through encodeLine and then ISO-8859-1, which maps
							// each char 0 to 255 back to the same byte, so command bytes such as
							// the QR length survive unchanged.
							String text = new String(singleByteMode) + encodeLine(currentLine);

							// Typed lines carry raw command bytes, so each char is sent as one byte.
							chunk = text.getBytes("ISO-8859-1");

						}
						else if (currentLine.isImage()) {

							// With inScaled false the file decodes at its stored pixel size rather
							// than being scaled for screen density. An unreadable file gives null,
							// and the line is skipped with nothing sent.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inScaled = false;

							Bitmap bitmap = BitmapFactory.decodeFile(currentLine.getText(), options);

							if (bitmap != null) {

								// The image is framed by ten spaces before it and a KSC5601 line
								// break after it. recycle frees the pixels once they are sent,
								// since this Bitmap is not used again.
								BluetoothConnection.send("          ".getBytes());
								BluetoothConnection.send(BitmapCommand.printBitmap(0, 0, 384, 192, bitmap));
								BluetoothConnection.send(PrinterHelper.getCrlfString().getBytes("KSC5601"));
								bitmap.recycle();

							}

							continue;

						}
						else {

							String text = new String(singleByteMode);

							// Bold replaces the single-byte prefix rather than adding to it.
							if (currentLine.isBold())
								text = new String(doubleByteMode);

							// Align 2 uses alignRight and 1 uses alignCenter; every other value,
							// including 0, uses alignMode.
							switch (currentLine.getAlign()) {

							case 2:

								text += new String(alignRight);
								break;

							case 1:

								text += new String(alignCenter);
								break;

							default:

								text += new String(alignMode);
								break;

							}

							text += currentLine.getText();

							// Only separator lines send a line break, so consecutive non-separator
							// lines print on one row. For example, addLine(name), then
							// addAlignedLine(number, 2), then addSeparator gives a single row
							// whose second part carries the right-align command.
							if (currentLine.isSeparator())
								text += PrinterHelper.getCrlfString();

							// Text lines are encoded as KSC5601, so each Hangul syllable reaches
							// the printer as two bytes.
							chunk = text.getBytes("KSC5601");

						}

						BluetoothConnection.send(chunk);

					}

					// Waits 3.5 seconds after every page, the last one included, before the next
					// page or the shutdown.
					Thread.sleep(3500);

				}

				// shutdown runs here when every page was sent; a failure goes to the catch,
				// which shuts down as well.
				BluetoothConnection.shutdown();

			} catch (Exception ex) {

				// Any failure, including an unsupported charset or an interrupted sleep, closes
				// the link and posts MSG_PRINT_ERROR.
				Logger.logError(ex);
				BluetoothConnection.shutdown();
				handler.sendEmptyMessage(MSG_PRINT_ERROR);

			}

			// This check runs after a failure as well. COMPLETE is posted only if onFinished has
			// already set waitingForPrint; otherwise onFinished makes the decision itself.
			if (isWaitingForPrint())
				handler.sendEmptyMessage(MSG_PRINT_COMPLETE);

		}

	}
	/**
	 * Both NavigableActivity constructors go through initWithHost, which also fills fieldNames.
	 * This one keeps host and port for PrintThread's connect.
	 */
	public ReceiptPrinter(NavigableActivity activity, String host, String port, PrintCallback listener, StoreInfo config) {

		initWithHost(activity, host, port, listener, config);

	}

	/**
	 * Without a host and port, PrintThread passes nulls to connectPairedDevice.
	 */
	public ReceiptPrinter(NavigableActivity activity, PrintCallback listener, StoreInfo config) {

		initWithHost(activity, null, null, listener, config);

	}

	/**
	 * Keeps at most one dialog open: a showing dialog is dismissed first. Type 0 gets the info
	 * icon and any other type the alert icon. A persistent dialog has no button and closes only
	 * when the code dismisses it, as MSG_PRINT_COMPLETE does.
	 */
	private void showDialog(int type, String title, String message, boolean persistent) {

		if (dialog != null) {

			if (dialog.isShowing()) {

				dialog.dismiss();
				dialog = null;

			}

		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setIcon((type == 0)? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		if (persistent == false) {

			dialogBuilder.setNegativeButton("확인", null);

		}

		dialog = dialogBuilder.create();
		dialog.show();

	}

	/**
	 * The plain Activity constructor leaves terminal null, so dialogs go through showDialog and
	 * the scale comes from setScale. It sets no host and port.
	 */
	public ReceiptPrinter(Activity activity, PrintCallback listener, StoreInfo config) {

		initActivity(activity, listener, config);

	}

	/**
	 * Also claims the static instance, so from now on the handler's messages go to this object.
	 */
	private void initActivity(Activity activity, PrintCallback listener, StoreInfo config) {

		ReceiptPrinter.instance = this;
		this.dialog = null;
		this.terminal = null;
		this.listener = listener;
		this.activity = activity;
		this.config = config;

	}

	/**
	 * Draws only code lines into the ReceiptItem; text and image lines are handled by
	 * generatePages. Encoding failures are swallowed, so a bad code simply leaves no bitmap.
	 */
	private void drawLine(ReceiptLine receiptLine, ReceiptItem receiptItem) {

		String text = receiptLine.getText();
		float scale;

		// With a NavigableActivity the codes are sized at scale 1.0. Otherwise the value from
		// setScale is used, and a scale of 0 makes both sizes 0.
		if (terminal != null) {

			terminal.getScale();
			scale = 1.0f;

		}
		else
			scale = this.scale;

		switch (receiptLine.getType()) {

		case 4:

			// Type 4 draws only texts of 1 to 20 characters, as a centered CODE_39 bitmap followed
			// by the same text as a centered line with flag 128. Empty or longer texts draw
			// nothing.
			if (text.length() > 0 && text.length() <= 20) {

				try {

					Bitmap bmp = new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.CODE_39, (int)(BARCODE_WIDTH*scale), (int)(BARCODE_HEIGHT*scale));
					if (bmp != null && bmp.getWidth() > 0) {

						receiptItem.addBitmap(bmp, 1);
						receiptItem.addText(128, text, 1);

					}

				} catch (Exception ex) {

					// the barcode is left out when it cannot be encoded

				}

			}

			break;

		// Type 100 draws a square QR code with a zero margin, aligned as the line says. Type 73
		// and any other type have no case here and draw nothing.
		case 100:

			if (text.length() > 0) {

				try {

					BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
					int align = receiptLine.getAlign();
					Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
					hints.put(EncodeHintType.MARGIN, 0);
					int size = (int)(QRCODE_SIZE*scale);
					Bitmap bmp = barcodeEncoder.encodeBitmap(text, BarcodeFormat.QR_CODE, size, size, hints);
					if (bmp != null && bmp.getWidth() > 0) {

						receiptItem.addBitmap(bmp, align);

					}

				} catch (Exception ex) {

					// the QR code is left out when it cannot be encoded

				}

			}

			break;

		}

	}

	/**
	 * Runs on the handler's thread, always for the current instance, and reads fields that the
	 * builders and threads set beforehand.
	 */
	public void handleMessage(int sentCode) {

		switch (sentCode) {

		// Posted first by onFinished. It recycles every rendered page once the dialog is done;
		// bitmapPages is non-null here because startPrint creates it before anything can post this
		// message.
		case MSG_DESTROY_BITMAPS:

			Iterator<ReceiptItem> iterator = bitmapPages.iterator();

			while (iterator.hasNext()) {

				iterator.next().recycle();

			}

			break;

		// Dismisses a showDialog dialog if one is showing, then tells the listener.
		case MSG_PRINT_COMPLETE:

			if (dialog != null && dialog.isShowing()) {

				dialog.dismiss();
				dialog = null;

			}
			listener.onComplete();
			break;

		// Because errorCode is only ever reset to 0, onError receives 0 here.
		case MSG_PRINT_ERROR:

			listener.onError(errorCode);
			break;

		// Posted at the end of generatePages. When startPrint runs on the handler's thread, this
		// case runs only after startPrint returns, so buildPagesAlt has already filled printPages
		// before a print thread starts.
		case MSG_COMPARE_HASH_DONE:

			if (terminal != null)
				terminal.dismissCurrentDialog();
			else if (dialog != null && dialog.isShowing()) {

				dialog.dismiss();
				dialog = null;

			}

			// UES_WANT_PRINT_MODE equal to "1" picks the ReceiptDialog variant with the extra true
			// flag. A caller map must contain this key, since equals is called on its value.
			boolean isPrint = false;

			if ( dataMap != null ) {

				if(true == dataMap.get("UES_WANT_PRINT_MODE").equals("1"))
					isPrint = true;

			}

			ReceiptDialog receiptDialog;

			if (terminal != null){

				if( true == isPrint )
					receiptDialog = new ReceiptDialog(terminal, true, bitmapPages, dialogListener);
				else
					receiptDialog = new ReceiptDialog(terminal, bitmapPages, dialogListener);

			}
			else{

				receiptDialog = new ReceiptDialog(activity, bitmapPages, dialogListener, scale);

			}

			// Not cancelable, so the back key cannot close it; its outcome arrives through
			// dialogListener.
			receiptDialog.setCancelable(false);
			receiptDialog.show();

			// With the payment link, any paper mode other than 0 starts PrintThread. Without it,
			// the printer-use setting must be on; MSR type 15 picks PrintThread and anything else
			// picks legacySendThread. If startPrint skipped buildPagesAlt, printPages is empty and
			// the thread only connects and disconnects.
			if (true == PaymentLinkParams.isEnabled() ) {

				if ( 0 != PaymentLinkParams.getPaperReceiptMode() ) {

					sendThread = new PrintThread(targetHost, targetPort);
					sendThread.start();

				}

			}
			else {

				Activity activity = (terminal != null)? terminal : this.activity;

				if (true == TerminalSettings.isPrinterUse( activity ) ) {

					if (true == TerminalSettings.isUsingMSR(activity) && TerminalSettings.getUsingMSRType(activity) == 15) {

						sendThread = new PrintThread(targetHost, targetPort);
						sendThread.start();

					}
					else {

						// legacySendThread is used only as a Runnable inside a fresh Thread,
						// because a Thread object can be started just once; this lets the same
						// field run on every print.
						new Thread(legacySendThread).start();

					}

				}

			}

			break;

		// Shows the printer connection failure notice. Without a terminal, the notice replaces the
		// dialog only when one is showing, and nothing appears otherwise.
		case MSG_BT_FAILED:

			if (terminal != null) {

				terminal.dismissCurrentDialog();
				terminal.showTimedMessage("프린터 기기 연결에 실패하였습니다. 재인쇄를 시도해 주시기 바랍니다.");
				break;

			}

			if (dialog != null && dialog.isShowing()) {

				showDialog(-1, "오류", "프린터 기기 연결에 실패하였습니다. 재인쇄를 시도해 주시기 바랍니다.", false);

			}

			break;

		}

	}

	/**
	 * Receives the outcome of the ReceiptDialog shown by handleMessage and decides whether
	 * completion waits for the print thread.
	 */
	private ReceiptDialog.ResultListener dialogListener = new ReceiptDialog.ResultListener() {

		@Override
		public void onFinished() {

			// The bitmaps are freed first because the dialog that displayed them has finished.
			handler.sendEmptyMessage(MSG_DESTROY_BITMAPS);
			// Cleared before the decision, so that when no printer path applies, a print thread
			// ending later does not post a second completion.
			waitingForPrint = false;
			Activity activity = (terminal != null)? terminal : ReceiptPrinter.this.activity;
			int printerType = PrinterModelHelper.getPrinterType(activity);

			// With the payment link, printing needs printer type 15 and a non-zero paper mode;
			// without it, the terminal's printer-use setting decides. If the condition fails,
			// COMPLETE is posted at once.
			if (true == (((true == PaymentLinkParams.isEnabled())?
					(15 == printerType && PaymentLinkParams.getPaperReceiptMode() != 0) :
						TerminalSettings.isPrinterUse(activity) ) ) ) {

				// Holds the same monitor as isWaitingForPrint, so the flag written here is seen by
				// the print threads' synchronized read.
				synchronized (ReceiptPrinter.this) {
				// With a live link, a wait screen is shown and the print thread posts COMPLETE
				// when it ends. With no link, COMPLETE is posted now, so the caller still receives
				// exactly one completion.
				if ((printerType == 15 && BluetoothConnection.isConnected()) || PrinterHelper.isConnected()) {

					if (terminal != null) {

						terminal.showLoading("영수증 출력 중 입니다. 출력이 완료될때까지 잠시 기다려 주세요...");

					}
					else {

						showDialog(0, "출력 중", "잠시만 기다려 주세요", true);					

					}

					waitingForPrint = true;

				}
				else {

					handler.sendEmptyMessage(MSG_PRINT_COMPLETE);

				}
				}

			}
			else {

				handler.sendEmptyMessage(MSG_PRINT_COMPLETE);

			}

		}

		// Shows the slip-building error with the dialog's result code in parentheses, for example
		// (3). It posts no message, so the PrintCallback is not called on this path.
		@Override
		public void onResult(int result) {

			if (terminal != null) {

				terminal.showErrorDialog(2, "오류 발생!", "전표 작성 도중 오류가 발생하였습니다! (" + String.valueOf(result) + ")");

			}
			else {

				showDialog(-1, "오류 발생!", "전표 작성 도중 오류가 발생하였습니다! (" + String.valueOf(result) + ")", false);

			}

		}

	};

	/**
	 * fieldNames links the numeric field IDs read by getDataField to caller-map keys. IDs 23049
	 * and 23054 both map to cardNum, so with a caller map both card number fields return the same
	 * value.
	 */
	private void initWithHost(NavigableActivity activity, String host, String port, PrintCallback listener, StoreInfo config) {

		ReceiptPrinter.instance = this;
		this.terminal = activity;
		this.listener = listener;

		this.fieldNames = new HashMap<Integer, String>();
		fieldNames.put(1000, "catid");
		fieldNames.put(23055, "indexNum");
		fieldNames.put(23006, "serviceMoney");
		fieldNames.put(23005, "surtax");
		fieldNames.put(23011, "approvalDate");
		fieldNames.put(23034, "approvalNum");
		fieldNames.put(23049, "cardNum");
		fieldNames.put(23054, "cardNum");
		fieldNames.put(23040, "receiptTitle");
		fieldNames.put(23002, "installment");
		fieldNames.put(23038, "issueCompanyName");
		fieldNames.put(23039, "buyCompanyName");
		fieldNames.put(23026, "dealNativeNum");
		fieldNames.put(23004, "orgAmount");
		fieldNames.put(21002, "signPath");
		fieldNames.put(23043, "receiptMessage");
		fieldNames.put(23001, "pemType");
		fieldNames.put(23003, "money");
		fieldNames.put(23035, "cardMemberNo");
		fieldNames.put(23020, "dealerRecipt");
		fieldNames.put(23066, "issuerCode");
		fieldNames.put(23067, "acquierCode");
		fieldNames.put(23012, "addinfo");
		fieldNames.put(23071, "saleAmount");

		this.targetHost = host;
		this.targetPort = port;
		this.config = config;

	}    

	/**
	 * Appends a centered type-100 line carrying a JSON text of amount, installment, approval
	 * number, approval date and a trade type taken from field 23012, or for code 96 with pem type
	 * 03 a fourth type. It returns false for codes other than 96, 16 and 66 or when no type
	 * matches. It returns true otherwise, including KY with a code other than 16, where nothing is
	 * added.
	 */
	private boolean addQrPayload(ReceiptPage page) {

		int tranType = 0;
		int tranCode = getTranCode();

		if (tranCode != 96 && tranCode != 16 && tranCode != 66) {

			return false;

		}

		String addInfo = getDataField(23012);
		String pemType = getDataField(23001);

		if (addInfo.compareTo("KY") == 0) {

			tranType = 1;

		} else if (addInfo.compareTo("AY") == 0) {

			tranType = 4;

		} else if (addInfo.compareTo("WC") == 0) {

			tranType = 5;

		} else if(pemType.compareTo("03") == 0 && tranCode == 96) {

			tranType = 2;

		} else {

			return false;

		}

		String totalAmount = getDataField(23003);
		String approvalDate = getDataField(23011);

		// Both branches take six characters: with external data, characters 2 to 7; otherwise
		// characters 0 to 5. A shorter value throws StringIndexOutOfBoundsException, which the
		// calling page builder catches and logs.
		if (externalData) {

			approvalDate = approvalDate.substring(2, 8);

		} else {

			approvalDate = approvalDate.substring(0, 6);

		}

		String approvalNumber = getDataField(23034);
		String installment = getDataField(23002);

		String qrPayload = "";

		switch (tranType) {

		case 1: // KAKAO

			String saleAmount = getDataField(23071);

			if (tranCode == 16) {

				// Integer.parseInt drops leading zeros, so a field of 0001500 prints as 1500. An
				// empty or non-numeric amount throws.
				qrPayload = String.format("{" +
						"\"totalamount\":\"%s\"," +
						"\"installment\":\"%s\"," +
						"\"approvalno\":\"%s\"," +
						"\"approvaldate\":\"%s\"", String.format("%s", Integer.parseInt(totalAmount)), installment, approvalNumber, approvalDate);

				qrPayload += ",\"tradetype\":\"kakao\"}";

			} else {

				return true;

			}

			break;

		case 2: // EMV QR

			qrPayload = String.format("{" +
					"\"totalamount\":\"%s\"," +
					"\"installment\":\"%s\"," +
					"\"approvalno\":\"%s\"," +
					"\"approvaldate\":\"%s\"", String.format("%s", Integer.parseInt(totalAmount)), installment, approvalNumber, approvalDate);

			qrPayload += ",\"tradetype\":\"emvqr\"}";

			break;

		case 4: // ALIPAY

			qrPayload = String.format("{" +
					"\"totalamount\":\"%s\"," +
					"\"installment\":\"%s\"," +
					"\"approvalno\":\"%s\"," +
					"\"approvaldate\":\"%s\"", String.format("%s", Integer.parseInt(totalAmount)), installment, approvalNumber, approvalDate);

			qrPayload += ",\"tradetype\":\"alipay\"}";

			break;

		case 5: // WECHAT

			qrPayload = String.format("{" +
					"\"totalamount\":\"%s\"," +
					"\"installment\":\"%s\"," +
					"\"approvalno\":\"%s\"," +
					"\"approvaldate\":\"%s\"", String.format("%s", Integer.parseInt(totalAmount)), installment, approvalNumber, approvalDate);

			qrPayload += ",\"tradetype\":\"wechat\"}";

			break;

		default:

			return true;

		}

		// The separator ends the previous row so the QR line starts on its own row.
		page.addSeparator();
		page.addTypedLine((byte)100, qrPayload, 1);

		return true;

	}

	/**
	 * Reads the native module when externalData is false. Otherwise it reads the caller map
	 * through fieldNames, or TranPrefs when no map was given. Unknown IDs and missing values
	 * become empty strings, so callers never receive null.
	 */
	private String getDataField(int fieldID) {

		String value = null;

		if (externalData == false) {

			value = CommNative.getTranParamOrEmpty(fieldID);

		}
		else {

			if (dataMap != null) {

				String key = fieldNames.get(fieldID);

				if (key != null)
					value = dataMap.get(key);

			}
			else {

				value = TranPrefs.getTranString((terminal == null)? activity : terminal, fieldID);

			}		

		}

		if (value == null)
			value = "";

		return value;

	}

	/**
	 * Renders each screen page into a ReceiptItem, appends it to bitmapPages, names each item's
	 * file, then posts MSG_COMPARE_HASH_DONE. It returns false without posting when no screen
	 * pages exist.
	 */
	private boolean generatePages() {

		if (screenPages == null)
			return false;

		for (ReceiptPage page : screenPages) {

			ReceiptItem receiptItem = null;

			// Each item is created with 37 and the page code, and takes the terminal's scale when
			// a terminal is set, or setScale's value otherwise.
			if (terminal != null)
				receiptItem = new ReceiptItem(terminal, 37, terminal.getScale(), page.getPageNo());
			else
				receiptItem = new ReceiptItem(activity, 37, scale, page.getPageNo());

			for (ReceiptLine receiptLine : page.getLines()) {

				if (receiptLine.getType() > 0) {

					drawLine(receiptLine, receiptItem);

				}
				else {

					String text;

					if (receiptLine.isImage()) {

						try {

							// Image lines load the file as a bitmap aligned 1 or 2, or 0 for any
							// other value. A missing or unreadable file is logged, and the line is
							// skipped.
							FileInputStream stream = new FileInputStream(receiptLine.getText());
							int align = 0;

							switch (receiptLine.getAlign()) {

							case 1:

								align = 1;
								break;

							case 2:

								align = 2;
								break;

							}

							receiptItem.addBitmap(BitmapFactory.decodeStream(stream), align);
							stream.close();

						} catch (Exception ex) {

							Logger.logError(ex);

						}                	

						continue;

					}

					// Text attributes form a bit set: bold adds 1 and separator adds 128, so a
					// line with both would be 129. Alignment values other than 1 and 2 become 0.
					int attrFlag = 0;
					text = receiptLine.getText();

					if (receiptLine.isBold())
						attrFlag |= 1;

					if (receiptLine.isSeparator())
						attrFlag |= 128;

					int align = 0;

					switch (receiptLine.getAlign()) {

					case 1:

						align = 1;
						break;

					case 2:

						align = 2;
						break;

					}

					receiptItem.addText(attrFlag, text, align);

				}

			}

			// finish is called only after all lines are added, so each item is complete before it
			// joins bitmapPages.
			receiptItem.finish();
			bitmapPages.add(receiptItem);

		}

		// The serial number (23055) and approval date (23011) are read again for each item, with
		// fallbacks of XXXX and today's yyMMdd. A non-empty date shorter than six characters
		// throws out of generatePages and startPrint, since there is no catch here.
		for (int pageIndex = 0; pageIndex < bitmapPages.size(); pageIndex++) {

			String indexNumber = getDataField(23055);
			String approvalDate = getDataField(23011);

			if (indexNumber.length() <= 0)
				indexNumber += "XXXX";

			if (approvalDate.length() <= 0)
				approvalDate = DateUtil.format("yyMMdd");
			else
				approvalDate = approvalDate.substring(0, 6);

			String filename = "Receipt_";
			// The Card or Cash part uses the native deal code directly rather than getTranCode, so
			// it follows CommNative even for external data. Only a length of 1 gives Card.
			int typeCode = PacketCodes.lengthForCode(CommNative.getDealCode());

			if (typeCode != 1) filename += "Cash_";
			else filename += "Card_";

			filename += approvalDate + "_";
			filename += indexNumber + "_";
			// Example: a card receipt with serial "0042" gives "Receipt_Card_" + yyMMdd + "_0042_"
			// + getType() + "_.png".
			filename += bitmapPages.get(pageIndex).getType()+ "_.png";

			bitmapPages.get(pageIndex).setFileName(filename);

		}

		// The dialog and printing are started by the handler rather than here, so startPrint can
		// finish its printer checks first.
		handler.sendEmptyMessage(MSG_COMPARE_HASH_DONE);

		return true;

	}

	/**
	 * Uses the same sources as getDataField. With a caller map the tranCode entry is parsed, and a
	 * missing or non-numeric value throws NumberFormatException, which the page builders catch and
	 * log.
	 */
	private int getTranCode() {

		int tranCode;

		if (externalData == false) {

			tranCode = CommNative.getDealCode();

		}
		else {

			if (dataMap != null) {

				tranCode = Integer.parseInt(dataMap.get("tranCode"));

			}
			else {

				tranCode = TranPrefs.getDealCode((terminal == null)? activity : terminal);

			}

		}

		return tranCode;

	}

	/**
	 * Calls generatePages when started; generatePages itself posts the handler message.
	 */
	private Thread pageThread = new Thread() {

		public void run() {

			generatePages();

		}

	};

	/**
	 * Prints printPages through PrinterHelper's text and image calls instead of raw bytes. A
	 * failed connect skips the pages, but the thread still disconnects and runs the waiting check.
	 */
	private Thread legacySendThread = new Thread() {

		public void run() {

			if (screenPages == null)
				return;

			try {

				if (PrinterHelper.connect()) {

					Iterator<ReceiptPage> pageIterator = printPages.iterator();

					while (pageIterator.hasNext()) {

						ReceiptPage page = pageIterator.next();
						ArrayList<ReceiptLine> lines = page.getLines();
						Iterator<ReceiptLine> lineIterator = lines.iterator();

						while (lineIterator.hasNext()) {

							ReceiptLine currentLine = lineIterator.next();

							// Typed code lines have no case here, so their text prints as plain
							// text; only image lines go through printImageSafe.
							if (currentLine.isImage() == false) {

								boolean bold = currentLine.isBold();
								int align = 0;

								switch (currentLine.getAlign()) {

								case 1:

									align = 1;
									break;

								case 2:

									align = 2;
									break;

								}

								String text = currentLine.getText();

								if (currentLine.isSeparator())
									text += PrinterHelper.getCrlfString();

								// Bold becomes 1 and alignment passes as 0, 1 or 2. As in
								// PrintThread, only separators add a line break.
								PrinterHelper.printText(text, align, 0, bold?1:0);

							}
							else {

								PrinterHelper.printImageSafe(currentLine.getText());

							}

						}

						Thread.sleep(3500);

					}

				}

				PrinterHelper.disconnect();

			} catch (Exception ex) {

				Logger.logError(ex);
				// The disconnect in the error path has its own try, so a second failure is logged
				// and MSG_PRINT_ERROR is still posted.
				try {
					PrinterHelper.disconnect();
				} catch (Exception disconnectEx) {
					Logger.logError(disconnectEx);
				}
				handler.sendEmptyMessage(MSG_PRINT_ERROR);

			}

			if (isWaitingForPrint())
				handler.sendEmptyMessage(MSG_PRINT_COMPLETE);            

		}

	};

	/**
	 * Synchronized on the same monitor as the block in onFinished, so the print threads read the
	 * latest value of the flag.
	 */
	private synchronized boolean isWaitingForPrint() {

		return waitingForPrint;

	}

	/**
	 * Must be called before startPrint when the object is built with a plain Activity; drawLine
	 * and generatePages size their output with it.
	 */
	public void setScale(float scale) {

		this.scale = scale;

	}

	/**
	 * Marks the data as external, turns off the signature image and starts printing from the map
	 * at once. The map must hold tranCode and UES_WANT_PRINT_MODE, because both values are used
	 * without a null check.
	 */
	public void setData(Map<String,String> data) {

		externalData = true;
		this.autoPrint = false;
		this.dataMap = data;

		startPrint();

	}

	/**
	 * Switches the data source and starts printing at once, keeping any map that was set earlier.
	 */
	public void setExternalData(boolean external) {

		externalData = external;
		startPrint();

	}

	/**
	 * Shows a progress dialog directly, so it must run on the UI thread. Each run starts from new
	 * page lists, so pages from an earlier run never mix in.
	 */
	public void startPrint() {

		this.bitmapPages = new ArrayList<ReceiptItem>();
		this.screenPages = new ArrayList<ReceiptPage>();
		this.printPages = new ArrayList<ReceiptPage>();
		this.errorCode = 0; 

		buildPages();

		if (terminal != null) {

			terminal.showProgressDefault("가상 전표를 생성 중 입니다. 잠시 기다려 주세요...", true);

		}
		else {

			showDialog(0, "인쇄 중..", "가상 전표를 생성 중 입니다. 잠시 기다려 주세요...", true);

		}

		// generatePages renders the screen pages and posts MSG_COMPARE_HASH_DONE. The checks below
		// then decide whether printPages gets filled.
		generatePages();

		Logger.log("======= 종이 영수증 데이터 출력 시간1 ===============");

		// With the payment link, the dongle type must be "2" and the paper mode non-zero. Without
		// it, the printer-use setting must be on and either the MSR type is 15 or PrinterHelper is
		// already connected. In any other case the method returns with printPages empty.
		if (true == PaymentLinkParams.isEnabled() ) {

			if (PaymentLinkParams.getDongleType().equals("2")) {

				if ( 0 == PaymentLinkParams.getPaperReceiptMode() ) 
					return;

			}
			else
				return;

		}
		else {

			Activity activity = (terminal != null)? terminal : this.activity;
			int type = (TerminalSettings.isUsingMSR(activity))? TerminalSettings.getUsingMSRType(activity) : 0;

			if (TerminalSettings.isPrinterUse(activity) ) {

				if (type != 15 && PrinterHelper.isConnected() == false)
					return;

			}
			else
				return;

		}

		buildPagesAlt();

	}

	// Merchant copy, except for KakaoPay (KY) payments
	public boolean needsCardSlip(int type) {

		// cardCode is set from field 23012 earlier in the same page's build, and 1 comes from KY.
		// Any page code other than 5001 returns false.
		return type == 5001 && cardCode != 1;

	}

	/**
	 * Builds the on-screen pages into screenPages, one per copy code in range, from transaction
	 * fields and store settings. Any exception, such as an empty amount field, is logged and ends
	 * the build, keeping only the pages already added.
	 */
	public void buildPages() {

		ReceiptPage page = null;
		Activity activity = (terminal != null)? terminal : this.activity;
		// isPG replaces the signature, no-signature and QR endings with the PG notice block.
		boolean isPG = (config.serverType.compareTo("PG") == 0);

		try {

			/*************** 가맹점 신상 정보 영수증 STARTS HERE *****************/

			if (getTranCode() == 240) {

				// Code 240 builds only one store information page, coded 5002, and returns.
				page = new ReceiptPage(5002);
				page.addBoldLine(true, "가맹점 정보", 1);
				page.addSeparator();
				page.addLine("-------------------------------------");
				page.addSeparator();

				page.addLine("가맹점 상호: " + config.shopName);
				page.addSeparator();

				page.addLine("가맹점 주소: " + config.shopAddress);
				page.addSeparator();

				page.addLine("가맹점 대표자명: " + config.shopOwnerName);
				page.addSeparator();

				page.addLine("가맹점 전화번호: " + config.shopTelNo);
				page.addSeparator();

				page.addLine("사업자 등록번호: " + config.businessNo);
				page.addSeparator();
				page.addSeparator();

				page.addLine("단말기 번호: " + config.catid);
				page.addSeparator();

				page.addLine("프로그램 버전: " + activity.getString(R.string.APP_PGM_VER));
				page.addSeparator();

				page.addLine("-------------------------------------");
				page.addSeparator();

				screenPages.add(page);
				return;

			}

			/*************** 가맹점 신상 정보 영수증 ENDS HERE *****************/

			/*************** 가상 전표 영수증 STARTS HERE *****************/

			int pageCodes = 0;
			// The copy range is as follows. With no caller map, both copies are built, 5001 then
			// 5002. With a map, UES_WANT_PRINT_MODE "1" gives only 5001, and any other value gives
			// only 5002.
			int pageCodex = 0;
			String convertedCard = null;

			if (dataMap != null)
			{
				if ( true == dataMap.get("UES_WANT_PRINT_MODE").equals("1"))
				{
					pageCodes = 5001;
					pageCodex = 5001;
				}
				else
				{
					pageCodes = 5002;
					pageCodex = 5002;					
				}
			}
			else
			{
				pageCodes = 5001;
				pageCodex = 5002;		
			}

			// Declared outside the loop, so the codes and names found while building the first
			// copy are still set when the second copy is built.
			String merchantCode = null;
			String buycom_code = null;
			String buycom = null;

			for (int currentPage = pageCodes; currentPage <= pageCodex; currentPage++) {

				page = new ReceiptPage(currentPage);

				// These codes get a merchant or customer copy label and a right-aligned name line.
				switch (getTranCode()) {

				case 1:
				case 2:
				case 16:
				case 17:
				case 66:
				case 67:
				case 96:
				case 100:

					String line = "";

					if (currentPage == 5002) {

						line = "[고객용]";

					}
					else if (currentPage == 5001) {

						line = "[가맹점용]";

					}

					page.addLine(line);
					page.addAlignedLine("(주)스마트로", 2);
					page.addSeparator();
					break;

				default:

					break;

				}

				String receiptTitle = "";

				// Titles by code: 1 and 2 get the cash slip title, 241 the terminal information
				// title, 144 and 148 the opening-completed title, and every other code a title
				// built from the card fields.
				switch (getTranCode()) {

				case 1:
				case 2:

					receiptTitle = "현금 매출 전표";
					break;

				case 241:

					page.addAlignedLine("(주)스마트로", 2);
					page.addSeparator();

					receiptTitle = "DRANODEX TERMINAL 정보";
					break;

				case 144:
				case 148:

					page.addAlignedLine("(주)스마트로", 2);
					page.addSeparator();

					receiptTitle = "개시 거래 완료";
					break;

				default:

					String issuer;
					String drcardname = "";
					String dealername = "";

					// Without a caller map, fields 23038 and 23039 carry a four-character code
					// followed by a name; the first four characters become the code and the rest
					// the name. With a map, the codes come from 23066 and 23067, and 23039 is used
					// whole as the name.
					if (dataMap == null) {

						String src_issuer = getDataField(23038);

						if (src_issuer != null) {

							if (src_issuer.length() > 3) {

								merchantCode = src_issuer.substring(0,4);

							}

						}

						if (src_issuer != null) {

							if (src_issuer.length() > 4) {

								dealername = src_issuer.substring(4);

							}

						}		

						String src_buycom = getDataField(23039);

						if (src_buycom != null) {

							if (src_buycom.length() > 3) {

								buycom_code = src_buycom.substring(0,4);

							}

						}

						if (src_buycom != null) {

							if (src_buycom.length() > 4) {

								buycom = src_buycom.substring(4);

							}

						}

					}
					else {

						merchantCode = getDataField(23066);
						String src_issuer = getDataField(23038);
						buycom_code = getDataField(23067);
						buycom = getDataField(23039);

					}

					drcardname = getDataField(23040);

					// On the customer copy, issuer code 0170 with acquirer code 0002 uses field
					// 23040 alone as the title. Otherwise the acquirer name and card name merge:
					// acquirer AB with card name ABCD gives ABCD, while with card name XY it gives
					// ABXY. An empty acquirer name always yields just the card name, since every
					// string contains the empty string.
					if (5002 == currentPage
							&& merchantCode != null && merchantCode.equals("0170")
							&& buycom_code != null && buycom_code.equals("0002")) {

						receiptTitle = getDataField(23040);

					}
					else {

						issuer = (buycom != null)? buycom : "";

						if (drcardname != null) {

							if (drcardname.contains(issuer) == true) {

								issuer = drcardname;

							}
							else {

								issuer += drcardname;

							}

						}

						receiptTitle = issuer;

					}

					// Pem type 02 appends the keyed-in suffix to the title.
					String cardStr = getDataField(23001);

					if (cardStr != null && cardStr.equals("02"))
						receiptTitle += " (키인전표)";

					break;

				}

				page.addBoldLine(true, receiptTitle, 1);
				page.addSeparator();
				page.addLine("-------------------------------------");
				page.addSeparator();

				// The store block comes from config when the payment link is off, and from
				// PaymentLinkParams otherwise, where empty values are left out.
				if (PaymentLinkParams.isEnabled() == false) {

					String merchantName = config.shopName;
					String merchantNo = config.businessNo;
					String ownerName = config.shopOwnerName;
					String merchantTelNo = config.shopTelNo;
					String merchantAddress = config.shopAddress;

					page.addLine(ByteUtils.decodeKscString(merchantName, 25));
					page.addAlignedLine(merchantNo, 2);
					page.addSeparator();

					page.addLine(ByteUtils.decodeKscString(ownerName, 20));
					page.addAlignedLine(merchantTelNo, 2);
					page.addSeparator();

					page.addLine(merchantAddress);

				}
				else {

					String shopName = PaymentLinkParams.getParamOrEmpty("shopName");

					if (shopName != null && shopName.length() != 0)
						page.addLine(ByteUtils.decodeKscString(shopName, 25));

					page.addAlignedLine(PaymentLinkParams.getBusinessNo(), 2);
					page.addSeparator();

					String shopOwnerName = PaymentLinkParams.getParamOrEmpty("shopOwnerName");

					if (shopOwnerName != null && shopOwnerName.length() != 0)
						page.addLine(ByteUtils.decodeKscString(shopOwnerName, 20));					

					String shopPhoneNo = PaymentLinkParams.getParamOrEmpty("shopTelNo");

					if (shopPhoneNo != null && shopPhoneNo.length() != 0)
						page.addAlignedLine(shopPhoneNo, 2);

					page.addSeparator();

					String shopAddress = PaymentLinkParams.getParamOrEmpty("shopAddress");

					if (shopAddress != null && shopAddress.length() != 0)
						page.addLine(shopAddress);

				}

				page.addSeparator();
				page.addLine("-------------------------------------");
				page.addSeparator();

				// Code 241 makes a terminal information page instead of a slip: device, app and
				// dongle details, then both stored server addresses. It returns after a single
				// page, renumbered 5002.
				if (getTranCode() == 241) {

					page.addLine("운영체제 버전: " + android.os.Build.VERSION.RELEASE);
					page.addSeparator();

					page.addLine("휴대폰 모델명: " + android.os.Build.MODEL);
					page.addSeparator();

					page.addLine("프로그램 버전: " + activity.getString(R.string.APP_PGM_VER));
					page.addSeparator();

					page.addLine("FRAMEWORK버전: " + "150603_1.0A");
					page.addSeparator();

					page.addLine("단 말 기 번호: " + config.catid);
					page.addSeparator();

					page.addLine("단말식별 번호: " + activity.getString(R.string.SEC_AUTH_MODEL_NAME) + activity.getString(R.string.SEC_AUTH_MODEL_VER));
					page.addSeparator();

					page.addLine("-------------------------------------");
					page.addSeparator();

					int printerType = PrinterModelHelper.getPrinterType(activity);

					// libVersion keeps the no-info text for printer types other than 13 to 18.
					// Type 13 reads it from DongleHandler, and types 14 to 18 drop the line.
					if (printerType != 0) {

						String libVersion = "정보 없음. (거래 필요)";

						switch (printerType) {

						case 13:

							libVersion = DongleHandler.getDeviceVersion();
							break;

						case 14:
						case 15:
						case 16:
						case 17:
						case 18:

							libVersion = null;
							break;

						}

						String deviceVersion = DongleAuthPrefs.getAuthValue(activity, "dongleModelName");
						String deviceSerial = DongleAuthPrefs.getAuthValue(activity, "dongleSerial");
						String dongleName = DongleAuthPrefs.getAuthValue(activity, "dongleVersion");
						String firmwareVersion = DongleAuthPrefs.getAuthValue(activity, "dongleFirmwareVersion");

						page.addBoldLine(true, "동글 정보", 1);
						page.addSeparator();
						page.addLine("-------------------------------------");
						page.addSeparator();

						if (libVersion != null) {

							page.addLine("LIBRARY  버전: " + libVersion);
							page.addSeparator();

						}

						if (deviceVersion != null) {

							page.addLine("DONGLE 모델명: " + deviceVersion);
							page.addSeparator();

						}

						if (dongleName != null) {

							page.addLine("동글식별 번호: " + dongleName);
							page.addSeparator();

						}

						boolean sendFirmware = (deviceVersion != null);
						sendFirmware = sendFirmware & (firmwareVersion.length() > 0);

						if (sendFirmware) {								

							page.addLine("FIRMWARE 버전: " + firmwareVersion);
							page.addSeparator();

						}

						if (deviceSerial != null) {

							page.addLine("동글제품 번호: " + deviceSerial);
							page.addSeparator();

						}

						if (DongleAuthPrefs.isVerified(activity)) {

							page.addLine("무 결 성 점검: [성공]");

						}
						else
							page.addLine("무 결 성 점검: [실패]");

						page.addSeparator();
						page.addLine("-------------------------------------");
						page.addSeparator();

					}

					// The addresses go through Logger.decode before printing; the ports print as
					// read.
					String serverAddress = ConnInfoPrefs.getConnInfo(activity, "ConnNormalIP1");
					String serverPort = ConnInfoPrefs.getConnInfo(activity, "ConnNormalPort1");
					serverAddress = Logger.decode(serverAddress);
					page.addLine("서버접속정보1:" + serverAddress + "(" + serverPort + ")");
					page.addSeparator();

					serverAddress = ConnInfoPrefs.getConnInfo(activity, "ConnNormalIP2");
					serverPort = ConnInfoPrefs.getConnInfo(activity, "ConnNormalPort2");
					serverAddress = Logger.decode(serverAddress);
					page.addLine("서버접속정보2:" + serverAddress + "(" + serverPort + ")");
					page.addSeparator();

					page.setPageNo(5002);
					screenPages.add(page);
					return;

				}   	            	

				if (PaymentLinkParams.isEnabled() == false) {

					String terminalID = "단말기ID:" + config.catid;
					page.addLine(terminalID);

				}
				else {

					String catid = "단말기ID:" + PaymentLinkParams.getCatId();
					page.addLine(catid);

				}    		

				// The serial number is left off only for code 1 when field 23020 equals F.
				if (getTranCode() != 1 || getDataField(23020).equals("F") == false) {

					String indexNum = getDataField(23055);
					page.addAlignedLine("/일련번호:" + indexNum, 2);

				}

				page.addSeparator();

				if (TerminalSettings.isReceiptDateTimePrint(activity)) {

					String revisedPayDate = getDataField(23011);
					revisedPayDate = DateUtil.formatDisplayDate(revisedPayDate);
					page.addLine("거래일시:" + revisedPayDate);
					page.addSeparator();

				}

				switch (getTranCode()) {

				case 1:
				case 2:

					// For codes 1 and 2, field 23020 equal to F prints a plain cash sale line.
					// Anything else prints the card number, approval number and card name; pem
					// type 0 or 1 reformats the card number, and parsing field 23001 throws when
					// it is empty.
					if (getDataField(23020).equals("F")) {

						page.addLine("현금매출");
						page.addSeparator();

					}
					else {

						String cardNumber = "카드번호:";
						page.addLine(cardNumber);
						int types = Integer.parseInt(getDataField(23001));

						if (types == 0 || types == 1) {

							cardNumber = Logger.formatSlipNo(Logger.stripFormat(getDataField(23049)));     

						}
						else {

							cardNumber = getDataField(23049);

						}

						page.addLine(cardNumber);
						page.addSeparator();

						String approvalNum = "승인번호:";				   
						approvalNum += getDataField(23034);		               
						page.addLine(approvalNum);		               
						page.addSeparator();

						page.addLine(getDataField(23040));
						page.addSeparator();

					}

					break;

				case 16:
				case 17:
				case 66:
				case 67:
				case 96:
				case 100:
				{           

					// Maps KY to 1, AY to 4, WC to 5 and anything else to 0. needsCardSlip and the
					// card number and installment rules below read this value.
					String addInfo = getDataField(23012);

					if (addInfo.compareTo("KY") == 0) {

						cardCode = 1;

					} else if (addInfo.compareTo("AY") == 0) {

						cardCode = 4;

					} else if (addInfo.compareTo("WC") == 0) {

						cardCode = 5;

					} else {

						cardCode = 0;

					}

					convertedCard = getDataField(23054);

					if (convertedCard != null) {

						if (convertedCard.length() > 0) {

							String cardNumber = "카드번호:";
							page.addLine(cardNumber);

							// Only cardCode 0 reaches the reformatting, since the assignments
							// above produce no other value outside 1, 4 and 5.
							if (cardCode != 1 && cardCode != 3 && cardCode != 4 && cardCode != 5) {           

								convertedCard = Logger.formatSlipNo(Logger.stripFormat(convertedCard));     

							}

							page.addLine(convertedCard);
							page.addSeparator();

						}

					}

					// An empty value or 0 gives the lump-sum text, while 3 gives /03개월,
					// right-aligned. cardCode 1, 4 and 5 skip the line, and a non-numeric value
					// throws.
					if (cardCode != 1 && cardCode != 4 && cardCode != 5) {

						String installment = getDataField(23002);

						if (installment.length() <= 0) {

							installment = "/일시불";

						}
						else {

							int installmentNum = Integer.valueOf(installment);

							if (installmentNum != 0)
								installment = String.format("/%02d개월", installmentNum);
							else
								installment = "/일시불";

						}

						page.addAlignedLine(installment, 2);
						page.addSeparator();

					}              
					String approvalNum = "승인번호:";
					approvalNum += getDataField(23034);          
					page.addLine(approvalNum);

					convertedCard = getDataField(23035);

					// A merchant number longer than 12 characters goes on its own left-aligned row
					// after a separator. A shorter one is right-aligned on the approval number's
					// row.
					if (convertedCard.length() > 0) {

						if (convertedCard.length() > 12) {

							page.addSeparator();								

							String cert = "가맹번호:";
							cert += convertedCard;              
							page.addAlignedLine(cert, 0);

						}
						else {

							String cert = "가맹번호:";
							cert += convertedCard;
							page.addAlignedLine(cert, 2);

						}

					}  

					page.addSeparator();
					String drName = "";
					String drcardname = "";
					String drcardname1 = "";
					String src = getDataField(23038);
					drcardname = getDataField(23040);

					// drcardname is never null, because getDataField returns empty strings, so the
					// slash form is always used. Without a map, the name after the first four
					// characters of 23038 is used, and the line is skipped when 23038 has four or
					// fewer characters. With a map, the whole field is used.
					if (dataMap == null) {

						if (src != null) {

							if (src.length() > 4) {

								drName = src.substring(4);

								if (drcardname != null) {

									drcardname1 = String.format("카드종류:%s/%s", drName, drcardname);

								}
								else {

									drcardname1 = String.format("카드종류:%s", drName);

								}

								page.addLine(drcardname1);
								page.addSeparator();

							}

						}

					}
					else if (src != null) {

						drName = src;

						if (drcardname != null) {

							drcardname1 = String.format("카드종류:%s/%s", drName, drcardname);

						}
						else {

							drcardname1 = String.format("카드종류:%s", drName);

						}

						page.addLine(drcardname1);
						page.addSeparator();

					}

					String slipNum = String.format("전표번호:%s", Logger.formatSlipNo(getDataField(23026)));
					page.addLine(slipNum);

					// A non-empty signature path adds the e-signature marker, right-aligned on the
					// slip number's row.
					String signData = getDataField(21002);

					if (signData != null) {

						if (signData.length() != 0) {

							String line3 = "전자서명전표";
							page.addAlignedLine(line3, 2);

						}

					}

					page.addSeparator();
					break;

				}

				default:

					break;

				}

				// Codes 144 and 148 print no amounts, only three separators.
				if (getTranCode() != 148 && getTranCode() != 144) {

					String originalAmount = Logger.emptyString();
					// All four amount fields must be numeric. An empty field throws here and ends
					// the build before this page is added.
					long amount = Long.parseLong(getDataField(23004));
					long surtax = Long.parseLong(getDataField(23005));
					long service = Long.parseLong(getDataField(23006));
					long total = Long.parseLong(getDataField(23003));

					// For codes that PacketCodes does not mark as special, every amount gets the
					// "- " prefix.
					if (PacketCodes.isSpecialCode( getTranCode() ) == false) {

						originalAmount = "- ";           			 

					}

					page.addLine("-------------------------------------");
					page.addSeparator();    		     	
					page.addLine("부가세물품가액:");		       
					String formattedAmount = originalAmount + Logger.formatAmount(amount);
					page.addAlignedLine(formattedAmount + " 원", 2);
					page.addSeparator();

					page.addLine("부 가 가 치 세:");
					formattedAmount = originalAmount + Logger.formatAmount(surtax);
					page.addAlignedLine(formattedAmount + " 원", 2);

					// Without the payment link, the third amount prints when the service setting
					// is on, under the tax-free label for servicePrtName 101 and the service
					// charge label otherwise. With the link, it prints only when above 0, and
					// always under the tax-free label.
					if (PaymentLinkParams.isEnabled() == false) {

						if (TerminalSettings.isService(activity) ) {

							page.addSeparator();
							int servicePrtName = TerminalSettings.getServicePrtName(activity);
							String serviceName = "";

							if (servicePrtName == 101) {

								page.addLine("비    과    세:");

							} else {

								page.addLine("봉    사    료:");

							}

							serviceName = originalAmount + Logger.formatAmount(service);
							page.addAlignedLine( serviceName + " 원", 2);

						}

					}
					else {

						if (service > 0) {

							page.addSeparator();
							page.addLine("비    과    세:");
							String serviceName = originalAmount + Logger.formatAmount(service);
							page.addAlignedLine( serviceName + " 원", 2);

						}

					}

					page.addSeparator();
					page.addLine("합  계  금  액:");		                
					formattedAmount = originalAmount + Logger.formatAmount(total);
					page.addAlignedLine(formattedAmount + " 원", 2);
					page.addSeparator();
					page.addLine("-------------------------------------");

				}
				else {

					page.addSeparator();
					page.addSeparator();
					page.addSeparator();

				}

				page.addSeparator();

				String cardType = "";

				// Card slips print the notice text of field 23043, split on the 0x1E character
				// with one line per part. A cash sale (code 1 or 2 with F) prints a fixed cash
				// deduction notice instead.
				if ((getTranCode() != 1 && getTranCode() != 2) || getDataField(23020).equals("F") == false) {

					cardType = getDataField(23043);

					if (cardType.length() > 0) {

						String str1 = String.valueOf((char)(0x1E));
						String[] arrayStr = cardType.split(str1);

						for (String noticeLine : arrayStr) {

							page.addLine(noticeLine);
							page.addSeparator();

						}

					}

				}
				else {

					page.addLine("본 전표는 현금소득공제(지출증빙)");
					page.addSeparator();
					page.addLine("적용이 안되는 자료임.");
					page.addSeparator();

				}

				// For codes 96, 100, 16 and 17 only, PG stores print the second part of pgMainInfo
				// on the left and the first part on the right, followed by a fixed notice.
				if (isPG) {

					String pgInfo = config.pgMainInfo;

					if (pgInfo != null && pgInfo.length() > 0) {

						String[] pgLines = pgInfo.split(String.valueOf((char)(0x1E)));
						int tranCode = getTranCode();

						if (tranCode == 96 || tranCode == 100 || tranCode == 16 || tranCode == 17) {

							if (pgLines.length > 1 && pgLines[1] != null && pgLines[0] != null) {

								page.addLine("-------------------------------------");
								page.addSeparator();
								page.addAlignedLine(pgLines[1], 0);
								page.addAlignedLine(pgLines[0], 2);
								page.addSeparator();

							}

							page.addLine("-------------------------------------");
							page.addSeparator();
							page.addLine("스마트로는 결제대행 회사이며, 본 신용거래의 매출 확인은 사용가맹점을 통해 확인하시기 바랍니다");
							page.addSeparator();

						}

					}

				}
				else {

					// On the merchant copy, when the payment is not KY: with a signature path, the
					// image is added only when autoPrint is on. Without one, the no-signature
					// notice prints when its option is on and the total is at most the limit; a
					// limit of 50000 prints 5 in units of 10000.
					if (needsCardSlip(currentPage)) {

						int tranCode = getTranCode();

						if (tranCode == 96 || tranCode == 100 || tranCode == 16 || tranCode == 17) {

							String signData = getDataField(21002);				    

							if (signData != null && signData.length() != 0) {

								if (autoPrint) {

									page.addImage(signData, 1);

								}

							}
							else {

								long total = Long.parseLong(getDataField(23003));
								long maxAmount = TerminalSettings.getNoCVMAmount(activity);
								boolean noSignOption;

								// The option and the limit come from PaymentLinkParams when the
								// link is on, and from TerminalSettings otherwise.
								if (true == PaymentLinkParams.isEnabled()) {

									noSignOption = PaymentLinkParams.isNoCvmUsing();
									maxAmount = PaymentLinkParams.getElapsed(activity);

								}
								else {

									noSignOption = TerminalSettings.isNoCVMOption(activity);
									maxAmount = TerminalSettings.getNoCVMAmount(activity);

								}

								if (true == noSignOption && total <= maxAmount) {

									page.addSeparator();                                                                			 				
									String noSignMessage = "* " + (int)(maxAmount / 10000L) + "만원 이하 무서명 거래입니다 *";
									page.addAlignedLine(noSignMessage, 1);

								}

							}

						}

					}

					addQrPayload(page);

				}

				// The page is added before the reprint mark is appended, but the list keeps the
				// same object, so the mark still shows.
				screenPages.add(page);

				// Codes 144 and 148 stop after a single page, renumbered 5000.
				if (getTranCode() == 148 || getTranCode() == 144) {

					page.setPageNo(5000);
					return;

				}
				else {

					if (externalData) {

						page.addSeparator();
						page.addAlignedLine("** 재인쇄 전표 **", 1);

					}

				}

			}

		} catch (Exception e) {

			Logger.logError(e);

		}           

	}

	/**
	 * Builds printPages from the same data and decisions as buildPages, but arranged for the
	 * printer: labels and values on separate rows, a shorter rule line, padded amounts and
	 * separator rows at the end of each page.
	 */
	public void buildPagesAlt() {

		ReceiptPage page = null;
		Activity activity = (terminal != null)? terminal : this.activity;
		boolean isPG = (config.serverType.compareTo("PG") == 0);

		try {

			/*************** 가맹점 신상 정보 영수증 STARTS HERE *****************/

			if (getTranCode() == 240) {

				page = new ReceiptPage(5002);
				page.addBoldLine(true, "가맹점 정보", 1);
				page.addSeparator();
				page.addLine("--------------------------------");
				page.addSeparator();

				page.addLine("가맹점 상호: " + config.shopName);
				page.addSeparator();

				page.addLine("가맹점 주소: " + config.shopAddress);
				page.addSeparator();

				page.addLine("가맹점 대표자명: " + config.shopOwnerName);
				page.addSeparator();

				page.addLine("가맹점 전화번호: " + config.shopTelNo);
				page.addSeparator();

				page.addLine("사업자 등록번호: " + config.businessNo);
				page.addSeparator();

				page.addLine("단말기 번호: " + config.catid);
				page.addSeparator();

				page.addLine("프로그램 버전: " + activity.getString(R.string.APP_PGM_VER));
				page.addSeparator();

				page.addLine("--------------------------------");

				page.addSeparator();
				page.addSeparator();
				page.addSeparator();
				page.addSeparator();

				printPages.add(page);
				return;

			}

			// Prints both copies, 5001 then 5002, unless the payment link is on with paper mode 1,
			// which prints only the customer copy. UES_WANT_PRINT_MODE plays no part here.
			int code = 5001;

			if (true == PaymentLinkParams.isEnabled() && 1 == PaymentLinkParams.getPaperReceiptMode()) {
				code = 5002;
			}

			/*************** 가상 전표 영수증 STARTS HERE *****************/

			String convertedCard = null;
			String name = null;
			String merchantCode = null;
			String buycom_code = null;
			String buycom = null;

			for (int pageNo = code; pageNo <= 5002; pageNo++) {

				page = new ReceiptPage(pageNo);

				switch (getTranCode()) {

				case 1:
				case 2:
				case 16:
				case 17:
				case 66:
				case 67:
				case 96:
				case 100:

					// Each label is followed by the name padded by Logger.padText(26, ...). In
					// KSC5601 both labels are ten bytes long: "[고객용]  " has three two-byte
					// syllables plus two spaces and the brackets, and "[가맹점용]" has four syllables
					// plus the brackets.
					if (pageNo == 5002) {

						String line = "[고객용]  ";
						line += Logger.padText(26, "(주)스마트로");
						page.addLine(line);

					}
					else if (pageNo == 5001) {

						String line = "[가맹점용]";
						line += Logger.padText(26, "(주)스마트로");
						page.addLine(line);

					}

					page.addSeparator();
					break;

				default:

					break;

				}

				String receiptTitle = "";

				switch (getTranCode()) {

				case 1:
				case 2:

					receiptTitle = "현금 매출 전표";
					break;

				case 241:

					page.addAlignedLine("(주)스마트로", 2);
					page.addSeparator();

					receiptTitle = "DRANODEX TERMINAL 정보";
					break;

				case 144:
				case 148:

					page.addAlignedLine("(주)스마트로", 2);
					page.addSeparator();

					receiptTitle = "개시 거래 완료";
					break;

				default:

					String issuer;
					String drcardname = "";
					String dealername = "";

					if (dataMap == null) {

						String src_issuer = getDataField(23038);

						if (src_issuer != null) {

							if (src_issuer.length() > 3) {

								merchantCode = src_issuer.substring(0,4);

							}

						}

						if (src_issuer != null) {

							if (src_issuer.length() > 4) {

								dealername = src_issuer.substring(4);

							}

						}		

						String src_buycom = getDataField(23039);

						if (src_buycom != null) {

							if (src_buycom.length() > 3) {

								buycom_code = src_buycom.substring(0,4);

							}

						}

						if (src_buycom != null) {

							if (src_buycom.length() > 4) {

								buycom = src_buycom.substring(4);

							}

						}

					}
					else {

						merchantCode = getDataField(23066);
						String src_issuer = getDataField(23038);
						buycom_code = getDataField(23067);
						buycom = getDataField(23039);

					}

					drcardname = getDataField(23040);

					if (5002 == pageNo
							&& merchantCode != null && merchantCode.equals("0170")
							&& buycom_code != null && buycom_code.equals("0002")) {

						receiptTitle = getDataField(23040);

					}
					else {

						issuer = (buycom != null)? buycom : "";

						if (drcardname != null) {

							if (drcardname.contains(issuer) == true) {

								issuer = drcardname;

							}
							else {

								issuer += drcardname;

							}

						}

						receiptTitle = issuer;

					}

					String cardStr = getDataField(23001);

					if (cardStr != null && cardStr.equals("02"))
						receiptTitle += " (키인전표)";	

					break;

				}

				page.addBoldLine(true, receiptTitle, 1);
				page.addSeparator();
				page.addLine("--------------------------------");
				page.addSeparator();

				if (PaymentLinkParams.isEnabled() == false) {

					String merchantName = config.shopName;
					String merchantNo = config.businessNo;
					String ownerName = config.shopOwnerName;
					String merchantTelNo = config.shopTelNo;
					String merchantAddress = config.shopAddress;

					// Each store value prints on the row after its label. A null business number,
					// phone number or address is skipped, leaving only the label.
					page.addLine("사업자번호:");
					if( merchantNo != null ) page.addLine(merchantNo);
					page.addSeparator();
					page.addLine("가맹점명:");
					page.addLine(ByteUtils.decodeKscString(merchantName, 25));
					page.addSeparator();

					page.addLine("대표자명:");
					page.addLine(ByteUtils.decodeKscString(ownerName, 20));
					page.addSeparator();

					page.addLine("전화번호:");
					if( merchantTelNo != null ) page.addLine(merchantTelNo);
					page.addSeparator();

					page.addLine("주소:");
					if( merchantAddress != null ) page.addLine(merchantAddress);
					page.addSeparator();

					page.addLine("--------------------------------");
					page.addSeparator();

					String terminalID = "단말기ID:" + config.catid;
					page.addLine(terminalID);

				}
				else {

					// PG stores label the business number as the number of the merchant where the
					// card was used.
					if( !isPG ) {
						page.addLine("사업자번호:");
					}
					else {
						page.addLine("사용가맹점 사업자번호:");
					}					
					page.addLine(PaymentLinkParams.getBusinessNo());
					page.addSeparator();
					page.addLine("가맹점명:");

					String shopName = PaymentLinkParams.getParamOrEmpty("shopName");

					if (shopName != null && shopName.length() != 0)
						page.addLine(ByteUtils.decodeKscString(shopName, 25));	

					page.addSeparator();
					page.addLine("대표자명:");

					String shopOwnerName = PaymentLinkParams.getParamOrEmpty("shopOwnerName");

					if (shopOwnerName != null && shopOwnerName.length() != 0)
						page.addLine(ByteUtils.decodeKscString(shopOwnerName, 20));	

					page.addSeparator();
					page.addLine("전화번호:");

					String shopPhoneNo = PaymentLinkParams.getParamOrEmpty("shopTelNo");

					if (shopPhoneNo != null && shopPhoneNo.length() != 0)
						page.addLine(shopPhoneNo);									

					page.addSeparator();
					page.addLine("주소:");

					String shopAddress = PaymentLinkParams.getParamOrEmpty("shopAddress");

					if (shopAddress != null && shopAddress.length() != 0)
						page.addLine(shopAddress);

					page.addSeparator();
					page.addLine("--------------------------------");
					page.addSeparator();

					String catid = "단말기ID:" + PaymentLinkParams.getCatId();
					page.addLine(catid);

				}   		

				page.addSeparator();

				// Code 241 gives the same information page as on screen, with shorter server
				// labels and four extra separators. It returns after a single page coded 5002.
				if (getTranCode() == 241) {

					page.addLine("운영체제 버전: " + android.os.Build.VERSION.RELEASE);
					page.addSeparator();

					page.addLine("휴대폰 모델명: " + android.os.Build.MODEL);
					page.addSeparator();

					page.addLine("프로그램 버전: " + activity.getString(R.string.APP_PGM_VER));
					page.addSeparator();

					page.addLine("FRAMEWORK버전: " + "150603_1.0A");
					page.addSeparator();

					page.addLine("단 말 기 번호: " + config.catid);
					page.addSeparator();

					page.addLine("단말식별 번호: " + activity.getString(R.string.SEC_AUTH_MODEL_NAME) + activity.getString(R.string.SEC_AUTH_MODEL_VER));
					page.addSeparator();

					page.addLine("--------------------------------");
					page.addSeparator();

					int printerType = PrinterModelHelper.getPrinterType(activity);

					if (printerType != 0) {

						String libVersion = "정보 없음. (거래 필요)";

						switch (printerType) {

						case 13:

							libVersion = DongleHandler.getDeviceVersion();
							break;

						case 14:
						case 15:
						case 16:
						case 17:
						case 18:

							libVersion = null;
							break;

						}

						String deviceVersion = DongleAuthPrefs.getAuthValue(activity, "dongleModelName");
						String deviceSerial = DongleAuthPrefs.getAuthValue(activity, "dongleSerial");
						String dongleName = DongleAuthPrefs.getAuthValue(activity, "dongleVersion");
						String firmwareVersion = DongleAuthPrefs.getAuthValue(activity, "dongleFirmwareVersion");

						page.addBoldLine(true, "동글 정보", 1);
						page.addSeparator();
						page.addLine("--------------------------------");
						page.addSeparator();

						if (libVersion != null) {

							page.addLine("LIBRARY  버전: " + libVersion);
							page.addSeparator();

						}

						if (deviceVersion != null) {

							page.addLine("DONGLE 모델명: " + deviceVersion);
							page.addSeparator();

						}

						if (dongleName != null) {

							page.addLine("동글식별 번호: " + dongleName);
							page.addSeparator();

						}

						boolean sendFirmware = (deviceVersion != null);
						sendFirmware = sendFirmware & (firmwareVersion.length() > 0);

						if (sendFirmware) {								

							page.addLine("FIRMWARE 버전: " + firmwareVersion);
							page.addSeparator();

						}

						if (deviceSerial != null) {

							page.addLine("동글제품 번호: " + deviceSerial);
							page.addSeparator();

						}

						if (DongleAuthPrefs.isVerified(activity)) {

							page.addLine("무 결 성 점검: [성공]");

						}
						else
							page.addLine("무 결 성 점검: [실패]");

						page.addSeparator();
						page.addLine("--------------------------------");
						page.addSeparator();

					}

					String serverAddress = ConnInfoPrefs.getConnInfo(activity, "ConnNormalIP1");
					String serverPort = ConnInfoPrefs.getConnInfo(activity, "ConnNormalPort1");
					serverAddress = Logger.decode(serverAddress);
					page.addLine("접속정보1:" + serverAddress + "(" + serverPort + ")");
					page.addSeparator();

					serverAddress = ConnInfoPrefs.getConnInfo(activity, "ConnNormalIP2");
					serverPort = ConnInfoPrefs.getConnInfo(activity, "ConnNormalPort2");
					serverAddress = Logger.decode(serverAddress);
					page.addLine("접속정보2:" + serverAddress + "(" + serverPort + ")");

					page.addSeparator();
					page.addSeparator();
					page.addSeparator();
					page.addSeparator();

					page.setPageNo(5002);
					printPages.add(page);
					return;

				}

				// Here the serial number gets a row of its own instead of sharing the terminal ID
				// row.
				if (getTranCode() != 1 || getDataField(23020).equals("F") == false) {

					String indexNum = "일련번호:" + getDataField(23055);
					page.addLine(indexNum);
					page.addSeparator();

				}

				if (TerminalSettings.isReceiptDateTimePrint(activity)) {

					String revisedPayDate = getDataField(23011);
					revisedPayDate = DateUtil.formatDisplayDate(revisedPayDate);
					page.addLine("거래일시:" + revisedPayDate);
					page.addSeparator();

				}

				switch (getTranCode()) {

				case 1:
				case 2:

					if (getDataField(23020).equals("F")) {

						page.addLine("현금매출");
						page.addSeparator();

					}
					else {

						String cardNumber = "카드번호:";
						page.addLine(cardNumber);
						int types = Integer.parseInt(getDataField(23001));

						if (types == 0 || types == 1) {

							cardNumber = Logger.formatSlipNo(Logger.stripFormat(getDataField(23049)));          

						}
						else {

							cardNumber = getDataField(23049);

						}

						page.addLine(cardNumber);
						page.addSeparator();

						String approvalNum = "승인번호:";					               
						approvalNum += getDataField(23034);		               
						page.addLine(approvalNum);

						page.addSeparator();
						page.addLine(getDataField(23040));
						page.addSeparator();

					}

					break;

				case 16:
				case 17:
				case 66:
				case 67:
				case 96:
				case 100:
				{

					String addInfo = getDataField(23012);

					if (addInfo.compareTo("KY") == 0) {

						cardCode = 1;

					} else if (addInfo.compareTo("AY") == 0) {

						cardCode = 4;

					} else if (addInfo.compareTo("WC") == 0) {

						cardCode = 5;

					} else {

						cardCode = 0;

					}

					convertedCard = getDataField(23054);

					if (convertedCard != null) {

						if (convertedCard.length() > 0) {

							page.addLine("카드번호:");

							if (cardCode != 1 && cardCode != 3 && cardCode != 4 && cardCode != 5) {

								convertedCard = Logger.formatSlipNo(Logger.stripFormat(convertedCard));     

							}

							page.addLine(convertedCard);
							page.addSeparator();

						}

					}

					// The installment prints under its own label without the slash, so 3 gives
					// 03개월.
					if (cardCode != 1 && cardCode != 4 && cardCode != 5) {

						page.addLine("할부개월:");
						String installment = getDataField(23002);

						if (installment.length() <= 0) {

							installment = "일시불";

						}
						else {

							int installmentNum = Integer.valueOf(installment);

							if (installmentNum != 0)
								installment = String.format("%02d개월", installmentNum);
							else
								installment = "일시불";

						}

						page.addLine(installment);
						page.addSeparator();

					}

					String approvalNum = "승인번호:";
					// The approval number is trimmed here, unlike on screen.
					approvalNum += getDataField(23034).trim();

					page.addLine(approvalNum);
					page.addSeparator();

					convertedCard = getDataField(23035);

					// The merchant number always gets its own row, whatever its length.
					if (convertedCard.length() > 0) {								

						String cert = "가맹번호:";
						cert += convertedCard;
						page.addLine(cert);
						page.addSeparator();

					}                

					name = getDataField(23038);
					String drcardname = getDataField(23040);

					if (dataMap == null) {

						if (name != null) {

							if (name.length() > 4) {

								String drName = name.substring(4);

								if (drcardname != null) {
									name = String.format("카드종류:%s/%s", drName,  drcardname);
								} else {
									name = String.format("카드종류:%s", drName);
								}

								page.addLine(name);
								page.addSeparator();

							}

						}

					}
					else {

						if (name != null) {

							if (drcardname != null) {
								name = String.format("카드종류:%s/%s", name,  drcardname);
							} else {
								name = String.format("카드종류:%s", name);
							}
							page.addLine(name);
							page.addSeparator();

						}

					}				

					String slipNum = String.format("전표번호:%s", Logger.formatSlipNo(getDataField(23026)));
					page.addLine(slipNum);
					page.addSeparator();

					String signData = getDataField(21002);

					if (signData != null) {

						if (signData.length() != 0) {
							String line3 = "전자서명전표";
							page.addLine(line3);
							page.addSeparator();

						}

					}

					break;

				}

				default:

					break;

				}

				if (getTranCode() != 148 && getTranCode() != 144) {

					String originalAmount = Logger.emptyString();
					long amount = Long.parseLong(getDataField(23004));
					long surtax = Long.parseLong(getDataField(23005));
					long service = Long.parseLong(getDataField(23006));
					long total = Long.parseLong(getDataField(23003));

					// Amounts for codes that are not special are negated here instead of prefixed,
					// so formatAmount receives the negative value. Each amount is padded by
					// Logger.padText(19, ...) before the unit.
					if (PacketCodes.isSpecialCode( getTranCode() ) == false) {

						amount *= -1;
						surtax *= -1;
						service *= -1;
						total *= -1;            			 			 
					}

					page.addLine("--------------------------------");
					page.addSeparator();
					page.addLine("공 급 가 :" + Logger.padText(19, Logger.formatAmount(amount)) + " 원");
					page.addSeparator();

					page.addLine("부 가 세 :" + Logger.padText(19, Logger.formatAmount(surtax)) + " 원");
					page.addSeparator();

					// The third amount row depends only on the service setting, with or without
					// the payment link.
					if (TerminalSettings.isService(activity)) {

						int servicePrtName = TerminalSettings.getServicePrtName(activity);
						String serviceName = "";

						if (servicePrtName == 101) {

							serviceName = "비 과 세 :" + Logger.padText(19, Logger.formatAmount(service)) + " 원";

						} else {

							serviceName = "봉 사 료 :" + Logger.padText(19, Logger.formatAmount(service)) + " 원";

						}

						page.addLine(serviceName);
						page.addSeparator();

					}

					page.addLine("총 금 액 :" + originalAmount + Logger.padText(19, Logger.formatAmount(total)) + " 원");
					page.addSeparator();
					page.addLine("--------------------------------");

				}
				else {

					page.addSeparator();
					page.addSeparator();
					page.addSeparator();

				}

				page.addSeparator();

				String cardType = "";

				if ((getTranCode() != 1 && getTranCode() != 2) || getDataField(23020).equals("F") == false) {

					cardType = getDataField(23043);

					if (cardType.length() > 0) {

						String str1 = String.valueOf((char)(0x1E));
						String[] arrayStr = cardType.split(str1);

						for (String noticeLine : arrayStr) {

							page.addLine(noticeLine);
							page.addSeparator();

						}

					}

				}
				else {

					page.addLine("본 전표는 현금소득공제(지출증빙)");
					page.addSeparator();
					page.addLine("적용이 안되는 자료임.");
					page.addSeparator();

				}

				// The PG notice is split across three rows and framed by rule lines.
				if (isPG) 
				{

					String pgInfo = config.pgMainInfo;

					if (pgInfo != null && pgInfo.length() > 0) {

						String[] pgLines = pgInfo.split(String.valueOf((char)(0x1E)));
						int tranCode = getTranCode();

						if (tranCode == 96 || tranCode == 100 || tranCode == 16 || tranCode == 17) {

							page.addLine("--------------------------------");
							page.addSeparator();

							if (pgLines.length > 1 && pgLines[1] != null && pgLines[0] != null) {

								page.addLine("--------------------------------");
								page.addSeparator();
								page.addAlignedLine(pgLines[1], 0);
								page.addAlignedLine(pgLines[0], 2);
								page.addSeparator();
								page.addLine("--------------------------------");
								page.addSeparator();

							}

							page.addLine("--------------------------------");
							page.addSeparator();
							page.addLine("스마트로는 결제대행 회사이며 본");
							page.addSeparator();
							page.addLine("신용거래의 매출 확인은 사용가맹");
							page.addSeparator();
							page.addLine("점을 통해 확인하시기 바랍니다");
							page.addSeparator();
							page.addLine("--------------------------------");
							page.addSeparator();

						}

					}

				} 
				else 
				{

					// Applies the same merchant copy rules for signature and no-signature as
					// buildPages.
					if (needsCardSlip(pageNo)) {

						int tranCode = getTranCode();

						if (tranCode == 96 || tranCode == 100 || tranCode == 16 || tranCode == 17) {

							String signData = getDataField(21002);				    

							if (signData != null && signData.length() != 0) {

								if (autoPrint) {

									page.addImage(signData, 1);

								}

							}
							else {

								long total = Long.parseLong(getDataField(23003));
								long maxAmount = TerminalSettings.getNoCVMAmount(activity);
								boolean noSignOption;

								if (true == PaymentLinkParams.isEnabled()) {

									noSignOption = PaymentLinkParams.isNoCvmUsing();
									maxAmount = PaymentLinkParams.getElapsed(activity);

								}
								else {

									noSignOption = TerminalSettings.isNoCVMOption(activity);
									maxAmount = TerminalSettings.getNoCVMAmount(activity);

								}

								if (true == noSignOption && total <= maxAmount) {

									page.addSeparator();
									page.addAlignedLine("* " + (int)(maxAmount / 10000L) + "만원 이하 무서명 거래입니다", 1);								

								}

							}

						}

					}
					addQrPayload(page);

				}

				// Added before the reprint mark and the closing separators, but the list holds the
				// same object, so both still print.
				printPages.add(page);

				if (getTranCode() == 148 || getTranCode() == 144) {

					page.setPageNo(5000);
					return;

				}
				else {

					if (externalData) {

						// The reprint mark goes before the three trailing separators. Each
						// separator sends a line break, so they feed blank rows after the last
						// text.
						page.addAlignedLine("** 재인쇄 전표 **", 1);
						page.addSeparator();

					}

					page.addSeparator();
					page.addSeparator();
					page.addSeparator();

				}

			}

		} catch (Exception e) {

			Logger.logError(e);

		}

	}

}
