package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Stack;

public class EPL extends BasePrint implements ILabelPrint {
	private static final String TAG = "EPL";
	private final String encoding = "GBK";
	private final Stack<ByteBuffer> bufferList = new Stack<ByteBuffer>();

	public EPL(IConnection conn) {
		super(conn);
		resetBuffer();
	}

	private void resetBuffer() {
		bufferList.clear();
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		bufferList.push(buffer);
	}

	private void pushData(byte[] data) {
		ByteBuffer buffer = bufferList.peek();
		int room = buffer.remaining();
		if (room < data.length) {
			// fill the current buffer, put the overflow into a buffer of its own, then open a fresh one
			buffer.put(data, 0, room);
			int left = data.length - room;
			buffer = ByteBuffer.allocate(left);
			buffer.put(data, room, left);
			bufferList.push(buffer);
			buffer = ByteBuffer.allocate(1024);
			bufferList.push(buffer);
		} else {
			buffer.put(data);
		}
	}

	private void pushData(String data) {
		try {
			pushData(data.getBytes(encoding));
			DSLogUtils.SetDsDataLog(data);
		} catch (UnsupportedEncodingException e) {
			DLog.e(TAG, "" + e.getMessage());
		}
	}

	private void pushDataln(String data, Object... args) {
		// Locale.US keeps digits ASCII whatever the device locale is
		pushData(String.format(Locale.US, data, args) + "\r\n");
	}

	private void pushData(String data, Object... args) {
		pushData(String.format(Locale.US, data, args));
	}

	@Override
	public boolean clearImageBuffer() {
		pushDataln("N");
		return true;
	}

	/**
	 * Sends all buffered data and resets the buffer.
	 * @param qty
	 * @return whether every buffer was sent
	 */
	@Override
	public boolean print(int qty) {
		int size = 0;
		boolean result = false;

		pushDataln("P" + qty + ",1");

		size = bufferList.size();

		DLog.i(TAG, "print %d buffers", size);

		for (ByteBuffer buffer : bufferList) {
			((Buffer) buffer).flip();
			result = sendEqual(buffer.array(), buffer.remaining());
			if (!result) {
				break;
			}
		}

		resetBuffer();
		return result;
	}

	@Override
	public boolean print() {
		return print(1);
	}

	/**
	 * @param x
	 *            X coordinate
	 * @param y
	 *            Y coordinate
	 * @param ori
	 *            0-3, otherwise 0
	 * @param xmul
	 * @param ymul
	 * @param black
	 * @param font
	 *            1-9/65-90/97-122, otherwise 1
	 * @param text
	 */
	@Override
	public boolean printText(int x, int y, int ori, int xmul, int ymul, boolean black, int font, String text) {
		if (ori < 0 || ori > 3) {
			ori = 0;
		}
		if ((font < 1 || font > 9) && (font < 65 || font > 90) && (font < 97 || font > 122)) {
			font = 1;
		}
		pushDataln("A%d,%d,%d,%d,%d,%d,%s,\"%s\"", x, y, ori, font, xmul, ymul, black ? "R" : "N", text);
		return true;
	}

	/**
	 * Text with font 8.
	 * @param x
	 * @param y
	 * @param ori
	 * @param xmul
	 * @param ymul
	 * @param black
	 * @param text
	 */
	@Override
	public boolean printText(int x, int y, int ori, int xmul, int ymul, boolean black, String text) {
		return printText(x, y, ori, xmul, ymul, black, 8, text);
	}
    
	/**
	 * Text with orientation 0 and font 8.
	 * @param x
	 * @param y
	 * @param xmul
	 * @param ymul
	 * @param black
	 * @param text
	 */
	@Override
	public boolean printText(int x, int y, int xmul, int ymul, boolean black, String text) {
		return printText(x, y, 0, xmul, ymul, black, 8, text);
	}

	/**
	 * CODE 128
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param ori
	 *            0-3, otherwise 0
	 * @param width
	 * @param height
	 * @param readable
	 * @param text
	 */
	@Override
	public boolean printCode128(int x, int y, int ori, int width, int height, boolean readable, String text) {
		if (ori < 0 || ori > 3) {
			ori = 0;
		}

		pushDataln("B%d,%d,%d,1,%d,2,%d,%s,\"%s\"", x, y, ori, width, height, readable ? "B" : "N", text);
		return true;
	}

	/**
	 * CODE 128 with orientation 0
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param width
	 * @param height
	 * @param readable
	 * @param text
	 */
	@Override
	public boolean printCode128(int x, int y, int width, int height, boolean readable, String text) {
		return printCode128(x, y, 0, width, height, readable, text);
	}

	/**
	 * QRCODE
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param width
	 * @param level
	 *            0-3, otherwise 0
	 * @param text
	 */
	@Override
	public boolean printQRCode(int x, int y, int width, int level, String text) {
		if (level < 0 || level > 3) {
			level = 0;
		}
		final String[] LEVEL = { "L", "M", "Q", "H" };
		pushDataln("b%d,%d,Q,s%d,e%s,\"%s\"", x, y, width, LEVEL[level], text);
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
	 */
	@Override
	public boolean printBitmap(int x, int y, Bitmap bm, boolean markDraw) {
		int addBit = (bm.getWidth() % 8) > 0 ? 1 : 0;
		int width = bm.getWidth() / 8 + addBit;
		int height;
		if (markDraw) {
			height = BitmapUtils.trimBitmap(bm);
		} else {
			height = bm.getHeight();
		}
		BitmapUtils.Threshold threshold = new BitmapUtils.Threshold(bm, mGray, dotByteCount);
		int k = 0;
		byte[] data = new byte[width * height];

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				data[k++] = threshold.calculateByteReverse(bm, j << 3, i);

			}

		}

		pushData("GW%d,%d,%d,%d,", x, y, width, height);

		pushData(data);

		pushDataln("");

		return true;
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
	 */
	@Override
	public boolean printBitmapBayer(int x, int y, Bitmap bm, boolean markDraw) {

		int addBit = (bm.getWidth() % 8) > 0 ? 1 : 0;
		int width = bm.getWidth() / 8 + addBit;
		int height;
		if (markDraw) {
			height = BitmapUtils.trimBitmap(bm);
		} else {
			height = bm.getHeight();
		}
		BitmapUtils.Bayer bayer = new BitmapUtils.Bayer();
		int k = 0;
		byte[] data = new byte[width * height];

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				data[k++] = bayer.calculateByteBayerReverse(bm, j << 3, i);

			}

		}

		pushData("GW%d,%d,%d,%d,", x, y, width, height);

		pushData(data);

		pushDataln("");

		return true;
	}

	public boolean DSTear2Cut() {

		pushData(new byte[] {});

		return true;
	}

	public boolean cut() {
		pushData(new byte[] {});
		return true;
	}

	@Override
	public boolean setPrintDirection(boolean upsideDown) {
		if (upsideDown) {
			pushDataln("ZB");
			return true;
		}
		pushDataln("ZT");
		return true;
	}

	/**
	 * @param wide
	 *            not negative
	 * @param high
	 *            0-65535
	 * @param gap
	 *            0 or 16-240
	 * @return false if a value is out of range
	 */
	@Override
	public boolean setSize(int wide, int high, int gap) {
		if (wide < 0) {
			return false;
		}
		if (high < 0 || high > 65535) {
			return false;
		}
		if ((gap != 0 && gap < 16) || gap > 240) {
			return false;
		}
		pushDataln("q" + wide);
		pushDataln("Q%d,%d", high, gap);
		return true;
	}

	/**
	 * @param wide
	 *            not negative
	 * @param high
	 *            0-65535
	 * @return false if a value is out of range
	 */
	@Override
	public boolean setSize(int wide, int high) {
		return setSize(wide, high, 0);
	}

	@Override
	public boolean disableTopOfBack() {
		pushDataln("JB");
		return true;
	}

	@Override
	public boolean enableTopOfBack() {
		pushDataln("JF");
		return true;
	}

	@Override
	public boolean boxDraw(int startX, int startY, int endX, int endY, int lineWidth) {
		if (startX < 0 || startY < 0 || endX < 0 || endY < 0 || lineWidth < 0) {
			return false;
		}
		pushDataln("X%1$d,%2$d,%5$d,%3$d,%4$d", startX, startY, endX, endY, lineWidth);
		return true;
	}

	/**
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 * @return false if a value is negative
	 */
	
	public boolean lineDrawBlack(int startX, int startY, int width, int height) {
		if (startX < 0 || startY < 0 || width < 0 || height < 0) {
			return false;
		}
		pushDataln("LO%d,%d,%d,%d", startX, startY, width, height);
		return true;
	}

	
	public boolean lineDrawDiagonal(int startX, int startY, int endX, int endY, int lineWidth) {
		if (startX < 0 || startY < 0 || endX < 0 || endY < 0 || lineWidth < 0) {
			return false;
		}
		pushDataln("LS%1$d,%2$d,%5$d,%3$d,%4$d", startX, startY, endX, endY, lineWidth);
		return true;
	}

	
	public boolean lineDrawWhite(int startX, int startY, int endX, int endY) {
		if (startX < 0 || startY < 0 || endX < 0 || endY < 0) {
			return false;
		}
		pushDataln("LW%d,%d,%d,%d", startX, startY, endX, endY);
		return true;
	}

	
	public boolean lineDrawExclusiveOR(int startX, int startY, int endX, int endY) {
		if (startX < 0 || startY < 0 || endX < 0 || endY < 0) {
			return false;
		}
		pushDataln("LE%d,%d,%d,%d", startX, startY, endX, endY);
		return true;
	}

}
