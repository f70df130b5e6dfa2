// Stand-in for MuPDF's fitz API (com.artifex.mupdf.fitz.Device), written for this project: only
// the members this project calls. Page.run draws into the device's target image.
package com.artifex.mupdf.fitz;

import java.awt.image.BufferedImage;

/**
 * Where Page.run draws: target's pixel (0, 0) lies at (xOrigin, yOrigin) of device space, and
 * only the device-space patch from (patchX0, patchY0) to (patchX1, patchY1) is drawn on.
 */
public abstract class Device {
    protected final BufferedImage target;
    final int xOrigin;
    final int yOrigin;
    final int patchX0;
    final int patchY0;
    final int patchX1;
    final int patchY1;

    protected Device(BufferedImage target, int xOrigin, int yOrigin, int patchX0, int patchY0,
                     int patchX1, int patchY1) {
        this.target = target;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
        this.patchX0 = patchX0;
        this.patchY0 = patchY0;
        this.patchX1 = patchX1;
        this.patchY1 = patchY1;
    }

    /**
     * Finishes drawing.
     */
    public void close() {
    }

    /**
     * Releases the device.
     */
    public void destroy() {
    }
}
