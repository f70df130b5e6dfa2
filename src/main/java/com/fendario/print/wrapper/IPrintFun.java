/*
 * Declares the print operations that each printer language wrapper implements: PDF, bitmap, text,
 * horizontal line, Code 128 and QR output, plus font styling. Every call returns a Result.
 */
package com.fendario.print.wrapper;

/**
 * Print operations every printer language wrapper offers.
 */
public interface IPrintFun {

    Result printPDF(float x, float y, int printMode);

    Result printBitmap(float x, float y, int printMode, boolean option);

    Result fontSetting(FontSetting fontSetting);

    Result printHorizontalLine(float length, float thickness, float x, float y);

    Result printText(int justification, float leftMargin, float x, float y, String text);

    Result printCode128(float x, float y, Code128Setting code128Setting, String code128Data);

    Result printQRCode(float x, float y, QRCodeSetting qrCodeSetting, String qrCodeData);
}
