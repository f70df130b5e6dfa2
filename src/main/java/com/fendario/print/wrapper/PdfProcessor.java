/*
 * Renders the pages of a PDF file one at a time into a reused ARGB bitmap through MuPDFCore. A
 * caller opens it with a path, fixes the bitmap size with create or createWithBlack, then calls
 * next repeatedly; next renders the page at index, advances index and wraps to 0 once past
 * pageCount. Its package-private fields (portrait, index, pageSize, pageCount) are read and set
 * directly by the print code, and destroy releases the core.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;
import com.fendario.print.DLog;

import java.util.Objects;

public class PdfProcessor {
    MuPDFCore core;
    String path;
    int pageCount;
    int index;
    int start;
    boolean portrait;
    Cookie cookie;
    PointF pageSize;
    Bitmap bitmap;
    int paperWidth;
    int bmpWidth;
    int bmpHeight;

    public PdfProcessor(String path) {
        this.path = path;
        core = new MuPDFCore(Document.openDocument(path));
        pageCount = core.countPages();
        index = 0;
        cookie = new Cookie();
        pageSize = core.getPageSize(index);
    }

    /**
     * pageCount is taken from the caller as given and is not compared with the document's own
     * count.
     */
    public PdfProcessor(String path,int pageCount) {
        this.path = path;
        core = new MuPDFCore(Document.openDocument(path));
        this.pageCount = pageCount;
        index = 0;
        cookie = new Cookie();
        pageSize = core.getPageSize(index);
    }

    /**
     * A limitHeight of -1 keeps the page's aspect ratio. In portrait the smaller scale wins; when
     * height limits it, start is half the horizontal gap: page 612 by 792, width 576, limit 600
     * gives scale 0.758 and start 56. Otherwise start keeps its earlier value.
     */
    public Bitmap create(int paperWidth, int limitHeight) {
        this.paperWidth = paperWidth;
        if (limitHeight == -1) {
            limitHeight = (int) ((paperWidth / pageSize.x) * pageSize.y);
        }
        if (portrait) {
            float widthScale = (float) paperWidth / pageSize.x;
            float heightScale = (float) limitHeight / pageSize.y;
            float scale = Math.min(widthScale, heightScale);
            if (scale == heightScale) {
                float x = pageSize.x * scale;
                start = (int) (Math.abs((float) paperWidth - x) / 2);
            }
            bmpWidth = (int) (pageSize.x * scale);
            bmpHeight = (int) (pageSize.y * scale);
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        } else {
            // Landscape maps the page height onto paperWidth, so the bitmap is paperWidth wide and
            // as tall as the scaled page width.
            float scale = (float) paperWidth / pageSize.y;
            bmpHeight = this.paperWidth;
            bmpWidth = (int) (pageSize.x * scale);
            bitmap = Bitmap.createBitmap(bmpHeight, bmpWidth, Bitmap.Config.ARGB_8888);
        }
        DLog.i("PdfProcessor","offset:" + start + ",actWidth:" + this.paperWidth + ",paperWidth:" + bitmap.getWidth() + ",paperHeight:" + bitmap.getHeight());
        return bitmap;
    }

    /**
     * Makes the bitmap exactly the given label size; only the portrait branch resets start to 0.
     */
    public void createWithBlack(int paperWidth, int paperHeight) {
        this.paperWidth = paperWidth;
        if (paperHeight == -1) {
            paperHeight = (int) ((paperWidth / pageSize.x) * pageSize.y);
        }
        if (portrait) {
            bmpWidth = paperWidth;
            bmpHeight = paperHeight;
            start = 0;
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        } else {
            bmpWidth = paperWidth;
            bmpHeight = paperHeight;
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        }
        DLog.i("PdfProcessor","offset:" + start + ",actWidth:" + this.paperWidth + ",paperWidth:" + bitmap.getWidth() + ",paperHeight:" + bitmap.getHeight());
    }

    public boolean hasNext() {
        return index < pageCount;
    }

    public boolean isLastPage() {
        return index == pageCount;
    }

    public int getIndex() {
        return index;
    }

    /**
     * When start is positive, a new white paperWidth-wide bitmap holds the page shifted right by
     * start; otherwise the shared bitmap is returned and the next call overwrites it.
     */
    public Bitmap next() {
        Objects.requireNonNull(bitmap, "bitmap must not be null");
        if (index >= pageCount) {
            index = 0;
        }
        pageSize = core.getPageSize(index);
        core.drawPage(bitmap, index++, bmpWidth, bmpHeight, 0, 0, bmpWidth, bmpHeight,portrait,cookie);
        if (start > 0) {
            Bitmap centred = Bitmap.createBitmap(paperWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(centred);
            canvas.drawColor(Color.WHITE);
            canvas.translate(start, 0);
            canvas.drawBitmap(bitmap, 0, 0, null);
            return centred;
        } else {
            return bitmap;
        }
    }

    public void destroy() {
        core.onDestroy();
    }

}
