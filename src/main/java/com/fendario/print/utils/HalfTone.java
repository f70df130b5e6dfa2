/*
 * Converts bitmaps to grayscale, or to two-tone black and white by four methods: a global Otsu
 * threshold, Floyd–Steinberg error diffusion and two 8x8 ordered-dither tables. Otsu,
 * FloydSteinberg and BayerMatrix3 share luminance, which weights red, green and blue at 0.3, 0.59
 * and 0.11. PointSpread uses only the red channel. The two-tone methods return a new ARGB_8888
 * bitmap of opaque white or black pixels and leave the input unchanged.
 */
package com.fendario.print.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

/**
 * 图片处理相关工具
 */
public final class HalfTone {

	// 灰度化
	public static Bitmap ToGrayscale(Bitmap bmpOriginal) {
		Bitmap bitmap = null;
		int w, h;
		h = bmpOriginal.getHeight();
		w = bmpOriginal.getWidth();
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0.0f);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bitmap;
	}

	// OTSU算法
	public static Bitmap Otsu(Bitmap image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];

		int[] grayData;
		grayData = new int[w * h];
		int next = 0;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int p = luminance(image.getPixel(j, i));
				grayData[next] = p;
				next++;
			}
		}
		// 取得阈值后划分像素
		int t = otsuTreshold(grayData);
		next = 0;
		for (int p : grayData) {
			if (t < p) {
				pixels[next] = 0xFFFFFFFF;
			} else {
				pixels[next] = 0xFF000000;
			}
			next++;
		}
		image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		image.setPixels(pixels, 0, w, 0, 0, w, h);
		return image;
	}

	// OTSU算法求阈值
	private static int otsuTreshold(int[] data) {
		Hashtable<Integer, Integer> H = new Hashtable<Integer, Integer>();
		H = makeHistogram(data);// 制作直方图

		int yuzhi = 0;
		float minSv = Float.MAX_VALUE;
		float maxSv = 0;
		float U = 0;// 整体灰度总和
		float q1 = 0, u1 = 0, q2, u2;

		int n = data.length;

		// 获得所有像素的灰度总和
		for (Integer key : H.keySet()) {
			U += (key.intValue() * H.get(key).intValue());
		}

		int sum1 = 0;
		// 找到最佳的阈值
		for (Integer key1 : new TreeSet<Integer>(H.keySet())) {
			// 前景的计算
			sum1 = sum1 + H.get(key1).intValue();// 前景的累加
			if (sum1 == 0) {
				continue;
			}
			q1 = sum1;// 前景像素数
			if ((n - sum1) == 0) {
				break;
			}
			q2 = n - sum1;// 背景像素数

			u1 = u1 + (key1.intValue() * H.get(key1).intValue());

			u2 = U - u1;

			// 计算区间方差
			float sigma = q1 * q2 * (u1 / q1 - u2 / q2) * (u1 / q1 - u2 / q2);
			if (sigma < minSv) {
				minSv = sigma;
			}
			if (sigma > maxSv) {
				maxSv = sigma;
				yuzhi = key1; // 取方差最大处为阈值
			}
		}
		System.out.println("Minimum mixed variance: " + minSv);
		System.out.println("Threshold: " + yuzhi);
		return yuzhi;
	}

	/**
	 * Maps each gray value to its count; Array.getLength equals data.length here.
	 */
	private static Hashtable<Integer, Integer> makeHistogram(int[] data) {
		int range = Array.getLength(data);
		Hashtable<Integer, Integer> h = new Hashtable<Integer, Integer>();
		for (int i = 0; i < range; i++) {
			if (h.containsKey(data[i])) { // 含有这个数,数量加一
				h.put(data[i], h.get(data[i]) + 1);
			} else { // 这是第一次见到这个数
				h.put(data[i], 1);
			}
		}
		return h;
	}

	// 误差扩散算法
	public static Bitmap FloydSteinberg(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] line = new int[width];
		int error = 0;
		int[] data = new int[width + width];
		Bitmap dithered = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			image.getPixels(line, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int p = luminance(line[x]);
				p += data[x];

				if (p > 0x80) {
					line[x] = 0xFFFFFFFF;
					error = p - 0xFF;
				} else {
					line[x] = 0xFF000000;
					error = p - 0x00;
				}

				if (x + 1 < width) {
					data[x + 1] += (error * 7 / 16);
				}
				if (y + 1 < height) {
					if (x - 1 >= 0)
						data[x + width - 1] += (error * 3 / 16);
					data[x + width] += (error * 5 / 16);
					if (x + 1 < width) {
						data[x + width + 1] += (error * 1 / 16);
					}
				}
			}
			// After each row, the next-row errors shift into the current-row half, and the lower
			// half is cleared for the row after.
			System.arraycopy(data, width, data, 0, width);
			Arrays.fill(data, width, width + width, 0);
			dithered.setPixels(line, 0, width, 0, y, width, 1);
		}
		return dithered;
	}

	// Bayer Matrix 有序扩散算法
	private static byte[][] BayerMatrix3 = {
			{ 0, 32, 8, 40, 2, 34, 10, 42 },
			{ 48, 16, 56, 24, 50, 18, 58, 26 },
			{ 12, 44, 4, 36, 14, 46, 6, 38 },
			{ 60, 28, 52, 20, 62, 30, 54, 22 },
			{ 3, 35, 11, 43, 1, 33, 9, 41 },
			{ 51, 19, 59, 27, 49, 17, 57, 25 },
			{ 15, 47, 7, 39, 13, 45, 5, 37 },
			{ 63, 31, 55, 23, 61, 29, 53, 21 } };

	/**
	 * Luminance is shifted right by 2, scaling 0–255 to 0–63, and compared with the table entry at
	 * [x & 7][y & 7]; a greater value becomes white. E.g. gray 200 becomes 50.
	 */
	public static Bitmap BayerMatrix3(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		int next = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int p = luminance(image.getPixel(j, i)) >> 2;
				if (p > BayerMatrix3[j & 7][i & 7]) {
					pixels[next] = 0xFFFFFFFF;
				} else {
					pixels[next] = 0xFF000000;
				}
				next++;
			}
		}
		image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}

	// Point Spread Dither 有序扩散算法
	private static byte[][] PointSpread = {
			{ 34, 48, 40, 32, 29, 15, 23, 31 },
			{ 42, 58, 56, 53, 21, 5, 7, 10 }, { 50, 62, 61, 45, 13, 1, 2, 18 },
			{ 38, 46, 54, 37, 25, 17, 9, 26 },
			{ 28, 14, 22, 30, 35, 49, 41, 33 },
			{ 20, 4, 6, 41, 43, 59, 57, 52 }, { 12, 0, 3, 19, 51, 63, 60, 44 },
			{ 24, 16, 8, 27, 39, 47, 55, 36 } };

	/**
	 * Follows the same scheme as BayerMatrix3 with its own table, but the level is the red channel
	 * alone, ((p >> 16) & 0xFF) >> 2, not luminance.
	 */
	public static Bitmap PointSpread(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		int next = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int p = image.getPixel(j, i);
				p = p & 0x00FF0000;
				p = (p >> 16) >> 2;
				if (p > PointSpread[j & 7][i & 7]) {
					pixels[next] = 0xFFFFFFFF;
				} else {
					pixels[next] = 0xFF000000;
				}
				next++;
			}
		}
		image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}

	/**
	 * Ignores alpha and truncates the weighted sum to an int, so pure red (255,0,0) gives 76.
	 */
	private static int luminance(int p) {
		int gray = 0;

		int R = 0;
		int G = 0;
		int B = 0;

		// 分离三原色
		R = ((p) & 0x00FF0000) >> 16;
		G = ((p) & 0x0000FF00) >> 8;
		B = p & 0x000000FF;

		gray = (int) (R * 0.3 + G * 0.59 + B * 0.11);
		return gray;
	}
}
