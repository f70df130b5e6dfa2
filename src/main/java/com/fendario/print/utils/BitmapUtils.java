/*
 * Turns bitmap pixels into printer dot bytes, eight horizontal pixels per byte with the leftmost
 * in the high bit. It uses either a 5x5 ordered-dither table or a fixed gray threshold, and each
 * has an inverted variant. It also finds how many rows are needed before the bottom white margin,
 * tests whether a bitmap is entirely white, and turns a byte into two hex-digit bytes. Every
 * colour test masks out alpha, so a fully transparent black pixel counts as ink.
 */
package com.fendario.print.utils;

import android.graphics.Bitmap;

public class BitmapUtils {
    public static class Bayer {
        // 5x5 dispersed ordered-dither table: level k (0..24) stored as round((k+0.5)*255/225), i.e. 1..28 on the gray/9.0 scale
        private char[][] BayerPattern2 ={
                { 1, 14, 28,  7, 21},
                {24, 10, 18,  3, 16},
                {20,  5, 13, 27,  6},
                {15, 23,  8, 22,  2},
                {11, 19,  4, 12, 26}
        };


        /**
         * 将从 offect 开始的 8 个像素打包成一个字节，超出宽度的位补 0
         */
        public  byte calculateByteBayer(Bitmap bitmap, int offect, int start) {
            byte result = 0;
            // The pixel at offect lands in bit 7 and each next one in a lower bit; for width 10
            // and offect 8, pixels 8 and 9 fill bits 7 and 6 and the rest stay 0. The compound
            // assignment narrows the int from the shift back to a byte.
            for (int j = 7; j >= 0; j--) {
                byte pixel = offect < bitmap.getWidth() ? isPrintPointBayer(bitmap.getPixel(offect, start), offect, start) : 0;
                result |= (pixel << j);
                offect++;
            }
            return result;
        }

        /**
         * 按抖动矩阵判断像素是否需要打印
         */
        public  byte isPrintPointBayer(int pixel, int offect, int start) {
            int r = (pixel & 0xff0000) >> 16;
            int g = (pixel & 0x00ff00) >> 8;
            int b = pixel & 0x0000ff;
            int gray = (r + g + b) / 3;
            // The channel average of 0..255 divided by 9 gives 0..28.33, the table's scale, so
            // white never prints (28.33 exceeds every entry) and black always prints (0 is below
            // the smallest). Gray 128 gives 14.22, which prints at x=1,y=0 (entry 24) but not at
            // x=0,y=1 (entry 14).
            double brightness=gray/9.0;
            return (byte) (brightness > BayerPattern2[offect % 5][start % 5] ? 0 : 1);
        }

        /**
         * 将从 offect 开始的 8 个像素按反色打包成一个字节，超出宽度的位补 1
         */
        public  byte calculateByteBayerReverse(Bitmap bitmap, int offect, int start) {
            byte result = 0;
            for (int j = 7; j >= 0; j--) {
                byte pixel = offect < bitmap.getWidth() ? isPrintPointBayerReverse(bitmap.getPixel(offect, start), offect, start) : 1;
                result |= (pixel << j);
                offect++;
            }
            return result;
        }

        /**
         * 按抖动矩阵判断像素是否需要打印（反色）
         */
        public  byte isPrintPointBayerReverse(int pixel, int offect, int start) {
            int r = (pixel & 0xff0000) >> 16;
            int g = (pixel & 0x00ff00) >> 8;
            int b = pixel & 0x0000ff;
            int gray = (r + g + b) / 3;
            double brightness=gray/9.0;
            return (byte) (brightness > BayerPattern2[offect % 5][start % 5] ? 1 : 0);
        }
    }
    /**
     * 阈值算法
     */
    public static class Threshold {
        // 判断黑点的灰度阈值
        private int gray;
        private boolean isReverse;
        private int byteWidth;

        public Threshold(Bitmap bitmap, int gray, int reverse) {
            this.gray = gray;
        }

        /**
         * 将从 offect 开始的 8 个像素打包成一个字节，超出宽度的位补 0
         */
        public  byte calculateByte(Bitmap bitmap, int offect, int start) {
            byte result = 0;
            for (int j = 7; j >= 0; j--) {
                byte pixel = offect < bitmap.getWidth() ? isPrintPoint(bitmap.getPixel(offect, start)) : 0;
                result |= (pixel << j);
                offect++;
            }
            return result;
        }

        /**
         * 亮度低于阈值时为需要打印的黑点
         */
        public  byte isPrintPoint(int pixel) {
            int r = (pixel & 0xff0000) >> 16;
            int g = (pixel & 0x00ff00) >> 8;
            int b = pixel & 0x0000ff;
            // The luminance weights sum to 1, so brightness stays in 0..255 and compares directly
            // with gray; with threshold 128, RGB (100,100,100) becomes a printed dot.
            double brightness=r * 0.3 + g * 0.59 + b * 0.11;

            return (byte) (brightness < gray ? 1 : 0);
        }

        /**
         * 将从 offect 开始的 8 个像素按反色打包成一个字节，超出宽度的位补 1
         */
        public  byte calculateByteReverse(Bitmap bitmap, int offect, int start) {
            byte result = 0;
            for (int j = 7; j >= 0; j--) {
                byte pixel = offect < bitmap.getWidth() ? isPrintPointReverse(bitmap.getPixel(offect, start)) : 1;
                result |= (pixel << j);
                offect++;
            }
            return result;
        }

        /**
         * 亮度不低于阈值时为需要打印的点（反色）
         */
        public byte isPrintPointReverse(int pixel) {
            int r = (pixel & 0xff0000) >> 16;
            int g = (pixel & 0x00ff00) >> 8;
            int b = pixel & 0x0000ff;
            double brightness=r * 0.3 + g * 0.59 + b * 0.11;

            return (byte) (brightness < gray ? 0 : 1);
        }
    }

    public static int trimBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int trimmedHeight = 1; // all white: keep one row, callers size arrays and image headers by it
        // Scans rows bottom-up and stops at the first row holding any non-white pixel; if the last
        // ink is in row 59 of 100, the result is 60.
        for(int y = bitmap.getHeight()-1 ; y >= 0; y--){
            boolean hasInk = false;
            for(int x = 0; x < width; x++){
                int pixel = bitmap.getPixel(x, y);
                if ((pixel & 0x00FFFFFF) != 0xFFFFFF) {
                    hasInk = true;
                    break;
                }

            }
            if (hasInk) {
                trimmedHeight = y + 1;
                break;
            }
        }
        return trimmedHeight;
    }

    public static boolean isEmpty(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[] rowPixels = new int[width];

        int height = bitmap.getHeight();
        for(int y = 0; y < height; y++){
            // One row buffer is reused; the first non-white pixel returns false, and a zero-height
            // bitmap returns true.
            bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1);

            for(int x = 0; x < width; x++){
                int pixel = rowPixels[x];
                if((pixel & 0x00FFFFFF) != 0xFFFFFF){
                    return false;
                }
            }
        }
        return true;
    }

    private static byte[] HEX = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};

    public static byte[] byteToHexArrays(byte b) {
        byte[] hexDigits = new byte[2];

        // The mask keeps only bits 4-7 after sign extension, so negative bytes still index 0..15;
        // (byte)0xA5 gives indices 10 and 5, high nibble first.
        hexDigits[0] = HEX[(b & 0xF0) >> 4];
        hexDigits[1] = HEX[b & 0xF];
        return hexDigits;
    }

}
