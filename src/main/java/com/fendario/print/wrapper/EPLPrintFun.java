/*
 * Drives an EPL printer library for bitmaps, PDF pages, horizontal lines, text, Code 128 and QR
 * codes, using the job state kept in the base class. Positions and sizes arrive in inches and
 * become dots by multiplying by 203. Each job sizes a page with setSize, clears the image buffer,
 * draws into it, and calls print to send it, with bitmap and PDF jobs also pushing paper width and
 * gray threshold first. Font multipliers chosen by fontSetting stay in fields and are applied by
 * later printText calls. Bitmap and PDF jobs set the shared bitmap to null when they finish.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.DLog;
import com.fendario.print.EPL;
import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class EPLPrintFun extends BasePrintFun {
    private static final String TAG = "EPLPrintFun";
    /**
     * Multipliers passed to printText; 1 is normal size and 2 doubles, set only by fontSetting.
     */
    private int fontWidth = 1;
    private int fontHeight = 1;


    /**
     * printLib is set to an EPL here, which getPrintLib relies on when it casts.
     */
    public EPLPrintFun(IConnection connection) {
        printLib = new EPL(connection);
    }
    /**
     * Stretches to exactly newWidth by newHeight with separate x and y factors, so the aspect
     * ratio can change, e.g. 400x200 to 800x100 gives sx 2 and sy 0.5.
     */
    private Bitmap setImgSize(Bitmap image, int newWidth, int newHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        float sx = ((float) newWidth / width);
        float sy = ((float) newHeight / height);
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        return Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    }
    @Override
    public Result printBitmap(float x, float y, int printMode, boolean markDraw) {
        Objects.requireNonNull(bitmap, "call bitmap() first");
        TimeStamp time = new TimeStamp();

        DSLogUtils.SetDsDataLog("printBitmap() start");
        int xDots = 0;
        int yDots = 0;
        // Black-mark mode places the bitmap at the caller's inch offset; otherwise x and y are
        // ignored and a narrower bitmap is centred, e.g. paperWidth 812 and width 600 give xDots
        // 106 while yDots stays 0.
        if (blackMark) {
            xDots = (int) (x * 203);
            yDots = (int) (y * 203);
        } else {
            if (bitmap.getWidth() < paperWidth) {
                xDots = (paperWidth - bitmap.getWidth()) / 2;
            }
        }
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        getPrintLib().setBitmapGrayThreshold(grayscale);
        // The canvas takes the larger of paper and bitmap width so a wide bitmap still fits; size
        // and buffer are set once, before the copy loop.
        getPrintLib().setSize(Math.max(paperWidth, bitmap.getWidth()), bitmap.getHeight());
        getPrintLib().clearImageBuffer();
        for (int i = 0; i < copies; i++) {
            // printMode 1 draws with the gray threshold set above; any other value takes the Bayer
            // path.
            if (printMode == 1) {
                getPrintLib().printBitmap(xDots, yDots, bitmap, markDraw);
                // send data
                if (!getPrintLib().print()) {
                    DSLogUtils.SetDsDataLog("printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed", time.build());
                }
            } else {
                getPrintLib().printBitmapBayer(xDots, yDots, bitmap, markDraw);
                // send data
                if (!getPrintLib().print()) {
                    DSLogUtils.SetDsDataLog("printBitmapBayer() send data failed");
                    return Result.ERR("printBitmapBayer() send data failed", time.build());
                }
            }
        }

        DSLogUtils.SetDsDataLog("printBitmap() finish");
        // Reached only on success, so an early ERR return leaves the bitmap set, while a
        // successful job needs a new bitmap() before the next printBitmap.
        bitmap = null;
        return Result.OK(time.build());
    }

    @Override
    public Result printPDF(float x, float y, int printMode) {
        Objects.requireNonNull(pdfProcessor, "pdfProcessor must not be null");
        TimeStamp time = new TimeStamp();

        try {
            // Orientation is copied onto the processor before any page is rendered.
            pdfProcessor.portrait = this.portrait;
            int xDots = 0;
            int yDots = 0;


            // Black-mark pages render at the label size in dots, e.g. 2x3 inches gives 406x609,
            // offset by x and y. Otherwise page height follows the PDF aspect ratio at paperWidth,
            // e.g. a 612x792 page at 812 dots scales by about 1.327 to 1050 dots high.
            if (blackMark) {
                xDots = (int) (x * 203);
                yDots = (int) (y * 203);
                float width = blackMarkPaperWidthInch * 203;
                float height = blackMarkPaperHeightInch * 203;
                pdfProcessor.createWithBlack((int) width, (int) height);

            } else {
                float scale = (float) paperWidth / pdfProcessor.pageSize.x;
                Bitmap page = pdfProcessor.create(paperWidth, (int) (pdfProcessor.pageSize.y * scale));
                if (page.getWidth() < paperWidth) {
                    xDots = (paperWidth - page.getWidth()) / 2;
                }
            }

            getPrintLib().setPaperWidthInInch(paperWidthInch);

            getPrintLib().setBitmapGrayThreshold(grayscale);
            SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            DSLogUtils.SetDsDataLog("copies"+copies);
            // 取消或发送失败时结束全部份数的打印
            copyLoop:
            for (int i = 0; i < copies; i++) {
                DSLogUtils.SetDsDataLog("start print " + i);
                for (int j = 0; j < pdfProcessor.pageCount; j++) {
                    // Checked before every page, so a cancel takes effect at the next page
                    // boundary, skips all remaining copies, and still returns OK.
                    if (cancel.get()) {
                        DSLogUtils.SetDsDataLog("cancel task");
                        break copyLoop;
                    }

                    bitmap = pdfProcessor.next();

                    DLog.i(TAG, "bitmap:" + bitmap.getWidth() + "*" + bitmap.getHeight());
                    DSLogUtils.SetDsDataLog("bitmap:"+bitmap.getWidth() + "*" + bitmap.getHeight());
                    if (pdfProcessor.isLastPage() && BitmapUtils.isEmpty(bitmap)) {
                        // 最后一页没有内容时不打印
                        DSLogUtils.SetDsDataLog("last page is empty, finish print");
                        continue;
                    }
                    Date timestamp = new Date();
                    DSLogUtils.SetDsDataLog("send data:" + pdfProcessor.getIndex() + " " + timeFormatter.format(timestamp));
                    // set page size
                    getPrintLib().setSize(Math.max(paperWidth, bitmap.getWidth()), bitmap.getHeight());
                    getPrintLib().clearImageBuffer();
                    if (printMode == 1) {
                        // printLib and getPrintLib() are the same object, so this reapplies the
                        // threshold before each threshold-mode page.
                        printLib.setBitmapGrayThreshold(grayscale);
                        getPrintLib().printBitmap(xDots, yDots, bitmap, false);

                        // send data
                        if (!getPrintLib().print()) {

                            DLog.i(TAG, "Threshold print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            // A failed send stops every remaining copy, and the call reports it.
                            return Result.ERR("printPDF() send data failed", time.build());
                        }
                    } else {
                        getPrintLib().printBitmapBayer(xDots, yDots, bitmap, false);

                        // send data
                        if (!getPrintLib().print()) {
                            DLog.i(TAG, "Bayer print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            return Result.ERR("printPDF() send data failed", time.build());
                        }
                    }

                    Date endTimestamp = new Date();
                    DLog.i(TAG, "finish data:" + pdfProcessor.getIndex() + " " + timeFormatter.format(endTimestamp));
                    DLog.i(TAG, "delta:" + pdfProcessor.getIndex() + " " + (endTimestamp.getTime() - timestamp.getTime()));


                }

                // next() advances the processor's index, so resetting it makes the next copy start
                // again from the first page.
                pdfProcessor.index = 0;
                DLog.i("TAG", "end print " + i);
            }
            return Result.OK(time.build());
        } catch (Throwable e) {
            DLog.e(TAG, "an error occurred", e);
            return Result.ERR("an error occurred:" + e.getMessage(), time.build());
        } finally {
            // Runs on success, error or cancel, so a PDF job never leaves the shared bitmap set nor
            // the processor open.
            bitmap = null;
            pdfProcessor.destroy();
        }


    }

    @Override
    public Result fontSetting(FontSetting setting) {
        TimeStamp time = new TimeStamp();
        // Only doubling is available: each flag maps to 2 or 1, and the values stay until the next
        // fontSetting call.
        fontWidth = setting.doubleWidth ? 2 : 1;
        fontHeight = setting.doubleHeight ? 2 : 1;
        DSLogUtils.SetDsDataLog("fontSetting() finish");
        return Result.OK(time.build());

    }

    @Override
    public Result printHorizontalLine(float length, float thickness, float x, float y) {
        TimeStamp time = new TimeStamp();
        DSLogUtils.SetDsDataLog("printHorizontalLine() start");
        // The page height is the line's y offset plus its thickness in dots, so the
        // line lies within it. The conversion is skipped after the first call that returns false.
        int lengthDots = (int) (length * 203);
        int thicknessDots = (int) (thickness * 203);

        for (int i = 0; i < copies; i++) {
            // Sizing repeats for every copy, e.g. y 0.5 and thickness 0.1 give 101 plus
            // round(20.3) = 121 dots, while thicknessDots truncates the same 20.3 to 20.
            boolean ret = getPrintLib().setSize(paperWidth, (int) (y * 203) + Math.round(thickness * 203))
                    && getPrintLib().clearImageBuffer()
                    && getPrintLib().lineDrawBlack((int) (x * 203), (int) (y * 203), lengthDots, thicknessDots)
                    && getPrintLib().print();

            if (!ret) {
                DSLogUtils.SetDsDataLog("printHorizontalLine() send data ret:" + ret);

                return Result.ERR("printHorizontalLine send data ret:" + ret, time.build());
            }
        }
        DSLogUtils.SetDsDataLog("printHorizontalLine() end");
        return Result.OK(time.build());
    }

    @Override
    public Result printText(int type, float angle, float x, float y, String text) {
        TimeStamp time = new TimeStamp();
        DSLogUtils.SetDsDataLog("printText() start");
        int xDots = (int) (x * 203);
        int yDots = (int) (y * 203);

        for (int i = 0; i < copies; i++) {
            // Page height is the rounded y in dots plus 51 regardless of font multipliers, e.g. y
            // 1 gives 203 + 1 + 50 = 254.
            boolean ret = getPrintLib().setSize(paperWidth, Math.round(y * 203) + 1 + 50)
                    && getPrintLib().clearImageBuffer()
                    && getPrintLib().printText(xDots, yDots, fontWidth, fontHeight, false, text)
                    && getPrintLib().print();

            if (!ret) {
                DSLogUtils.SetDsDataLog("printText() send data ret:" + ret);
                return Result.ERR("printText() send data ret:" + ret, time.build());
            }
        }
        DSLogUtils.SetDsDataLog("printText() end");
        return Result.OK(time.build());
    }

    @Override
    public Result printCode128(float x, float y, Code128Setting setting, String content) {
        TimeStamp time = new TimeStamp();

        DSLogUtils.SetDsDataLog("printCode128() start");
        for (int i = 0; i < copies; i++) {
            // setting.height and setting.width are used as dots without conversion, and any
            // hriPosition above 0 turns on the readable text, e.g. y 0.25 and height 80 give a 50
            // + 80 = 130 dot page.
            boolean ret = getPrintLib().setSize(paperWidth, (int) (y * 203) + setting.height)
                    && getPrintLib().clearImageBuffer()
                    && getPrintLib().printCode128((int) (x * 203), (int) (y * 203), setting.width, setting.height, setting.hriPosition > 0, content)
                    && getPrintLib().print();
            if (!ret) {
                DSLogUtils.SetDsDataLog("code 128 send failed");
                return Result.ERR("code 128 send failed", time.build());
            }
        }
        DSLogUtils.SetDsDataLog("printCode128() end");
        return Result.OK(time.build());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result printQRCode(float x, float y, QRCodeSetting setting, String data) {
        TimeStamp time = new TimeStamp();
        DSLogUtils.SetDsDataLog("printQRCode() start");
        // Levels outside 0 to 3 return ERR before anything is sent, so no copy prints.
        if (!(setting.level >= 0 && setting.level <= 3)) {
            return Result.ERR("QRCode level error", time.build());
        }

        for (int i = 0; i < copies; i++) {
            // setting.size is added straight to the page height in dots and is also passed as the
            // code size.
            boolean ret = getPrintLib().setSize(paperWidth, (int) (y * 203) + setting.size)
                    && getPrintLib().clearImageBuffer()
                    && getPrintLib().printQRCode((int) (x * 203), (int) (y * 203), setting.size, setting.level, data)
                    && getPrintLib().print();
            if (!ret) {
                DLog.e(TAG, "printQRCode() failed");
                DSLogUtils.SetDsDataLog("printQRCode()  failed");
                return Result.ERR("printQRCode()  failed", time.build());
            }
        }

        return Result.OK(time.build());
    }

    @Override
    protected EPL getPrintLib() {
        // The constructor sets printLib to an EPL, so this cast matches that assignment.
        return (EPL) printLib;
    }
}
