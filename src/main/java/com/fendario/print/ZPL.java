package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * ZPL II label printing. Every command between {@link #setLabelStart()} and
 * {@link #setLabelEnd()} is buffered, and the whole label is sent by {@link #setLabelEnd()}.
 * All coordinates and sizes are in dots.
 */
public class ZPL extends BasePrint {
	private static final String TAG = "ZPL";
	/**
	 * Height and width in dots of the scalable font 0 at scale 1.0
	 */
	private static final int FONT_BASE_DOTS = 20;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

	public ZPL(IConnection conn) {
		super(conn);
	}

	private void pushData(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	private void pushData(String data) {
		pushData(data.getBytes(charset));
		DSLogUtils.SetDsDataLog(data);
	}

	private void pushData(String data, Object... args) {
		// Locale.US keeps digits ASCII whatever the device locale is
		pushData(String.format(Locale.US, data, args));
	}

	/**
	 * Escapes the characters ZPL would read as command prefixes or as the ^FH indicator, so the
	 * field data must be sent after ^FH.
	 */
	private static String escapeField(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '_':
					sb.append("_5F");
					break;
				case '^':
					sb.append("_5E");
					break;
				case '~':
					sb.append("_7E");
					break;
				default:
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * Adds a ^GFA field of hex data (1 = black) at x,y.
	 */
	private void pushGraphic(int x, int y, int width, int height, byte[] hex) {
		int total = width * height;
		pushData("^FO%d,%d^GFA,%d,%d,%d,", x, y, total, total, width);
		pushData(hex);
		pushData("^FS\n");
		DLog.i(TAG, "graphic field %d*%d bytes at %d,%d", width, height, x, y);
	}

	/**
	 * Starts a new label (^XA). Anything buffered and not yet sent is discarded.
	 * @return true
	 */
	public boolean setLabelStart() {
		buffer.reset();
		pushData("^XA\n");
		return true;
	}

	/**
	 * Label width (^PW)
	 * @param width
	 *            width in dots, at least 1
	 * @return false if the width is out of range
	 */
	public boolean setLabelWidth(int width) {
		if (width < 1) {
			return false;
		}
		pushData("^PW%d\n", width);
		return true;
	}

	/**
	 * Label length (^LL)
	 * @param length
	 *            length in dots, 1-32000
	 * @return false if the length is out of range
	 */
	public boolean setLabelLength(int length) {
		if (length < 1 || length > 32000) {
			return false;
		}
		pushData("^LL%d\n", length);
		return true;
	}

	/**
	 * Ends the label (^XZ), sends all buffered data and resets the buffer.
	 * @return whether the label was sent
	 */
	public boolean setLabelEnd() {
		pushData("^XZ\n");
		byte[] data = buffer.toByteArray();
		buffer.reset();
		DLog.i(TAG, "send label %d bytes", data.length);
		return sendEqual(data, data.length);
	}

	/**
	 * Horizontal line, drawn as a filled box (^GB)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param length
	 *            line length in dots
	 * @param thickness
	 *            line thickness in dots
	 * @return false if a position is negative or a size is not positive
	 */
	public boolean printHLine(int x, int y, int length, int thickness) {
		if (x < 0 || y < 0 || length < 1 || thickness < 1) {
			return false;
		}
		pushData("^FO%d,%d^GB%d,%d,%d^FS\n", x, y, length, thickness, thickness);
		return true;
	}

	/**
	 * Text in the scalable font 0 (^A0)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param xScale
	 *            character width as a multiple of 20 dots
	 * @param yScale
	 *            character height as a multiple of 20 dots
	 * @param text
	 * @return false if the text is null
	 */
	public boolean printText(int x, int y, double xScale, double yScale, String text) {
		if (text == null) {
			return false;
		}
		int w = Math.max(10, (int) Math.round(FONT_BASE_DOTS * xScale));
		int h = Math.max(10, (int) Math.round(FONT_BASE_DOTS * yScale));
		// ^CI28 makes the printer read the field data as UTF-8
		String ci = StandardCharsets.UTF_8.equals(charset) ? "^CI28" : "";
		pushData("%s^FO%d,%d^A0N,%d,%d^FH^FD%s^FS\n", ci, x, y, h, w, escapeField(text));
		return true;
	}

	/**
	 * CODE 128 (^BY, ^BC)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param height
	 *            bar height in dots
	 * @param moduleWidth
	 *            narrow bar width in dots, 1-10
	 * @param ratio
	 *            wide to narrow ratio, 2-3 (it has no effect on CODE 128)
	 * @param readable
	 *            print the interpretation line
	 * @param above
	 *            print the interpretation line above the bars instead of below
	 * @param text
	 * @return false if the height is not positive or the text is null
	 */
	public boolean printCode128(int x, int y, int height, int moduleWidth, int ratio, boolean readable, boolean above, String text) {
		if (height < 1 || text == null) {
			return false;
		}
		moduleWidth = Math.max(1, Math.min(10, moduleWidth));
		ratio = Math.max(2, Math.min(3, ratio));
		pushData("^FO%d,%d^BY%d,%d,%d^BCN,%d,%s,%s,N^FH^FD%s^FS\n", x, y, moduleWidth, ratio, height, height,
				readable ? "Y" : "N", above ? "Y" : "N", escapeField(text));
		return true;
	}

	/**
	 * QR CODE, model 2 (^BQ)
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param magnification
	 *            1-10
	 * @param ecc
	 *            'L', 'M', 'Q' or 'H', otherwise 'Q'
	 * @param text
	 * @return false if the text is null
	 */
	public boolean printQRCode(int x, int y, int magnification, char ecc, String text) {
		if (text == null) {
			return false;
		}
		magnification = Math.max(1, Math.min(10, magnification));
		ecc = Character.toUpperCase(ecc);
		if (ecc != 'L' && ecc != 'M' && ecc != 'Q' && ecc != 'H') {
			ecc = 'Q';
		}
		pushData("^FO%d,%d^BQN,2,%d^FH^FD%cA,%s^FS\n", x, y, magnification, ecc, escapeField(text));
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
	 * Packs the bitmap rows, 1 = black, by threshold or by bayer dithering, into a ^GFA field.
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
		byte[] data = new byte[width * height * 2];

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				byte[] hex = BitmapUtils.byteToHexArrays(bayer ? dither.calculateByteBayer(bm, j << 3, i)
						: threshold.calculateByte(bm, j << 3, i));
				data[k++] = hex[0];
				data[k++] = hex[1];
			}
		}

		pushGraphic(x, y, width, height, data);
		return true;
	}
}
