/*
 * Sends print jobs to a printer through an ESCPOS command object built on the given connection:
 * PDF pages, bitmaps, text, horizontal lines, Code 128 barcodes and QR codes. Each print method
 * repeats its work once per inherited copies count, stops at the first send that reports false,
 * and returns a Result built from a TimeStamp started on entry. Inch values become printer dots by
 * multiplying by 203, so 0.5 inch gives 101 dots. printPDF reads the inherited pdfProcessor and
 * printBitmap reads the inherited bitmap field, so each must be set before the call.
 */
package com.fendario.print.wrapper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.DLog;
import com.fendario.print.ESCPOS;
import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.DSLogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ESCPOSPrintFun extends BasePrintFun {
    private static final String TAG = "ESCPOSPrintFun";
    private SharedPreferences sharedPreferences;
    /**
     * The command object is stored in the inherited printLib field, which the methods here reach
     * through getPrintLib.
     */
    public ESCPOSPrintFun(IConnection connection) {
        printLib = new ESCPOS(connection);
    }

    @Override
    protected  ESCPOS getPrintLib(){
         return (ESCPOS) printLib;
    }


    @Override
    public Result printPDF(float offsetX, float offsetY,int grayscaleThreshold) {
        int left = 0, top = 0;
        // Sits before the try, so a null processor throws to the caller instead of producing a
        // Result, and the finally block does not run.
        Objects.requireNonNull(pdfProcessor, "pdfProcessor must not be null");
        TimeStamp timeStamp = new TimeStamp();
        try {
            pdfProcessor.portrait = portrait;
            if (blackMark) {
                // Offsets apply only in black-mark mode; without black mark, top stays 0 and left
                // is used only for centring.
                left = (int) (offsetX * 203);
                top = (int) (offsetY * 203);
                DLog.i(TAG, blackMarkPaperWidthInch + ":" + blackMarkPaperHeightInch);
                int blackMarkWidth = (int) (blackMarkPaperWidthInch * 203);
                int blackMarkHeight = (int) (blackMarkPaperHeightInch * 203);
                pdfProcessor.createWithBlack(blackMarkWidth, blackMarkHeight);
            } else {
                // Scales the page so its width matches paperWidth, keeping the aspect ratio for
                // the height limit: a 612 by 792 page on 576 dots gives scale 0.941 and height
                // 745.
                float scale = (float) paperWidth / pdfProcessor.pageSize.x;
                Bitmap page = pdfProcessor.create(paperWidth, (int) (pdfProcessor.pageSize.y * scale));
                // When create yields an image narrower than the paper, left centres it, so 560
                // dots on 576 gives left 8.
                if (page.getWidth() < paperWidth) {
                    left = (paperWidth - page.getWidth()) / 2;
                }
            }
            // Paper width and initialisation are sent once before any page, and initialisation
            // again after the loop, whatever the copies count.
            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().initializePrinter();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            DLog.i(TAG, "copies " + copies);
            DSLogUtils.SetDsDataLog("copies " + copies);
            // cancelling or a failed page stops all remaining copies; a failed page makes the job
            // an error
            boolean failed = false;
            // The label lets a cancel or a failed page leave both loops at once.
            copiesLoop:
            for (int i = 0; i < copies; ++i) {
                DSLogUtils.SetDsDataLog("printPDF() start" + i);
                // Starts at the processor's current index, which next advances; resetting it to 0
                // after each copy makes every later copy start at the first page.
                for (int j = pdfProcessor.index; j < pdfProcessor.pageCount; ++j) {
                    if (cancel.get()) {
                        DLog.i(TAG, "cancel task");
                        DSLogUtils.SetDsDataLog("cancel task");
                        break copiesLoop;
                    }

                    this.bitmap = pdfProcessor.next();
                    DLog.i(TAG,"bitmap:"+ bitmap.getWidth() + "*" + bitmap.getHeight());
                    // next has already advanced index, so isLastPage is true for the page just
                    // rendered; an empty final page is skipped and only the current copy ends, so
                    // later copies still print.
                    if (pdfProcessor.isLastPage() && BitmapUtils.isEmpty(bitmap)) {
                        DSLogUtils.SetDsDataLog("last page is empty, finish print");
                        break;
                    }
                    Date sendStart = new Date();
                    DLog.i(TAG, "send data:"+pdfProcessor.getIndex()+" "+simpleDateFormat.format(sendStart));
                    if (grayscaleThreshold == 1) {
                        this.printLib.setBitmapGrayThreshold(grayscale);
                        if (!getPrintLib().printBitmap(bitmap,left,top,false)) {
                            DLog.i(TAG, "Threshold print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            failed = true;
                            break copiesLoop;
                        }
                    }else {
                        if (!getPrintLib().printBitmapBayer(bitmap,left,top,false)) {
                            DLog.i(TAG, "Bayer print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            failed = true;
                            break copiesLoop;
                        }
                    }
                    Date sendEnd = new Date();
                    DSLogUtils.SetDsDataLog("finish data:"+pdfProcessor.getIndex()+" "+simpleDateFormat.format(sendEnd));
                    DSLogUtils.SetDsDataLog("delta:"+pdfProcessor.getIndex()+" "+(sendEnd.getTime()-sendStart.getTime()));
                }
                pdfProcessor.index = 0;
                DSLogUtils.SetDsDataLog("printPDF() end" + i);
            }
            getPrintLib().initializePrinter();
            return failed ? Result.ERR("printPDF() send data failed", timeStamp.build()) : Result.OK(timeStamp.build());
        } catch (Throwable e) {
            DSLogUtils.SetDsDataLog("printPDF() failed");
            return Result.ERR("an error occurred:" + e.getMessage(), timeStamp.build());
        } finally {
            // The shared bitmap field is cleared on every exit path so a later printBitmap()
            // without bitmap() fails its null check; the processor is destroyed on every exit too.
            bitmap = null;
            pdfProcessor.destroy();
        }
    }

    /**
     * Scales width and height by separate factors, so the aspect ratio changes when they differ:
     * 400 by 300 to 200 by 200 gives factors 0.5 and 0.667. The true argument asks for filtered
     * scaling.
     */
    public Bitmap setImgSize(Bitmap bitmap, int newWidth, int newHeight){
        // 获得图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

	@Override
	public Result printBitmap(float offsetX, float offsetY, int grayscaleThreshold,boolean ratio) {
		// Runs before any command is sent, so a missing bitmap throws to the caller.
		Objects.requireNonNull(bitmap, "call bitmap() first");

		TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printBitmap() start");
		int left = 0, top = 0;
		if (blackMark) {
			left = (int) (offsetX * 203);
			top = (int) (offsetY * 203);
		} else {
			if (bitmap.getWidth() < paperWidth) {
				left = (paperWidth - bitmap.getWidth()) / 2;
			}
		}
        getPrintLib().setPaperWidthInInch(paperWidthInch);

        getPrintLib().initializePrinter();
        // A failed send returns at once, skipping the final initialisation and leaving the bitmap
        // field set; only a full run clears it.
        for(int i = 0; i < copies; i++){
            if (grayscaleThreshold == 1) {
            	printLib.setBitmapGrayThreshold(grayscale);
                if (!getPrintLib().printBitmap(bitmap,left,top,ratio)) {//send data
                    DSLogUtils.SetDsDataLog("printBitmap() failed");
                    return Result.ERR("printBitmap() send data failed", timeStamp.build());
                }
            }else {
                if (!getPrintLib().printBitmapBayer(bitmap,left,top,ratio)) {//send data
                    DSLogUtils.SetDsDataLog("printBitmap() failed");
                    return Result.ERR("printBitmapBayer() send data failed", timeStamp.build());
                }
            }
        }
        DSLogUtils.SetDsDataLog("printBitmap() finish");
        getPrintLib().initializePrinter();
		bitmap = null;
		return Result.OK(timeStamp.build());

	}

    @Override
    public Result fontSetting(FontSetting fontSetting) {
        TimeStamp timeStamp = new TimeStamp();
        boolean ret = getPrintLib().setCharacterSize(fontSetting.doubleWidth ? 1 : 0,fontSetting.doubleHeight ? 1 : 0)
                & (getPrintLib().setUnderlineMode((byte)(fontSetting.underline ? 1:0)))
                & (getPrintLib().cancelKanjiMode());

        ret = ret & (getPrintLib().setEmphasizedMode(fontSetting.bold));

        DSLogUtils.SetDsDataLog("font setting ret:" + ret);

        if(ret) {
            return Result.OK(timeStamp.build());
        } else {
            return Result.ERR("font setting ret:false", timeStamp.build());
        }
    }

    @Override
    public Result printHorizontalLine(float length, float thickness,float x, float y) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printHorizontalLine() start");
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        for (int i = 0; i < copies; ++i) {
            if (!getPrintLib().printHorizontalLine((int)(length * 203),(int)(thickness * 203), (int)(x * 203), (int)(y * 203))) {
                DLog.i(TAG,"printHorizontalLine send data ret:false");
                DSLogUtils.SetDsDataLog("printHorizontalLine() failed");
                return Result.ERR("printHorizontalLine send data ret:false", timeStamp.build());
            }
        }

        DSLogUtils.SetDsDataLog("printHorizontalLine() finish");
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printText(int justification, float leftMargin, float absolutePosition,float lineFeed, String text) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printText() start");
        for (int i = 0; i < copies; ++i) {
            getPrintLib().printFeed(20);
            // 25.4 mm per inch over 0.125 mm per dot gives 203: motion units of one dot, the unit
            // of the feed, margin and position values below.
            getPrintLib().setMotionUnit((int)(25.4/0.125),(int)(25.4/0.125));
            // Resets character size to normal on every copy, so double width or height from
            // fontSetting does not carry into this text.
            getPrintLib().setCharacterSize(0,0);
            getPrintLib().setJustification(justification);
            getPrintLib().setLeftMargin((int)(leftMargin * 203));
            // Feeds the paper before the text; a lineFeed of 0.25 inch feeds 50 dots.
            getPrintLib().printFeed((int)(lineFeed * 203));
            getPrintLib().setAbsolutePosition((int)(absolutePosition * 203));
            getPrintLib().printText(text);
            getPrintLib().printCarriageReturn();
            getPrintLib().printFeed(20);
            if (!getPrintLib().printLineFeed()) {
                DLog.i(TAG,"printText() send data ret:false");
                DSLogUtils.SetDsDataLog("printText() failed");
                return Result.ERR("printText() send data ret:false", timeStamp.build());
            }
        }
        DSLogUtils.SetDsDataLog("printText() end");
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printCode128(float x, float y,Code128Setting code128Setting, String code128Data) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printCode128() start");
        for (int i = 0; i < copies; ++i) {
            if (!getPrintLib().printCode128Setting(code128Setting.height,code128Setting.width,code128Setting.hriPosition,code128Setting.hriFont)) {
                DSLogUtils.SetDsDataLog("printCode128() failed");
                return Result.ERR("code 128 setting failed", timeStamp.build());
            }
            if(!code128Data.isEmpty()) {
                // y feeds the paper down and x sets the horizontal start: x of 1 inch starts the
                // barcode at dot 203.
                getPrintLib().printFeed((int)(y * 203));
                getPrintLib().setAbsolutePosition((int)(x * 203));
                if(!getPrintLib().printCode128(code128Setting.codeType,code128Data)) {
                    DSLogUtils.SetDsDataLog("printCode128() failed");
                    return Result.ERR("code 128 send failed", timeStamp.build());
                }
            }
        }
        DSLogUtils.SetDsDataLog("printCode128() finish");
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printQRCode(float x, float y,QRCodeSetting qrCodeSetting, String qrCodeData) {
        TimeStamp timeStamp = new TimeStamp();
        DSLogUtils.SetDsDataLog("printQRCode() start");
        if (!getPrintLib().printQRCodeSetting(qrCodeSetting.mode,qrCodeSetting.size,qrCodeSetting.level)) {
            DSLogUtils.SetDsDataLog("printQRCode() failed");
            return Result.ERR("code 128 setting failed", timeStamp.build());
        }

        for (int i = 0; i < copies; ++i) {
            if(!qrCodeData.isEmpty()) {
                getPrintLib().printFeed((int)(y * 203));
                getPrintLib().setAbsolutePosition((int)(x * 203));
                if(!getPrintLib().printQRCode(qrCodeData)) {
                    DSLogUtils.SetDsDataLog("printQRCode() failed");
                    return Result.ERR("QR code send failed", timeStamp.build());
                }
            }
        }
        DSLogUtils.SetDsDataLog("printQRCode() finish");
        return Result.OK(timeStamp.build());
    }
}
