// Stand-in for MuPDF's fitz API (com.artifex.mupdf.fitz.Document), written for this project:
// only the members this project calls. It opens and renders PDF files through Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * An open PDF file, backed by a PDFBox PDDocument.
 */
public class Document {
    final PDDocument pdDocument;
    final PDFRenderer renderer;
    private boolean destroyed;

    private Document(PDDocument pdDocument) {
        this.pdDocument = pdDocument;
        this.renderer = new PDFRenderer(pdDocument);
    }

    /**
     * Opens the PDF file at path.
     *
     * @throws RuntimeException if the file cannot be read or is not a PDF
     */
    public static Document openDocument(String path) {
        try {
            return new Document(Loader.loadPDF(new File(path)));
        } catch (IOException e) {
            throw new RuntimeException("cannot open document " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the number of pages.
     */
    public synchronized int countPages() {
        return pdDocument.getNumberOfPages();
    }

    /**
     * Returns page number (counted from 0).
     */
    public Page loadPage(int number) {
        return new Page(this, number);
    }

    /**
     * Closes the file; calling it again does nothing.
     */
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        try {
            pdDocument.close();
        } catch (IOException ignored) {
            // Nothing is left to release when closing fails.
        }
    }
}
