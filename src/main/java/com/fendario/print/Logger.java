/*
 * Routes log calls to Android's Log through one static proxy that can be replaced; the default
 * proxy writes only the tag and message.
 */
package com.fendario.print;

import android.util.Log;

public final class Logger {

	private Logger() {

	}

	/**
	 * The varargs are never formatted into the message here.
	 */
	private static LoggerProxy PROXY = new LoggerProxy() {

		@Override
		public void loge(String TAG, String msg, Object... args) {
			Log.e(TAG, msg);
		}

		@Override
		public void loge(String TAG, String msg, Throwable e) {
			Log.e(TAG, msg, e);
		}

		@Override
		public void logi(String TAG, String msg, Object... args) {
			Log.i(TAG, msg);
		}

		@Override
		public void logd(String TAG, String msg, Object... args) {
			Log.d(TAG, msg);
		}
	};

	/**
	 * Every later call uses the new proxy; passing the returned proxy back in here restores the
	 * previous one.
	 */
	public static LoggerProxy setProxy(LoggerProxy proxy) {
		LoggerProxy oldProxy = PROXY;
		PROXY = proxy;
		return oldProxy;
	}

	public static void d(String TAG, String msg) {
		PROXY.logd(TAG, msg);
	}

	public static void i(String TAG, String msg) {
		PROXY.logi(TAG, msg);
	}

	public static void e(String TAG, String msg) {
		// Resolves to the varargs loge with no arguments, not the Throwable overload.
		PROXY.loge(TAG, msg);
	}

	public static void e(String TAG, String msg, Throwable e) {
		PROXY.loge(TAG, msg, e);
	}
}
