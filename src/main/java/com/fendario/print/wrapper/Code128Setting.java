package com.fendario.print.wrapper;

/**
 * Code 128 options: bar height and module width in dots, the position of the human readable
 * text (0 none, 1 above, 2 below, 3 both), its font, and the code set (0 A, 1 B, 2 C); -1 leaves
 * the printer's default.
 */
public class Code128Setting {
    int height;
    int width;
    int hriPosition;
    int hriFont;
    int codeType;

    public Code128Setting(int height, int width, int hriPosition, int hriFont, int codeType) {
        this.height = height;
        this.width = width;
        this.hriPosition = hriPosition;
        this.hriFont = hriFont;
        this.codeType = codeType;
    }
}
