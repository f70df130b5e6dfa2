/*
 * Sends bitmaps, rendered PDF pages, lines, text, Code 128 barcodes and QR codes to a ZPL printer
 * through the ZPL library built on the given connection, converting inches to dots at 203 dots per
 * inch. Each drawing method wraps its content in a label start and end pair and repeats it once
 * per copy, returning Result.OK or Result.ERR with a timestamp. Bitmap and PDF printing read
 * shared state from the base class (bitmap, pdfProcessor, paperWidth, copies, blackMark,
 * grayscale, cancel), so the bitmap or processor must be set before the call. printMode 1 sends
 * through printBitmap, any other value through printBitmapBayer.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.DLog;
import com.fendario.print.ZPL;
import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * ZPL 打印功能实现
 */
public class ZPLPrintFun extends BasePrintFun {
    private static final String TAG = "ZPLPrintFun";

    public ZPLPrintFun(IConnection conn) {
        this.printLib = new ZPL(conn);
    }

    @Override
    protected ZPL getPrintLib() {
        // The cast holds because the constructor assigns a ZPL instance to printLib.
        return (ZPL) printLib;
    }

    /**
     * 缩放 Bitmap 到指定尺寸
     * 
     * @param bitmap    源 Bitmap
     * @param newWidth  目标宽度
     * @param newHeight 目标高度
     * @return 缩放后的 Bitmap
     */
    private Bitmap setImgSize(Bitmap bitmap, int newWidth, int newHeight) {
        // 获得图片的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        // Float division gives the ratio per axis, so scaling a 400 by 300 bitmap to 200 by 150
        // yields 0.5 on both axes; the filter flag in createBitmap smooths the resampled pixels.
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    @Override
    public Result printBitmap(float marginLeftAndRightInInch, float marginTopAndBottomInInch, int printMode,
            boolean markDraw) {
        // Throws a NullPointerException with this message when no bitmap has been set.
        Objects.requireNonNull(bitmap, "call bitmap() first");
        DSLogUtils.SetDsDataLog("printBitmap() start");
        TimeStamp ts = new TimeStamp();
        // 计算左右和上下边距（点数）
        int horizontalMarginInDots;
        int verticalMarginInDots;
        // On black mark paper the caller's margins are used, truncated to whole dots, so 0.1 inch
        // gives 20 dots.
        if (blackMark) {
            horizontalMarginInDots = (int) (marginLeftAndRightInInch * 203);
            verticalMarginInDots = (int) (marginTopAndBottomInInch * 203);
        } else {
            // 连续纸模式：计算水平居中偏移
            if (bitmap.getWidth() < paperWidth) {
                // Centres a narrow bitmap on continuous paper, e.g. paperWidth 576 and bitmap
                // width 400 give (576 - 400) / 2 = 88 dots; a bitmap at least as wide as the paper
                // starts at 0.
                horizontalMarginInDots = (paperWidth - bitmap.getWidth()) / 2;
            } else {
                horizontalMarginInDots = 0;
            }
            verticalMarginInDots = 0;
        }
        // Every copy resends the whole label setup, and the label length equals the bitmap height
        // in dots.
        for (int copy = 0; copy < copies; copy++) {
            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().setBitmapGrayThreshold(grayscale);
            getPrintLib().setLabelStart();
            getPrintLib().setLabelWidth(paperWidth);
            getPrintLib().setLabelLength(bitmap.getHeight());
            if (printMode == 1) {
                getPrintLib().printBitmap(horizontalMarginInDots, verticalMarginInDots, bitmap, markDraw);
                // Only the result of setLabelEnd is checked; on failure the remaining copies are
                // skipped and the bitmap field is left set because the clearing below is not
                // reached.
                if (!getPrintLib().setLabelEnd()) {
                    DSLogUtils.SetDsDataLog("printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed", ts.build());
                }
            } else {
                getPrintLib().printBitmapBayer(horizontalMarginInDots, verticalMarginInDots, bitmap, markDraw);
                if (!getPrintLib().setLabelEnd()) {
                    DSLogUtils.SetDsDataLog("printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed", ts.build());
                }
            }
        }
        DSLogUtils.SetDsDataLog("printBitmap() end");
        // Cleared only on success, so the next bitmap print needs a new bitmap.
        bitmap = null;
        return Result.OK(ts.build());
    }

    @Override
    public Result printPDF(float marginLeftAndRightInInch, float marginTopAndBottomInInch, int printMode) {
        Objects.requireNonNull(pdfProcessor, "pdfProcessor must not be null");
        TimeStamp ts = new TimeStamp();
        try {
            // The orientation must be copied before rendering so that create or createWithBlack
            // uses it.
            pdfProcessor.portrait = portrait;
            // 计算左右和上下边距（点数）
            int horizontalMarginInDots;
            int verticalMarginInDots;
            if (blackMark) {
                horizontalMarginInDots = (int) (marginLeftAndRightInInch * 203);
                verticalMarginInDots = (int) (marginTopAndBottomInInch * 203);
                // 计算黑标纸实际可用宽高
                float blackMarkWidth = blackMarkPaperWidthInch * 203;
                float blackMarkHeight = blackMarkPaperHeightInch * 203;
                // The black mark paper size is turned into dots before rendering, e.g. 2 inches
                // gives 406 dots.
                pdfProcessor.createWithBlack((int) blackMarkWidth, (int) blackMarkHeight);
            } else {
                // 连续纸模式：按纸宽缩放页面
                float scale = paperWidth / pdfProcessor.pageSize.x;
                Bitmap tmpBitmap = pdfProcessor.create(paperWidth, (int) (pdfProcessor.pageSize.y * scale));
                // 计算水平居中偏移
                if (tmpBitmap.getWidth() < paperWidth) {
                    // Centering uses the rendered bitmap's width, not the page size.
                    horizontalMarginInDots = (paperWidth - tmpBitmap.getWidth()) / 2;
                } else {
                    horizontalMarginInDots = 0;
                }
                verticalMarginInDots = 0;
            }
            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().setBitmapGrayThreshold(grayscale);
            // Used only to timestamp the send of each page in the logs.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            DSLogUtils.SetDsDataLog("copies" + copies);
            // 取消或发送失败时结束全部份数的打印
            copyLoop:
            for (int copy = 0; copy < copies; copy++) {
                DSLogUtils.SetDsDataLog("printPDF() start" + copy);
                for (int i = 0; i < pdfProcessor.pageCount; i++) {
                    // Cancellation is checked before each page, so a page already being sent
                    // finishes; breaking out still reaches the OK result below.
                    if (cancel.get()) {
                        DSLogUtils.SetDsDataLog("cancel task");
                        break copyLoop;
                    }
                    bitmap = pdfProcessor.next();
                    DLog.i(TAG, "bitmap:" + bitmap.getWidth() + "*" + bitmap.getHeight());
                    // Only the last page is skipped when blank; blank pages elsewhere are still
                    // printed.
                    boolean isEmpty = pdfProcessor.isLastPage()
                            && BitmapUtils.isEmpty(bitmap);
                    if (isEmpty) {
                        DLog.i(TAG, "last page is empty, finish print");
                        continue;
                    }
                    Date sendStart = new Date();
                    DLog.i(TAG, "send data:" + pdfProcessor.getIndex() + " "
                            + fmt.format(sendStart));
                    if (printMode == 1) {
                        getPrintLib().setLabelStart();
                        // Sets the gray threshold again inside the label so it applies to this
                        // page's threshold rendering.
                        printLib.setBitmapGrayThreshold(grayscale);
                        getPrintLib().setLabelWidth(bitmap.getWidth());
                        getPrintLib().setLabelLength(bitmap.getHeight());
                        getPrintLib().printBitmap(horizontalMarginInDots, verticalMarginInDots, bitmap, false);
                        boolean ret = getPrintLib().setLabelEnd();
                        if (!ret) {
                            DLog.i(TAG, "Threshold print pdf " + pdfProcessor.getIndex() +
                                    "/" + copies + " (page/copy) failed");
                            // A failed send ends all copies at once and the job reports it.
                            return Result.ERR("printPDF() send data failed", ts.build());
                        }
                    } else {
                        getPrintLib().setLabelStart();
                        getPrintLib().setLabelWidth(bitmap.getWidth());
                        getPrintLib().setLabelLength(bitmap.getHeight());
                        getPrintLib().printBitmapBayer(horizontalMarginInDots, verticalMarginInDots, bitmap, false);

                        boolean ret = getPrintLib().setLabelEnd();
                        if (!ret) {
                            DLog.i(TAG, "Bayer print pdf " + pdfProcessor.getIndex() +
                                    "/" + copies + " (page/copy) failed");
                            return Result.ERR("printPDF() send data failed", ts.build());
                        }
                    }
                    Date sendEnd = new Date();
                    DSLogUtils.SetDsDataLog("finish data:" + pdfProcessor.getIndex() + " "
                            + fmt.format(sendEnd));
                    DSLogUtils.SetDsDataLog("delta:" + pdfProcessor.getIndex() + " " + (sendEnd.getTime() - sendStart.getTime()));
                }
                // Resets the processor's index to 0 before the next copy walks the pages again.
                pdfProcessor.index = 0;
                DLog.i("TAG", "end print " + copy);
            }
            DSLogUtils.SetDsDataLog("printPDF() finish");
        } catch (Throwable t) {
            DSLogUtils.SetDsDataLog("printPDF() an error occurred:" + t.getMessage());
            return Result.ERR("an error occurred:" + t.getMessage(), ts.build());
        } finally {
            // The shared bitmap field is cleared and the processor destroyed on every exit, so each
            // print call needs a new bitmap.
            bitmap = null;
            pdfProcessor.destroy();
        }
        return Result.OK(ts.build());
    }

    @Override
    public Result fontSetting(FontSetting fontSetting) {
        // Always returns ERR; nothing is sent to the printer.
        TimeStamp ts = new TimeStamp();
        DSLogUtils.SetDsDataLog("ZPL does not support font settings");
        return Result.ERR("ZPL does not support font settings", ts.build());
    }

    @Override
    public Result printHorizontalLine(float lineLengthInInch, float lineWidthInInch, float startXInInch,
            float startYInInch) {
        TimeStamp ts = new TimeStamp();
        DSLogUtils.SetDsDataLog("printHorizontalLine() start");
        for (int copy = 0; copy < copies; copy++) {
            // The short-circuit chain stops at the first call that fails, so a label may be
            // started and never ended. The label is as long as the line, or as its y offset plus
            // its thickness where that is more, so the line lies within it.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(Math.max((int) (203 * lineLengthInInch),
                            (int) (203 * startYInInch) + (int) (203 * lineWidthInInch)))
                    && getPrintLib().printHLine((int) (203 * startXInInch), (int) (203 * startYInInch),
                            (int) (203 * lineLengthInInch), (int) (203 * lineWidthInInch))
                    && getPrintLib().setLabelEnd();
            // A failure on any copy returns at once and skips the copies after it.
            if (!ret) {
                DSLogUtils.SetDsDataLog("printHorizontalLine() failed");
                return Result.ERR("printHorizontalLine send data ret:false", ts.build());
            }
        }
        DSLogUtils.SetDsDataLog("printHorizontalLine() end");
        return Result.OK(ts.build());
    }

    @Override
    public Result printText(int font, float height, float marginLeftInInch, float marginVerInInch, String text) {
        TimeStamp ts = new TimeStamp();
        DSLogUtils.SetDsDataLog("printText() start");
        for (int copy = 0; copy < copies; copy++) {
            // The label length is the vertical offset plus 51 dots, e.g. 0.25 inch gives
            // round(50.75) + 1 + 50 = 102 dots; the text is always drawn with a fixed 1.5
            // magnification on both axes.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(Math.round(marginVerInInch * 203) + 1 + 50)
                    && getPrintLib().printText((int) (marginLeftInInch * 203), (int) (marginVerInInch * 203),
                            1.5, 1.5, text)
                    && getPrintLib().setLabelEnd();
            if (!ret) {
                DLog.i(TAG, "printText() send data ret:false");
                DSLogUtils.SetDsDataLog("printText() failed");
                return Result.ERR("printText() send data ret:false", ts.build());
            }
        }
        DSLogUtils.SetDsDataLog("printText() end");
        return Result.OK(ts.build());
    }

    @Override
    public Result printCode128(float marginLeft, float marginTop, Code128Setting code128Setting, String text) {
        TimeStamp ts = new TimeStamp();
        DSLogUtils.SetDsDataLog("printCode128() start");
        for (int copy = 0; copy < copies; copy++) {
            // Label length and bar height are both height times 8 dots, e.g. height 10 gives 80
            // dots; the top margin is not added to the label length. hriPosition 0 turns the first
            // flag off, 1 sets both flags, and any other value sets only the first.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(code128Setting.height * 8)
                    && getPrintLib().printCode128((int) (marginLeft * 203), (int) (marginTop * 203),
                            code128Setting.height * 8, 1, 1,
                            code128Setting.hriPosition != 0,
                            code128Setting.hriPosition == 1,
                            text)
                    && getPrintLib().setLabelEnd();
            if (!ret) {
                DSLogUtils.SetDsDataLog("printCode128() failed");
                return Result.ERR("code 128 send failed", ts.build());
            }
        }
        DSLogUtils.SetDsDataLog("printCode128() end");
        return Result.OK(ts.build());
    }

    @Override
    public Result printQRCode(float marginLeftInInch, float marginTopInInch, QRCodeSetting qrCodeSetting, String url) {
        TimeStamp ts = new TimeStamp();
        char level;
        // Maps the setting to a QR error correction level: 0 is L, 1 is M, 3 is H, and 2 or any
        // other value falls to Q.
        switch (qrCodeSetting.level) {
            case 0:
                level = 'L';
                break;
            case 1:
                level = 'M';
                break;
            case 3:
                level = 'H';
                break;
            default:
                level = 'Q';
                break;
        }
        DSLogUtils.SetDsDataLog("printQRCode() start");
        for (int copy = 0; copy < copies; copy++) {
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(qrLabelHeight(url, qrCodeSetting))
                    && getPrintLib().printQRCode((int) (marginLeftInInch * 203),
                            (int) (marginTopInInch * 203),
                            qrCodeSetting.size, level, url)
                    && getPrintLib().setLabelEnd();
            if (!ret) {
                DSLogUtils.SetDsDataLog("printQRCode() failed");
                return Result.ERR("QR code send failed", ts.build());
            }
        }
        DSLogUtils.SetDsDataLog("printQRCode() end");
        return Result.OK(ts.build());
    }

    private int qrLabelHeight(String url, QRCodeSetting qrCodeSetting) {
        // A null URL counts as length 0, which picks version 1.
        int len = url != null ? url.length() : 0;
        int qrVersion;
        // Picks a QR version from the content length in characters, e.g. 40 characters fall in the
        // 53 bucket and give version 3.
        if (len <= 17) {
            qrVersion = 1;
        } else if (len <= 32) {
            qrVersion = 2;
        } else if (len <= 53) {
            qrVersion = 3;
        } else if (len <= 78) {
            qrVersion = 4;
        } else if (len <= 106) {
            qrVersion = 5;
        } else if (len <= 134) {
            qrVersion = 6;
        } else if (len <= 154) {
            qrVersion = 7;
        } else if (len <= 192) {
            qrVersion = 8;
        } else if (len <= 230) {
            qrVersion = 9;
        } else if (len <= 271) {
            qrVersion = 10;
        } else if (len <= 312) {
            qrVersion = 11;
        } else if (len <= 364) {
            qrVersion = 12;
        } else if (len <= 427) {
            qrVersion = 13;
        } else if (len <= 489) {
            qrVersion = 14;
        } else if (len <= 580) {
            qrVersion = 15;
        } else if (len <= 646) {
            qrVersion = 16;
        } else {
            // Past 646 characters the version grows by one per 17 characters and is capped at 40,
            // e.g. 700 characters give ceil(41.18) + 1 = 43, capped to 40.
            qrVersion = Math.min(40, (int) Math.ceil(len / 17.0) + 1);
        }
        // A QR symbol of version v is 21 + 4 * (v - 1) modules per side, so version 3 gives 29
        // modules.
        int qrSideModules = (qrVersion - 1) * 4 + 21;
        // Extra height per module unit, chosen by content length, is added below the symbol as
        // margin.
        int baseHeightPerModule;
        if (len > 300) {
            baseHeightPerModule = 50;
        } else if (len >= 200) {
            baseHeightPerModule = 30;
        } else if (len >= 100) {
            baseHeightPerModule = 25;
        } else if (len > 50) {
            baseHeightPerModule = 20;
        } else {
            baseHeightPerModule = 18;
        }
        int baseExtraHeight = qrCodeSetting.size * baseHeightPerModule;
        // Example: 40 characters at size 4 give 29 * 4 + 4 * 18 = 188 dots.
        int labelHeight = qrSideModules * qrCodeSetting.size + baseExtraHeight;
        // Capped at 3000 dots so very long content cannot request an unbounded label.
        return Math.min(labelHeight, 3000);
    }

    private int estimateQRContentHeight(String url, int moduleSize) {
        // Returns extra height in module units from the content length, e.g. 30 characters with
        // moduleSize 5 give 40; a null or short URL of up to 10 characters gives 0.
        int len = url != null ? url.length() : 0;
        if (len <= 10)
            return 0;
        else if (len <= 20)
            return moduleSize * 4;
        else if (len <= 50)
            return moduleSize * 8;
        else if (len <= 100)
            return moduleSize * 16;
        else
            return moduleSize * 24;
    }
}
