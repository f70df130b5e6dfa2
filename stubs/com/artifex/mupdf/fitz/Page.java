// Stand-in for MuPDF's fitz API (com.artifex.mupdf.fitz.Page), written for this project: only the
// members this project calls. Pages are drawn by Apache PDFBox, see Document.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * One page of a Document. Page space is in points (1/72 inch) with y going down, the page turned
 * by its own rotation, and its top-left corner at (0, 0).
 */
public class Page {
    private final Document doc;
    private final int number;

    Page(Document doc, int number) {
        this.doc = doc;
        this.number = number;
    }

    /**
     * Returns the page as shown: its crop box (the media box when there is none), with width and
     * height swapped when the page is rotated by 90 or 270 degrees. An A4 page gives
     * 0, 0, 595, 842.
     */
    public Rect getBounds() {
        PDPage page = doc.pdDocument.getPage(number);
        PDRectangle box = page.getCropBox();
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        boolean turned = rotation == 90 || rotation == 270;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(),
                turned ? box.getWidth() : box.getHeight());
    }

    /**
     * Draws the page through dev, page space mapped to device space by ctm. Nothing is drawn
     * when cookie has been aborted.
     */
    public void run(Device dev, Matrix ctm, Cookie cookie) {
        if (cookie != null && cookie.isAborted()) {
            return;
        }
        Graphics2D g = dev.target.createGraphics();
        try {
            // the target's pixel (0, 0) is the device's (xOrigin, yOrigin); drawing stays in the
            // device's patch
            g.translate(-dev.xOrigin, -dev.yOrigin);
            g.clip(new Rectangle(dev.patchX0, dev.patchY0, dev.patchX1 - dev.patchX0,
                    dev.patchY1 - dev.patchY0));
            g.transform(new AffineTransform(ctm.a, ctm.b, ctm.c, ctm.d, ctm.e, ctm.f));
            // PDFBox first clears the page's area to the background colour: the paper's white
            g.setBackground(Color.WHITE);
            doc.renderer.renderPageToGraphics(number, g, 1f);
        } catch (IOException e) {
            throw new RuntimeException("cannot render page " + number + ": " + e.getMessage(), e);
        } finally {
            g.dispose();
        }
    }

    /**
     * Releases the page; the document stays open.
     */
    public void destroy() {
    }
}
