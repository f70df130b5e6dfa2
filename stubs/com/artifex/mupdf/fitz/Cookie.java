// Stand-in for MuPDF's fitz API (com.artifex.mupdf.fitz.Cookie), written for this project:
// only the members this project calls. Rendering goes through Apache PDFBox, see Document.
package com.artifex.mupdf.fitz;

/**
 * Lets a caller ask a running render to stop early. The flag is checked by the renderer
 * between its steps; a page that is already being drawn is finished first.
 */
public class Cookie {
    private volatile boolean aborted;

    /**
     * Creates a cookie that has not been aborted.
     */
    public Cookie() {
    }

    /**
     * Asks every render that uses this cookie to stop as soon as it can.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Returns whether abort() has been called.
     */
    public boolean isAborted() {
        return aborted;
    }
}
