/*
 * Turns bitmaps, PDF pages, text, bars, Code 128 barcodes and QR codes into TSPL label jobs sent
 * over a connection, converting inch positions to dots at 203 per inch. Most print methods repeat
 * the same TSPL sequence for each copy: set the label size, clear the image buffer, draw, then
 * print, returning an error Result at the first failed command. State inherited from the base
 * class, such as bitmap, pdfProcessor, copies, paperWidth, grayscale and blackMark, must be set
 * before a print call. fontSetting only stores multipliers that later printText calls send.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.DLog;
import com.fendario.print.TSPL;
import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TSPLPrintFun extends BasePrintFun {
    private static final String TAG = "TSPLPrintFun";
    /**
     * Character scale multipliers, each 1 or 2, set by fontSetting and passed to every printText
     * command.
     */
    private int fontWidth = 1, fontHeight = 1;

    public TSPLPrintFun(IConnection connection) {
        // Stored in the base field printLib; getPrintLib casts it back to TSPL.
        printLib = new TSPL(connection);
    }

    /**
     * Scales to exactly the target size with separate x and y factors, so aspect ratio is not
     * kept: 400x200 to 200x200 gives sx 0.5 and sy 1.0, halving only the width; the true flag
     * turns on bitmap filtering.
     */
    private Bitmap setImgSize(Bitmap bitmap, int defaultWidth, int defaultHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float sx;// 缩放比例
        float sy;
        // 计算缩放比例
        sx = ((float) defaultWidth / width);
        sy = ((float) defaultHeight / height);
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy); // 长和宽放大缩小的比例

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }


    @Override
    public Result printBitmap(float x, float y, int mode, boolean markDraw) {
        Objects.requireNonNull(bitmap, "call bitmap() first");
        DSLogUtils.SetDsDataLog("printBitmap() start");
        TimeStamp timeStamp = new TimeStamp();
        int anchorX = 0, anchorY = 0;
        // With black mark paper, x and y are inches converted to dots by truncation, so x 0.5
        // gives anchorX 101. Otherwise a bitmap narrower than the paper is centred: paperWidth 576
        // and bitmap width 384 give anchorX 96.
        if (blackMark) {
            anchorX = (int) (x * 203);
            anchorY = (int) (y * 203);
        } else {
            if (bitmap.getWidth() < paperWidth) {
                anchorX = (paperWidth - bitmap.getWidth()) / 2;
                anchorY = 0;
            }
        }
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        getPrintLib().setBitmapGrayThreshold(grayscale);
        // The label is at least as wide as the bitmap, even when the bitmap is wider than the
        // paper.
        getPrintLib().setSize(Math.max(paperWidth,bitmap.getWidth()), bitmap.getHeight());
        // The image buffer is cleared once, before the copy loop, and not again between copies.
        getPrintLib().clearImageBuffer();
        for (int i = 0; i < copies; i++) {
            // Mode 1 draws with the gray threshold set above; every other mode value takes the
            // Bayer path.
            if (mode == 1) {
                getPrintLib().printBitmap(anchorX, anchorY, bitmap, markDraw);
                if (!getPrintLib().print()) {
                    DSLogUtils.SetDsDataLog("printBitmap() failed");
                    return Result.ERR("printBitmap() send data failed", timeStamp.build());
                }
            } else {
                getPrintLib().printBitmapBayer(anchorX, anchorY, bitmap, markDraw);
                if (!getPrintLib().print()) {
                    DSLogUtils.SetDsDataLog("printBitmap() failed");
                    return Result.ERR("printBitmapBayer() send data failed", timeStamp.build());
                }
            }
        }
        DSLogUtils.SetDsDataLog("printBitmap() finish");
        // The shared bitmap is cleared only on success; an early error return leaves it set.
        bitmap = null;
        return Result.OK(timeStamp.build());
    }


    @Override
    public Result printPDF(float x, float y, int mode) {

        Objects.requireNonNull(pdfProcessor, "pdfProcessor must not be null");
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printPDF() start");
        try {
            // Orientation must reach the processor before any page is rendered.
            pdfProcessor.portrait = portrait;
            int anchorX = 0, anchorY = 0;
            if (blackMark) {
                anchorX = (int) (x * 203);
                anchorY = (int) (y * 203);
                // Page size in dots comes from the black mark paper inches, so 2 by 1 inch gives
                // 406 by 203.
                float pageWidth = blackMarkPaperWidthInch * 203.0F;
                float pageHeight = blackMarkPaperHeightInch * 203.0F;
                pdfProcessor.createWithBlack((int) pageWidth, (int) pageHeight);
            } else {
                int pageWidth = paperWidth;
                // The page height is scaled by the same ratio that maps the PDF page width to the
                // paper width.
                int pageHeight = (int) ((paperWidth / pdfProcessor.pageSize.x) * pdfProcessor.pageSize.y);
                // The rendered page is used only to work out horizontal centring, as in
                // printBitmap.
                Bitmap page = pdfProcessor.create(pageWidth, pageHeight);
                if (page.getWidth() < paperWidth) {
                    anchorX = (paperWidth - page.getWidth()) / 2;
                    anchorY = 0;
                }
            }

            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().setBitmapGrayThreshold(grayscale);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

            DLog.i(TAG, "copies" + copies);
            // a cancel or a send failure stops all remaining copies
            copiesLoop:
            for (int i = 0; i < copies; i++) {
                DLog.i(TAG, "start print" + i);
                // Each copy renders every page again through next(); the index reset after this
                // loop makes the next copy start from the first page.
                for (int k = 0; k < pdfProcessor.pageCount; k++) {
                    if (cancel.get()) {
                        DLog.i(TAG, "cancel task");
                        break copiesLoop;
                    }
                    bitmap = pdfProcessor.next();

                    DLog.i(TAG, "bitmap:" + bitmap.getWidth() + "*" + bitmap.getHeight());
                    // A blank final page is skipped rather than sent as an empty label.
                    if (pdfProcessor.isLastPage() && BitmapUtils.isEmpty(bitmap)) {
                        DLog.i(TAG, "last page is empty, finish print");
                        continue;
                    }

                    Date sendStart = new Date();

                    // Code that needs time calculation
                    String sendStartText = df.format(sendStart);
                    DLog.i(TAG, "send data:" + pdfProcessor.getIndex() + " " + sendStartText);
                    // Size is set per page because each rendered page bitmap can have different
                    // dimensions.
                    getPrintLib().setSize(Math.max(paperWidth,bitmap.getWidth()), bitmap.getHeight());
                    getPrintLib().clearImageBuffer();
                    if (mode == 1) {
                        // The gray threshold is reapplied before each page in mode 1.
                        printLib.setBitmapGrayThreshold(grayscale);
                        getPrintLib().printBitmap(anchorX, anchorY, bitmap, false);
                        if (!getPrintLib().print()) {
                            DSLogUtils.SetDsDataLog("printPDF() failed");
                            // A failed send stops every remaining copy and the job reports it.
                            return Result.ERR("printPDF() send data failed", timeStamp.build());
                        }
                    } else {
                        getPrintLib().printBitmapBayer(anchorX, anchorY, bitmap, false);
                        if (!getPrintLib().print()) {
                            DSLogUtils.SetDsDataLog("printPDF() failed");
                            return Result.ERR("printPDF() send data failed", timeStamp.build());
                        }
                    }
                    Date sendEnd = new Date();
                    String sendEndText = df.format(sendEnd);
                    DSLogUtils.SetDsDataLog("finish data:" + pdfProcessor.getIndex() + " " + sendEndText);
                    DSLogUtils.SetDsDataLog("delta:" + pdfProcessor.getIndex() + " " + (sendEnd.getTime() - sendStart.getTime()));
                }
                pdfProcessor.index = 0;
                DSLogUtils.SetDsDataLog("printPDF() finish" + i);
            }
            return Result.OK(timeStamp.build());
        } catch (Throwable e) {
            DSLogUtils.SetDsDataLog("printPDF() failed");
            DLog.e(TAG, "an error occurred", e);
            return Result.ERR("an error occurred:" + e.getMessage(), timeStamp.build());
        } finally {
            // Clears the shared bitmap and destroys the processor on every exit, including
            // exceptions, so a later call needs a fresh one.
            bitmap = null;
            pdfProcessor.destroy();
        }
    }

    @Override
    public Result fontSetting(FontSetting setting) {
        TimeStamp timeStamp = new TimeStamp();
        // Only stored here; nothing is sent until printText uses these values.
        fontWidth = setting.doubleWidth ? 2 : 1;
        fontHeight = setting.doubleHeight ? 2 : 1;
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printHorizontalLine(float width, float height, float x, float y) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printHorizontalLine() start");
        boolean ret;
        for (int i = 0; i < copies; i++) {
            // The && chain stops at the first failing command, so a partial label is never printed
            // for that copy.
            // The label height is the bar's y offset plus its height, so the bar lies within it.
            ret = getPrintLib().setSize(paperWidth, (int) (y * 203.0F) + Math.round(height * 203.0F)) && getPrintLib().clearImageBuffer() &&
                    getPrintLib().printBar((int) (x * 203.0F), (int) (y * 203.0F), (int) (width * 203.0F), (int) (height * 203.0F)) &&
                    getPrintLib().print();
            if (!ret) {
                DLog.i(TAG, "printHorizontalLine send data ret:" + false);
                DSLogUtils.SetDsDataLog("printHorizontalLine() error");
                return Result.ERR("printHorizontalLine send data ret:" + false, timeStamp.build());
            }
        }
        DSLogUtils.SetDsDataLog("printHorizontalLine() end");
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printText(int rotate, float xMulti, float x, float y, String text) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printText() start");
        boolean ret;
        for (int i = 0; i < copies; i++) {
            // The label height is the y offset in dots plus 51 dots for one text line: y 0.25
            // gives round(50.75) 51, so the height is 102. Font index 0 is sent with the stored
            // width and height multipliers.
            ret = getPrintLib().setSize(paperWidth, Math.round(y * 203.0F) + 1 + 50) && getPrintLib().clearImageBuffer() &&
                    getPrintLib().printText((int) (x * 203.0F), (int) (y * 203.0F), 0, fontWidth, fontHeight, text) &&
                    getPrintLib().print();
            if (!ret) {
                DSLogUtils.SetDsDataLog("printText() error");
                return Result.ERR("printText() send data ret:" + false, timeStamp.build());
            }
        }
        DSLogUtils.SetDsDataLog("printText() end");
        return Result.OK(timeStamp.build());
    }


    @Override
    public Result printCode128(float x, float y, Code128Setting setting, String text) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printCode128() start");
        boolean ret;
        for (int i = 0; i < copies; i++) {
            // The label height is the barcode height, already in dots, plus the y offset in dots.
            // The human-readable line is enabled when hriPosition is above 0, and setting.width is
            // sent as both the narrow and the wide bar width.
            ret = getPrintLib().setSize(paperWidth, setting.height + (int) (y * 203.0F)) && getPrintLib().clearImageBuffer() &&
                    getPrintLib().printCode128((int) (x * 203.0F), (int) (y * 203.0F), setting.height, setting.hriPosition > 0,
                            0, setting.width, setting.width, text) &&
                    getPrintLib().print();
            if (!ret) {
                DSLogUtils.SetDsDataLog("printCode128() failed");
                return Result.ERR("code 128 send failed", timeStamp.build());
            }

        }
        DSLogUtils.SetDsDataLog("printCode128() end");
        return Result.OK(timeStamp.build());
    }


    @Override
    public Result printQRCode(float x, float y, QRCodeSetting setting, String text) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printQRCode() start");
        // Indexes 0 to 3 map to QR error correction levels L, M, Q and H; any other value is
        // rejected before anything is sent.
        String[] level = {"L", "M", "Q", "H"};
        if (setting.level < 0 || setting.level > 3) {
            return Result.ERR("QRCode level error", timeStamp.build());
        }
        String qrcodeLevel = level[setting.level];
        boolean ret;
        for (int i = 0; i < copies; i++) {
            // Unlike the other methods, the buffer is cleared before the size is set; the height
            // comes from qrLabelHeight.
            ret = getPrintLib().clearImageBuffer() &&
                    getPrintLib().setSize(paperWidth, qrLabelHeight(text, setting)) &&
                    getPrintLib().printQRCode((int) (x * 203.0F), (int) (y * 203.0F), qrcodeLevel, setting.size, text) &&
                    getPrintLib().print();
            if (!ret) {
                DSLogUtils.SetDsDataLog("printQRCode() failed");
                DLog.e(TAG, "QR code send failed");
                return Result.ERR("QR code send failed", timeStamp.build());
            }

        }
        DSLogUtils.SetDsDataLog("printQRCode() finish");
        return Result.OK(timeStamp.build());
    }

    /**
     * Estimates the label height in dots needed for a QR code from the text length and module
     * size, treating null text as length 0.
     */
    private int qrLabelHeight(String text, QRCodeSetting setting) {
        // 定义每个 QRCodeSetting 尺寸对应的 Label 高度
        int heightPerSetting = 4;
        // 定义 QRCodeSetting 尺寸对应 Label 高度的起始值
        int initHeight = 21;
        // 定义不同内容长度对应的 QRCodeSetting 尺寸
        int contentLength = (text != null) ? text.length() : 0;
        int qrVersion;
        // Length thresholds pick an estimated QR version. Past 646 characters the version is
        // ceil(length / 17) + 1, capped at 40, so 700 characters gives ceil(41.18) 42, plus 1 is
        // 43, and the cap makes it 40.
        if (contentLength <= 17) {
            qrVersion = 1;
        } else if (contentLength <= 32) {
            qrVersion = 2;
        } else if (contentLength <= 53) {
            qrVersion = 3;
        } else if (contentLength <= 78) {
            qrVersion = 4;
        } else if (contentLength <= 106) {
            qrVersion = 5;
        } else if (contentLength <= 134) {
            qrVersion = 6;
        } else if (contentLength <= 154) {
            qrVersion = 7;
        } else if (contentLength <= 192) {
            qrVersion = 8;
        } else if (contentLength <= 230) {
            qrVersion = 9;
        } else if (contentLength <= 271) {
            qrVersion = 10;
        } else if (contentLength <= 312) {
            qrVersion = 11;
        } else if (contentLength <= 364) {
            qrVersion = 12;
        } else if (contentLength <= 427) {
            qrVersion = 13;
        } else if (contentLength <= 489) {
            qrVersion = 14;
        } else if (contentLength <= 580) {
            qrVersion = 15;
        } else if (contentLength <= 646) {
            qrVersion = 16;
        } else {
            qrVersion = Math.min(40, (int) Math.ceil(contentLength / 17.0) + 1);
        }
        // 根据 QRCodeSetting 尺寸计算 Label 高度
        int modifier = contentLength > 300 ? 50 : contentLength >= 200 ? 30 : contentLength >= 100 ? 25 : contentLength > 50 ? 20 : 18;
        // For 20 characters at size 4: version 2 and modifier 18, so ((2 - 1) * 4 + 21) * 4 + 18 *
        // 4 = 100 + 72 = 172 dots.
        int labelHeight = ((qrVersion - 1) * heightPerSetting + initHeight) * setting.size + modifier * setting.size;
        // The height is capped at 3000 dots however long the text is.
        return Math.min(labelHeight, 3000);
    }

    @Override
    protected TSPL getPrintLib() {
        return (TSPL) printLib;
    }
}
