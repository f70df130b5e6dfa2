/*
 * Draws text, lines, shapes and bitmaps onto one Bitmap through a Canvas and a single Paint shared
 * by every drawing call, so style, color, stroke width, typeface and size set earlier carry over
 * to later calls. Text is placed by its top edge: offset, the distance from top to baseline, comes
 * from the font metrics at construction and again whenever setFontSize changes the size. Both
 * public constructors fill the bitmap with white before anything is drawn.
 */
package com.fendario.print.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class CanvasUtils {

    protected Paint mPaint;
    protected Bitmap mBitmap;
    protected Canvas mCanvas;
    protected float lineSpacing=0;
    /**
     * Leading minus a negative ascent, so positive; ascent -11.1 with leading 0 gives 11.1 pixels
     * from top to baseline.
     */
    protected float offset;

    private CanvasUtils() {
        mPaint = new Paint();
        // Shapes are outlined by default until setPaintStyle changes the style.
        mPaint.setStyle(Paint.Style.STROKE);
        Paint.FontMetrics fontMetrics=mPaint.getFontMetrics();
        offset=fontMetrics.leading-fontMetrics.ascent;
    }

    public CanvasUtils(int w, int h) {
        this();
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
    }


    public CanvasUtils(Bitmap bitmap) {
        this();
        mBitmap = bitmap;
        // Any existing content of the passed bitmap is painted over with white, and Canvas
        // requires the bitmap to be mutable.
        mCanvas = new Canvas(bitmap);
        mCanvas.drawColor(Color.WHITE);
    }

    public void setPaint(Paint paint) {
        // offset keeps the value measured with the old paint until setFontSize is called.
        mPaint = paint;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    public void setPaintStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    public float getTextHeight() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Ascent is negative, so ascent -9 and descent 3 give 12; leading is not included.
        return (fm.descent - fm.ascent);
    }

    public void setFontSize(float size) {
        mPaint.setTextSize(size);
        Paint.FontMetrics fontMetrics=mPaint.getFontMetrics();
        offset=fontMetrics.leading-fontMetrics.ascent;
    }

    public void measureText(String text,Rect r){
        mPaint.getTextBounds(text,0,text.length(),r);
    }

    public void setTextPaintProperty(boolean italic, boolean bold) {
        // Style flags combine by OR, so italic and bold together give BOLD_ITALIC (2|1=3).
        int style=(italic ? Typeface.ITALIC : Typeface.NORMAL) | (bold ?  Typeface.BOLD : Typeface.NORMAL);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
    }

    public void setPaintLineWidth(float w) {
        mPaint.setStrokeWidth(w);
    }

    /**
     * 设置行间距
     */
    public void setLineSpacing(float spacing){
        lineSpacing=spacing;
    }

    public float getLineSpacing(){
        return lineSpacing;
    }

    public boolean setPaintColor(int color) {
        mPaint.setColor(color);
        return true;
    }

    /**
     * 绘文本，y 为文本顶部位置
     */
    public void drawText(float x, float y, String text) {
        // Adding offset turns the top into the baseline; y=10 with offset 11.1 draws the baseline
        // at 21.1.
        mCanvas.drawText(text,x, y+offset, mPaint);

    }

    /**
     * 绘文本(自动换行)
     */
    public void drawTextWrap(String text,float width,float startX,float startY) {
        Rect r=new Rect();
        mPaint.getTextBounds(text,0,text.length(),r);
        // Every line advances by the height of the whole text's bounds plus lineSpacing, not by
        // the font metrics, so the step depends on which glyphs the text holds.
        float textHeight=r.height();
        int from=0;
        while(true){
            // breakText counts how many characters from from fit in width; 30 characters at 12 per
            // line give 12, 12, 6 and then 0, which ends the loop. A first character wider than
            // width also gives 0 and stops the drawing.
            int chars=mPaint.breakText(text,from,text.length(),true,width,null);
            if(chars<=0){
                break;
            }
            mCanvas.drawText(text,from,from+chars,startX,startY+offset,mPaint);
            mCanvas.drawText(text,from,from+chars,startX,startY+offset,mPaint);
            startY+= textHeight+lineSpacing;
            from+=chars;
        }


    }

    /**
     * 绘线
     */
    public void drawLine(float startX, float startY, float stopX, float stopY) {
        mCanvas.drawLine(startX, startY, stopX, stopY, mPaint);
    }

    /**
     * 绘水平线
     */
    public void drawHorizontalLine(float startX, float y, int length) {
        mCanvas.drawLine(startX, y, startX + length, y, mPaint);
    }

    /**
     * 绘垂直线
     */
    public void drawVerticalLine(float x, float startY, int length) {
        mCanvas.drawLine(x, startY, x, startY + length, mPaint);
    }

    /**
     * 绘矩形
     */
    public void drawRectangle(float left, float top, float right, float bottom) {
        mCanvas.drawRect(left, top, right, bottom, mPaint);
    }

    /**
     * 绘椭圆
     */
    public void drawOval(float left, float top, float right, float bottom) {
        RectF bounds = new RectF(left, top, right, bottom);
        mCanvas.drawOval(bounds, mPaint);
    }

    /**
     * 绘图片
     */
    public void drawBitmap(Bitmap bitmap, float left, float top) {
        mCanvas.drawBitmap(bitmap, left, top, null);
    }

    /**
     * 绘虚线
     */
    public boolean drawDottedLine(float startX, float startY, float stopX, float stopY) {
        // Anti-aliasing stays on for later drawing, and only the dash effect is removed at the
        // end, so later lines are solid.
        mPaint.setAntiAlias(true);  //消除锯齿
        DashPathEffect effects = new DashPathEffect(new float[]{2.0f, 2.0f, 2.0f, 2.0f}, 0);      //数组依次为实线长度和空白长度，偏移量为0
        mPaint.setPathEffect(effects);
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        mCanvas.drawPath(path, mPaint);
        mPaint.setPathEffect(null);
        return true;
    }


    /**
     * 绘两条相距 2 像素的平行虚线，绘制后清除虚线效果
     */
    public boolean drawWavyLine(float startX, float startY, float stopX, float stopY) {
        mPaint.setAntiAlias(true);  //消除锯齿
        DashPathEffect effects = new DashPathEffect(new float[]{2.0f, 2.0f, 2.0f, 2.0f}, 0);      //数组依次为实线长度和空白长度，偏移量为0
        mPaint.setPathEffect(effects);
        Path path1 = new Path();
        Path path2 = new Path();
        path1.moveTo(startX, startY);
        path1.lineTo(stopX, stopY);
        // The second path is offset by 2 pixels in both x and y, not perpendicular to the line.
        path2.moveTo(startX + 2.0f, startY + 2.0f);
        path2.lineTo(stopX + 2.0f, stopY + 2.0f);
        mCanvas.drawPath(path1, mPaint);
        mCanvas.drawPath(path2, mPaint);
        mPaint.setPathEffect(null);
        return true;
    }


    /**
     * Returns a new mutable ARGB_8888 copy filled white with the original drawn over it, so
     * transparent pixels become white and half-transparent ones blend with white; the input is
     * unchanged.
     */
    public static Bitmap BackgroundWhite(Bitmap bitmap) {
        Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return bmp;
    }
}
