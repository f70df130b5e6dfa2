// Stand-in for MuPDF's fitz API (com.artifex.mupdf.fitz.android.AndroidDrawDevice), written for
// this project: only the members this project calls.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Device;

import java.awt.image.BufferedImage;

/**
 * Draws pages onto an Android bitmap: what is drawn lands on the bitmap's own pixels, and close()
 * writes it into the bitmap.
 */
public final class AndroidDrawDevice extends Device {
    private final Bitmap bitmap;

    /**
     * The bitmap's pixel (0, 0) lies at (xOrigin, yOrigin) of device space; only the device-space
     * patch from (patchX0, patchY0) to (patchX1, patchY1) is drawn on.
     */
    public AndroidDrawDevice(Bitmap bitmap, int xOrigin, int yOrigin, int patchX0, int patchY0,
                             int patchX1, int patchY1) {
        super(pixelsOf(bitmap), xOrigin, yOrigin, patchX0, patchY0, patchX1, patchY1);
        this.bitmap = bitmap;
    }

    private static BufferedImage pixelsOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        return image;
    }

    /**
     * Writes what was drawn into the bitmap.
     */
    @Override
    public void close() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap.setPixels(target.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }
}
