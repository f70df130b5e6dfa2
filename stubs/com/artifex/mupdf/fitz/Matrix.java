// Stand-in for MuPDF's fitz API (com.artifex.mupdf.fitz.Matrix), written for this project: only
// the members this project calls.
package com.artifex.mupdf.fitz;

/**
 * An affine transform: a point (x, y) goes to (a x + c y + e, b x + d y + f).
 */
public class Matrix {
    public float a;
    public float b;
    public float c;
    public float d;
    public float e;
    public float f;

    public Matrix(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public static Matrix Scale(float sx, float sy) {
        return new Matrix(sx, 0, 0, sy, 0, 0);
    }

    public static Matrix Translate(float tx, float ty) {
        return new Matrix(1, 0, 0, 1, tx, ty);
    }

    /**
     * Turns by degrees; in device space, where y goes down, a positive angle turns clockwise.
     */
    public static Matrix Rotate(float degrees) {
        float cos = (float) Math.cos(Math.toRadians(degrees));
        float sin = (float) Math.sin(Math.toRadians(degrees));
        return new Matrix(cos, sin, -sin, cos, 0, 0);
    }

    /**
     * Makes this matrix apply m after itself, and returns it.
     */
    public Matrix concat(Matrix m) {
        float na = a * m.a + b * m.c;
        float nb = a * m.b + b * m.d;
        float nc = c * m.a + d * m.c;
        float nd = c * m.b + d * m.d;
        float ne = e * m.a + f * m.c + m.e;
        float nf = e * m.b + f * m.d + m.f;
        a = na;
        b = nb;
        c = nc;
        d = nd;
        e = ne;
        f = nf;
        return this;
    }
}
