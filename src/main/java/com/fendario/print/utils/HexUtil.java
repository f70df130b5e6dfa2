/*
 * Encodes bytes as uppercase hex, two characters per byte with no separator, e.g. {0x0A, 0xFF}
 * gives "0AFF".
 */
package com.fendario.print.utils;

public class HexUtil {
    private static final char[] ALPHABETS = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] arr) {
        char[] tmp = new char[arr.length << 1];
        int k = 0;
        for (byte a : arr) {
            tmp[k++] = ALPHABETS[(a & 0xF0) >>> 4];
            tmp[k++] = ALPHABETS[a & 0xF];
        }
        return new String(tmp);
    }
}
