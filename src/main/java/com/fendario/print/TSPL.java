package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * TSPL label printing. Commands are buffered and sent by {@link #print()}. All coordinates and
 * sizes are in dots.
 */
public class TSPL extends BasePrint {
	private static final String TAG = "TSPL";
	/**
	 * Built-in font 3, 16 x 24 dots
	 */
	private static final String FONT = "3";
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

	public TSPL(IConnection conn) {
		super(conn);
	}

	private void pushData(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	private void pushData(String data) {
		pushData(data.getBytes(charset));
		DSLogUtils.SetDsDataLog(data);
	}

	private void pushDataln(String data, Object... args) {
		// Locale.US keeps digits ASCII whatever the device locale is
		pushData(String.format(Locale.US, data, args) + "\r\n");
	}

	private void pushData(String data, Object... args) {
		pushData(String.format(Locale.US, data, args));
	}

	/**
	 * Escapes double quotes inside a quoted TSPL string.
	 */
	private static String quote(String text) {
		return text.replace("\"", "\\[\"]");
	}

	/**
	 * Accepts 0, 90, 180 and 270, otherwise 0.
	 */
	private static int rotation(int rotation) {
		if (rotation == 90 || rotation == 180 || rotation == 270) {
			return rotation;
		}
		return 0;
	}

	/**
	 * Adds a BITMAP command in OVERWRITE mode with raw data (0 = black).
	 */
	private void pushBitmap(int x, int y, int width, int height, byte[] data) {
		pushData("BITMAP %d,%d,%d,%d,0,", x, y, width, height);
		pushData(data);
		pushDataln("");
	}

	/**
	 * Label size (SIZE)
	 * @param width
	 *            width in dots
	 * @param height
	 *            height in dots
	 * @return false if a size is not positive
	 */
	public boolean setSize(int width, int height) {
		if (width < 1 || height < 1) {
			return false;
		}
		pushDataln("SIZE %d dot,%d dot", width, height);
		return true;
	}

	/**
	 * Clears the image buffer (CLS)
	 * @return true
	 */
	public boolean clearImageBuffer() {
		pushDataln("CLS");
		return true;
	}

	/**
	 * Prints one label (PRINT 1), sends all buffered data and resets the buffer.
	 * @return whether the data was sent
	 */
	public boolean print() {
		pushDataln("PRINT 1");
		byte[] data = buffer.toByteArray();
		buffer.reset();
		DLog.i(TAG, "send label %d bytes", data.length);
		return sendEqual(data, data.length);
	}

	/**
	 * Filled bar (BAR)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param width
	 *            width in dots
	 * @param height
	 *            height in dots
	 * @return false if a position is negative or a size is not positive
	 */
	public boolean printBar(int x, int y, int width, int height) {
		if (x < 0 || y < 0 || width < 1 || height < 1) {
			return false;
		}
		pushDataln("BAR %d,%d,%d,%d", x, y, width, height);
		return true;
	}

	/**
	 * Text in the built-in font 3 (TEXT)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param rotation
	 *            0, 90, 180 or 270, otherwise 0
	 * @param xMul
	 *            1-10
	 * @param yMul
	 *            1-10
	 * @param text
	 * @return false if the text is null
	 */
	public boolean printText(int x, int y, int rotation, int xMul, int yMul, String text) {
		if (text == null) {
			return false;
		}
		xMul = Math.max(1, Math.min(10, xMul));
		yMul = Math.max(1, Math.min(10, yMul));
		pushDataln("TEXT %d,%d,\"%s\",%d,%d,%d,\"%s\"", x, y, FONT, rotation(rotation), xMul, yMul, quote(text));
		return true;
	}

	/**
	 * CODE 128 (BARCODE)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param height
	 *            bar height in dots
	 * @param readable
	 *            print the human readable line
	 * @param rotation
	 *            0, 90, 180 or 270, otherwise 0
	 * @param narrow
	 *            narrow bar width in dots
	 * @param wide
	 *            wide bar width in dots
	 * @param text
	 * @return false if the height or the narrow width is not positive or the text is null
	 */
	public boolean printCode128(int x, int y, int height, boolean readable, int rotation, int narrow, int wide, String text) {
		if (height < 1 || narrow < 1 || text == null) {
			return false;
		}
		if (wide < narrow) {
			wide = narrow;
		}
		pushDataln("BARCODE %d,%d,\"128\",%d,%d,%d,%d,%d,\"%s\"", x, y, height, readable ? 1 : 0, rotation(rotation),
				narrow, wide, quote(text));
		return true;
	}

	/**
	 * QR CODE (QRCODE), automatic encoding, no rotation
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param ecc
	 *            "L", "M", "Q" or "H"
	 * @param cellWidth
	 *            1-10
	 * @param text
	 * @return false if the level is unknown or the text is null
	 */
	public boolean printQRCode(int x, int y, String ecc, int cellWidth, String text) {
		if (!"L".equals(ecc) && !"M".equals(ecc) && !"Q".equals(ecc) && !"H".equals(ecc)) {
			return false;
		}
		if (text == null) {
			return false;
		}
		cellWidth = Math.max(1, Math.min(10, cellWidth));
		pushDataln("QRCODE %d,%d,%s,%d,A,0,\"%s\"", x, y, ecc, cellWidth, quote(text));
		return true;
	}

	/**
	 * Bitmap, threshold dithering
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param bm
	 *            Bitmap
	 * @param markDraw
	 *            take the height from BitmapUtils.trimBitmap instead of the bitmap height
	 * @return false if there are no rows to print
	 */
	public boolean printBitmap(int x, int y, Bitmap bm, boolean markDraw) {
		return printRaster(x, y, bm, markDraw, false);
	}

	/**
	 * Bitmap, bayer dithering
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param bm
	 *            Bitmap
	 * @param markDraw
	 *            take the height from BitmapUtils.trimBitmap instead of the bitmap height
	 * @return false if there are no rows to print
	 */
	public boolean printBitmapBayer(int x, int y, Bitmap bm, boolean markDraw) {
		return printRaster(x, y, bm, markDraw, true);
	}

	/**
	 * Packs the bitmap rows, 0 = black, by threshold or by bayer dithering, into a BITMAP command.
	 */
	private boolean printRaster(int x, int y, Bitmap bm, boolean markDraw, boolean bayer) {
		int addBit = (bm.getWidth() % 8) > 0 ? 1 : 0;
		int width = bm.getWidth() / 8 + addBit;
		int height;
		if (markDraw) {
			height = BitmapUtils.trimBitmap(bm);
		} else {
			height = bm.getHeight();
		}
		if (height < 1) {
			DLog.i(TAG, "printBitmap nothing to print");
			return false;
		}
		BitmapUtils.Threshold threshold = new BitmapUtils.Threshold(bm, mGray, dotByteCount);
		BitmapUtils.Bayer dither = new BitmapUtils.Bayer();
		int k = 0;
		byte[] data = new byte[width * height];

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				data[k++] = bayer ? dither.calculateByteBayerReverse(bm, j << 3, i)
						: threshold.calculateByteReverse(bm, j << 3, i);
			}
		}

		pushBitmap(x, y, width, height, data);
		return true;
	}
}
