package com.fendario.print.wrapper;

/**
 * QR code options: the model (-1 for the printer's default), the module size and the error
 * correction level (0 L, 1 M, 2 Q, 3 H).
 */
public class QRCodeSetting {
    int mode;
    int size;
    int level;

    public QRCodeSetting(int mode, int size, int level) {
        this.mode = mode;
        this.size = size;
        this.level = level;
    }
}
