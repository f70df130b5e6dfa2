package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Draws pages of an opened PDF into Android bitmaps for PdfProcessor. The pages are rendered by
 * Apache PDFBox on a white background in RGB and copied into the bitmap as opaque ARGB pixels.
 */
class MuPDFCore {
    private final Document doc;
    private final PDFRenderer renderer;

    /**
     * Wraps an opened document; onDestroy() closes it.
     */
    MuPDFCore(Document doc) {
        this.doc = doc;
        this.renderer = new PDFRenderer(doc.getPDDocument());
    }

    /**
     * Returns the number of pages in the document.
     */
    public synchronized int countPages() {
        return doc.countPages();
    }

    /**
     * Returns the size of a page in PDF points (1/72 inch) as shown: the crop box (the media box
     * when there is none), with width and height swapped when the page is rotated by 90 or 270
     * degrees. An A4 page gives 595 x 842.
     */
    public synchronized PointF getPageSize(int page) {
        PDPage pdPage = doc.getPDDocument().getPage(page);
        PDRectangle box = pdPage.getCropBox();
        float w = box.getWidth();
        float h = box.getHeight();
        int rotation = ((pdPage.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new PointF(h, w);
        }
        return new PointF(w, h);
    }

    /**
     * Renders page scaled to pageW x pageH pixels, takes the patch (patchX, patchY, patchW,
     * patchH) of that rendering and writes it into bm starting at its top-left corner.
     * When portrait is false the patch is turned 90 degrees clockwise first, so it covers patchH
     * x patchW pixels of bm: the page's left edge becomes the bitmap's top row and the page's top
     * edge its right column. Pixels that fall outside bm are dropped.
     *
     * @return false if the cookie was aborted before the bitmap was written, true otherwise
     */
    public synchronized boolean drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX,
                                         int patchY, int patchW, int patchH, boolean portrait,
                                         Cookie cookie) {
        if (isAborted(cookie)) {
            return false;
        }
        int[] pixels = renderPatch(page, pageW, pageH, patchX, patchY, patchW, patchH, portrait);
        if (pixels == null) {
            // An empty patch leaves the bitmap as it is.
            return true;
        }
        if (isAborted(cookie)) {
            return false;
        }
        // After a landscape turn a row of the pixel array holds patchH pixels.
        int stride = portrait ? patchW : patchH;
        int rows = portrait ? patchH : patchW;
        int width = Math.min(stride, bm.getWidth());
        int height = Math.min(rows, bm.getHeight());
        if (width > 0 && height > 0) {
            bm.setPixels(pixels, 0, stride, 0, 0, width, height);
        }
        return true;
    }

    /**
     * Renders the patch of page as opaque ARGB pixels, row by row; in landscape the patch is
     * turned 90 degrees clockwise, giving patchW rows of patchH pixels. Returns null for an empty
     * patch.
     */
    int[] renderPatch(int page, int pageW, int pageH, int patchX, int patchY, int patchW,
                      int patchH, boolean portrait) {
        if (patchW <= 0 || patchH <= 0 || pageW <= 0 || pageH <= 0) {
            return null;
        }
        PointF size = getPageSize(page);
        // TYPE_INT_RGB is the image type PDFBox uses for ImageType.RGB.
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, patchW, patchH);
            // Only the patch is allocated: shifting the origin moves its corner to (0, 0).
            g.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new RuntimeException("cannot render page " + page + ": " + e.getMessage(), e);
        } finally {
            g.dispose();
        }
        int[] rgb = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        if (portrait) {
            return rgb;
        }
        // Clockwise turn: source pixel (x, y) lands in column patchH - 1 - y of row x.
        int[] turned = new int[rgb.length];
        for (int y = 0; y < patchH; y++) {
            int dstX = patchH - 1 - y;
            for (int x = 0; x < patchW; x++) {
                turned[x * patchH + dstX] = rgb[y * patchW + x];
            }
        }
        return turned;
    }

    /**
     * Closes the document; the core cannot draw afterwards.
     */
    public synchronized void onDestroy() {
        doc.destroy();
    }

    private static boolean isAborted(Cookie cookie) {
        return cookie != null && cookie.isAborted();
    }
}
