/*
 * Holds the job settings that the printer wrappers share, plus the current bitmap or PDF source,
 * which callers fill through chained setters before a subclass's print methods read them.
 * Subclasses assign printLib and expose it through getPrintLib, and every method here that reaches
 * the printer goes through that field, so it must be set first. Calls that talk to the printer
 * return a Result whose TimeStamp starts when the call begins, with OK or ERR chosen by the
 * library's boolean reply. scaleBitmap replaces the stored bitmap in place, so it must follow
 * bitmap().
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import com.fendario.print.BasePrint;
import com.fendario.print.DLog;
import com.fendario.print.connection.IConnection;
import com.fendario.print.status.PrinterStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base printfun implement
 */
public abstract class BasePrintFun implements IPrintFun {
    private static final String TAG = "BasePrintFun";
    /**
     * Library that every printer call goes through; the subclass constructor assigns it.
     */
    protected BasePrint printLib;
    protected PdfProcessor pdfProcessor;
    /**
     * Image for the next bitmap job: set by bitmap(), replaced by scaleBitmap and by each PDF page
     * during printPDF, and set to null by the subclass after printing.
     */
    protected Bitmap bitmap;
    /**
     * Copied onto the PdfProcessor when a PDF job starts.
     */
    protected boolean portrait = true;
    protected boolean blackMark;
    /**
     * Atomic so that setCancel from another thread is seen by a running job; the subclass PDF loop
     * polls it before each page.
     */
    protected AtomicBoolean cancel = new AtomicBoolean(false);
    protected int paperWidthInch;
    /**
     * Paper width in dots, derived only by setPaperWidthInch; it stays 0 until that is called, and
     * subclasses use it as the default canvas width.
     */
    protected int paperWidth;
    /**
     * Label size in inches, read only when blackMark is true.
     */
    protected float blackMarkPaperWidthInch;
    protected float blackMarkPaperHeightInch;
    protected int grayscale;
    /**
     * Defaults to 0, and every copy loop runs copies times, so nothing is sent until setCopies
     * gives a positive count.
     */
    protected int copies;//打印份数


    public BasePrintFun setCopies(int copies) {
        this.copies = copies;
        return this;
    }

    /**
     * Subclasses return printLib cast to their own library type, as EPLPrintFun does.
     */
    protected abstract BasePrint getPrintLib();

    public BasePrintFun setPortrait(boolean portrait) {
        this.portrait = portrait;
        return this;
    }


    public void setCancel(boolean cancel) {
        this.cancel.set(cancel);
    }

    public IConnection getConnection() {
        return printLib.getConnection();
    }

    public BasePrintFun setBlackMarkPaperWidthInch(float blackMarkPaperWidthInch) {
        this.blackMarkPaperWidthInch = blackMarkPaperWidthInch;
        return this;
    }

    public BasePrintFun setBlackMarkPaperHeightInch(float blackMarkPaperHeightInch) {
        this.blackMarkPaperHeightInch = blackMarkPaperHeightInch;
        return this;
    }

    public BasePrintFun setBlackMark(boolean blackMark) {
        this.blackMark = blackMark;
        return this;
    }

    public BasePrintFun setGrayscale(int grayscale) {
        this.grayscale = grayscale;
        return this;
    }

    /**
     * Each listed case is inches times 203, e.g. 3 gives 609 and 8 gives 1624; 4 and any unlisted
     * value such as 6 fall to 812, while paperWidthInch still keeps the raw value passed in.
     */
    public BasePrintFun setPaperWidthInch(int paperWidthInch) {
        this.paperWidthInch = paperWidthInch;

        switch (paperWidthInch) {
            case 3:
                this.paperWidth = 609;
                break;
            case 5:
                this.paperWidth = 1015;
                break;
            case 8:
                this.paperWidth = 1624;
                break;
            case 4:
            default:
                this.paperWidth = 812;
                break;
        }
        return this;
    }

    public Result switchToESCPOS() {
        TimeStamp timestamp = new TimeStamp();
        boolean ret = printLib.switchToESCPOS();
        return ret ? Result.OK(timestamp.build()) : Result.ERR("switch to ESCPOS failed", timestamp.build());
    }

    public Result switchToZPL() {
        TimeStamp timestamp = new TimeStamp();
        boolean ret = printLib.switchToZPL();
        return ret ? Result.OK(timestamp.build()) : Result.ERR("switch to ZPL failed", timestamp.build());
    }

    public Result switchToPDF() {
        TimeStamp timestamp = new TimeStamp();
        boolean ret = printLib.switchToPDF();
        return ret ? Result.OK(timestamp.build()) : Result.ERR("switch to PDF failed", timestamp.build());
    }

    public Result switchToIMG() {
        TimeStamp timestamp = new TimeStamp();
        boolean ret = printLib.switchToIMG();
        return ret ? Result.OK(timestamp.build()) : Result.ERR("switch to IMG failed", timestamp.build());
    }


    /**
     * Only the first len bytes of data go out, so a partly filled buffer can be sent; the log
     * records len even when the send fails.
     */
    public Result printData(byte[] data, int len) {
        TimeStamp timestamp = new TimeStamp();
        boolean ret = printLib.sendEqual(data, len);
        DLog.i("Print", "send data count: %d", len);
        return ret ? Result.OK(timestamp.build()) : Result.ERR("send data failed", timestamp.build());
    }


    /**
     * Set bitmap to be printed
     *
     * @param bitmap bitmap to be printed
     * @return IPrintFun
     */
    public BasePrintFun bitmap(Bitmap bitmap) {
        this.bitmap = Objects.requireNonNull(bitmap, "bitmap must not be null");
        return this;
    }


    /**
     * Streams the whole file once per copy, rewinding with seek(0) each time; the first failed
     * chunk ends the call with ERR, and an open or read IOException is logged and returned as ERR
     * with its message.
     */
    public Result sendFile(String filePath) {
        TimeStamp timestamp = new TimeStamp();
        try (RandomAccessFile accessFile = new RandomAccessFile(filePath, "r")) {
            byte[] buffer = new byte[100];
            int length = 0;

            for (int i = 0; i < copies; i++) {
                accessFile.seek(0);
                // read returns -1 at end of file, which ends the loop, and the last chunk can be
                // shorter than 100, so only length bytes are passed on.
                while ((length = accessFile.read(buffer)) > 0) {
                    if (!printLib.sendEqual(buffer, length)) {
                        return Result.ERR("send data failed", timestamp.build());
                    }
                }
                // 送纸
                printLib.sendEqual(new byte[]{0x0D, 0x0A}, 2);
            }

            return Result.OK(timestamp.build());
        } catch (IOException e) {
            DLog.e(TAG, "", e);
            return Result.ERR(e.getMessage(), timestamp.build());
        }
    }

    /**
     * Writes a JPEG at quality 100 into the shared Pictures directory under a
     * millisecond-timestamp name; any exception is logged and not rethrown.
     */
    void saveBitmapToLocal(Bitmap bitmap) {
        try {
            String imgName = "processed_bitmap_" + System.currentTimeMillis() + ".jpg";
            File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imgName);
            System.out.println("processed_bitmap_:" + localFile.getAbsolutePath());
            FileOutputStream out = new FileOutputStream(localFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            DLog.i(TAG, "Bitmap saved to: " + localFile.getAbsolutePath());
        } catch (Exception e) {
            DLog.e(TAG, "Error saving bitmap: " + e.getMessage());
        }
    }

    /**
     * 图片按纸张尺寸缩放
     */
    public BasePrintFun scaleBitmap() {
        Objects.requireNonNull(bitmap, "bitmap must not be null");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();

        // In black-mark mode the width and height scale separately to the label size in dots, e.g.
        // a 2x1 inch label with an 812x406 bitmap gives 406/812 and 203/406, both 0.5. Otherwise
        // one factor keeps the aspect ratio, e.g. paperWidth 812 and a 406x300 bitmap scale by 2
        // to 812x600.
        if (blackMark) {
            float scaleWidth = (blackMarkPaperWidthInch * 203) / width;
            float scaleHeight = (blackMarkPaperHeightInch * 203) / height;
            matrix.postScale(scaleWidth, scaleHeight);
        } else {
            float scale = (float) paperWidth / width;
            matrix.postScale(scale, scale);
        }

        // Passing true filters the resampled pixels; the result replaces the field, so later print
        // calls see the scaled image.
        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return this;
    }


    /**
     * Set pdf to be printed
     *
     * @param filePath pdf path
     * @return IPrintFun
     */
    public BasePrintFun pdf(String filePath) {
        Objects.requireNonNull(filePath, "path must not be null");
        // A new processor replaces any earlier one; the subclass printPDF reads it and destroys it
        // when the job ends.
        this.pdfProcessor = new PdfProcessor(filePath);
        return this;
    }

    /**
     * Set pdf to be printed
     *
     * @param filePath pdf path
     * @param pageCount number of pages to print, counted from the first
     * @return IPrintFun
     */
    public BasePrintFun pdf(String filePath, int pageCount) {
        // Same as pdf(String), but also passes a page count to PdfProcessor.
        Objects.requireNonNull(filePath, "path must not be null");
        this.pdfProcessor = new PdfProcessor(filePath, pageCount);
        return this;
    }

    /**
     * 获取当前打印机状态
     *
     * @return success, failed, error info is in the value
     */
    public Result getPrintStatus() {
        TimeStamp time = new TimeStamp();
        // A null reply means no status was read and gives ERR "failed"; otherwise bytes 0, 1 and 2
        // are each read, so the reply must hold at least three bytes.
        byte[] statusByte = printLib.getPrintStatus();
        String value = "";
        if (statusByte != null) {

            //第一个字节
            Boolean paper_jam_error = printLib.parseStatus(statusByte[0], PrinterStatus.STATE_ONE_PAPER_JAM_ERROR);//卡纸检测
            Boolean paper_lack_error = printLib.parseStatus(statusByte[0], PrinterStatus.STATE_ONE_PAPER_LACK);//缺纸检测
            Boolean cutter_error = printLib.parseStatus(statusByte[0], PrinterStatus.STATE_ONE_CUTTER_ERROR);//切刀出错判断标志
            Boolean device_busy = printLib.parseStatus(statusByte[0], PrinterStatus.STATE_ONE_DEVICE_BUSY);//设备忙判断标志
            //第2个字节
            Boolean cacheNotEmpty = printLib.parseStatus(statusByte[1], PrinterStatus.STATE_TWO_CACHE_NO_EMPTY);
            //第3个字节
            Boolean tan_error = printLib.parseStatus(statusByte[2], PrinterStatus.STATE_TAN_ERROR);//碳带出错
            Boolean printer_up_error = printLib.parseStatus(statusByte[2], PrinterStatus.STATE_THREE_PRINTER_UP);//打印头抬起出错
            // Paper type is the one flag rendered as text instead of true or false.
            String type = printLib.parseStatus(statusByte[2], PrinterStatus.STATE_THREE_PAPER_TYPE) ? "标签纸" : "连续纸";//纸张类型
            Boolean cutter = printLib.parseStatus(statusByte[2], PrinterStatus.STATE_ONE_CUTTER_STATUS);//切刀状态
            Boolean POWER_RESET = printLib.parseStatus(statusByte[2], PrinterStatus.STATE_THREE_POWER_RESET);//电源复位
            Boolean printer_hot = printLib.parseStatus(statusByte[2], PrinterStatus.STATE_THREE_PRINTER_HOT);//打印头过热


            // The flags are joined into one readable line in the OK value rather than returned as
            // separate fields.
            value = "卡纸出错: " + paper_jam_error + " /缺纸: " + paper_lack_error + " /切刀出错：" +
                    cutter_error + " /设备忙：" + device_busy + " /缓冲非空：" + cacheNotEmpty + " /碳带出错：" +
                    tan_error + " /打印头抬起：" + printer_up_error + " /纸张类型：" + type + " /切刀状态："
                    + cutter + " /电源复位：" + POWER_RESET + " /打印头过热：" + printer_hot;
            return Result.OK(value, time.build());
        } else {
            return Result.ERR("failed", time.build());
        }
    }
}
