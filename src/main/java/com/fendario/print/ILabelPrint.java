package com.fendario.print;

import android.graphics.Bitmap;

/**
 * Label printer commands: page setup, text, barcodes, bitmaps and drawing. Commands are buffered
 * and sent by {@link #print(int)}. All coordinates and sizes are in dots.
 */
public interface ILabelPrint {

	/**
	 * Clears the image buffer.
	 * @return whether the command was accepted
	 */
	boolean clearImageBuffer();

	/**
	 * Prints the label and sends all buffered data.
	 * @param qty
	 *            number of labels
	 * @return whether the data was sent
	 */
	boolean print(int qty);

	/**
	 * Prints one label and sends all buffered data.
	 * @return whether the data was sent
	 */
	boolean print();

	/**
	 * Text
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param ori
	 *            orientation
	 * @param xmul
	 *            horizontal multiplier
	 * @param ymul
	 *            vertical multiplier
	 * @param black
	 *            black text on white (false for reverse)
	 * @param font
	 *            font number
	 * @param text
	 * @return whether the command was accepted
	 */
	boolean printText(int x, int y, int ori, int xmul, int ymul, boolean black, int font, String text);

	/**
	 * Text in the default font
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param ori
	 *            orientation
	 * @param xmul
	 *            horizontal multiplier
	 * @param ymul
	 *            vertical multiplier
	 * @param black
	 *            black text on white (false for reverse)
	 * @param text
	 * @return whether the command was accepted
	 */
	boolean printText(int x, int y, int ori, int xmul, int ymul, boolean black, String text);

	/**
	 * Text in the default font and orientation
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param xmul
	 *            horizontal multiplier
	 * @param ymul
	 *            vertical multiplier
	 * @param black
	 *            black text on white (false for reverse)
	 * @param text
	 * @return whether the command was accepted
	 */
	boolean printText(int x, int y, int xmul, int ymul, boolean black, String text);

	/**
	 * CODE 128
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param ori
	 *            orientation
	 * @param width
	 *            narrow bar width
	 * @param height
	 *            bar height
	 * @param readable
	 *            print the human readable line
	 * @param text
	 * @return whether the command was accepted
	 */
	boolean printCode128(int x, int y, int ori, int width, int height, boolean readable, String text);

	/**
	 * CODE 128 in the default orientation
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param width
	 *            narrow bar width
	 * @param height
	 *            bar height
	 * @param readable
	 *            print the human readable line
	 * @param text
	 * @return whether the command was accepted
	 */
	boolean printCode128(int x, int y, int width, int height, boolean readable, String text);

	/**
	 * QR CODE
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param width
	 *            module size
	 * @param level
	 *            error correction level 0-3 (L, M, Q, H)
	 * @param text
	 * @return whether the command was accepted
	 */
	boolean printQRCode(int x, int y, int width, int level, String text);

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
	 * @return whether the command was accepted
	 */
	boolean printBitmap(int x, int y, Bitmap bm, boolean markDraw);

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
	 * @return whether the command was accepted
	 */
	boolean printBitmapBayer(int x, int y, Bitmap bm, boolean markDraw);

	/**
	 * Print direction
	 * @param upsideDown
	 *            true to print upside down
	 * @return whether the command was accepted
	 */
	boolean setPrintDirection(boolean upsideDown);

	/**
	 * Label size
	 * @param wide
	 *            label width
	 * @param high
	 *            label length
	 * @param gap
	 *            gap length (0 for continuous media)
	 * @return false if a value is out of range
	 */
	boolean setSize(int wide, int high, int gap);

	/**
	 * Label size without a gap
	 * @param wide
	 *            label width
	 * @param high
	 *            label length
	 * @return false if a value is out of range
	 */
	boolean setSize(int wide, int high);

	/**
	 * Disables top of form backup.
	 * @return whether the command was accepted
	 */
	boolean disableTopOfBack();

	/**
	 * Enables top of form backup.
	 * @return whether the command was accepted
	 */
	boolean enableTopOfBack();

	/**
	 * Box
	 * @param startX
	 *            left
	 * @param startY
	 *            top
	 * @param endX
	 *            right
	 * @param endY
	 *            bottom
	 * @param lineWidth
	 *            line thickness
	 * @return false if a value is negative
	 */
	boolean boxDraw(int startX, int startY, int endX, int endY, int lineWidth);
}
