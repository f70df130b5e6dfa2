package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

/**
 * Draws pages of an opened PDF into Android bitmaps for PdfProcessor, through MuPDF's draw device.
 */
class MuPDFCore {
    private final Document doc;

    /**
     * Wraps an opened document; onDestroy() closes it.
     */
    MuPDFCore(Document doc) {
        this.doc = doc;
    }

    /**
     * Returns the number of pages in the document.
     */
    public synchronized int countPages() {
        return doc.countPages();
    }

    /**
     * Returns the size of a page in PDF points (1/72 inch) as shown, its own rotation applied: an
     * A4 page gives 595 x 842.
     */
    public synchronized PointF getPageSize(int page) {
        Page p = doc.loadPage(page);
        try {
            Rect b = p.getBounds();
            return new PointF(b.x1 - b.x0, b.y1 - b.y0);
        } finally {
            p.destroy();
        }
    }

    /**
     * Clears bm to white, renders page scaled to pageW x pageH pixels and writes the patch
     * (patchX, patchY, patchW, patchH) of that rendering into bm starting at its top-left corner.
     * When portrait is false the page is turned 90 degrees clockwise first, so the patch covers
     * patchH x patchW pixels of bm: the page's left edge becomes the bitmap's top row and the
     * page's top edge its right column. Pixels that fall outside bm are dropped; nothing is drawn
     * once the cookie has been aborted.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX,
                                      int patchY, int patchW, int patchH, boolean portrait,
                                      Cookie cookie) {
        Page p = doc.loadPage(page);
        AndroidDrawDevice dev = null;
        try {
            Rect b = p.getBounds();
            Matrix ctm = Matrix.Translate(-b.x0, -b.y0)
                    .concat(Matrix.Scale(pageW / (b.x1 - b.x0), pageH / (b.y1 - b.y0)));
            // the patch's corner in device space, where the turned page spans pageH x pageW
            int x = patchX;
            int y = patchY;
            int w = patchW;
            int h = patchH;
            if (!portrait) {
                ctm.concat(Matrix.Rotate(90)).concat(Matrix.Translate(pageH, 0));
                x = pageH - patchY - patchH;
                y = patchX;
                w = patchH;
                h = patchW;
            }
            bm.eraseColor(Color.WHITE);
            dev = new AndroidDrawDevice(bm, x, y, x, y, x + w, y + h);
            p.run(dev, ctm, cookie);
            dev.close();
        } finally {
            if (dev != null) {
                dev.destroy();
            }
            p.destroy();
        }
    }

    /**
     * Closes the document; the core cannot draw afterwards.
     */
    public synchronized void onDestroy() {
        doc.destroy();
    }
}
