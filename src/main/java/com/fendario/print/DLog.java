/*
 * A static logging front end whose calls go to a swappable LoggerProxy. The default proxy writes
 * to Android's Log. setProxy replaces the proxy and returns the previous one, so a caller can
 * redirect output and later restore it.
 */
package com.fendario.print;

import android.util.Log;

public final class DLog {

    private static LoggerProxy PROXY = new LoggerProxy() {
        public void loge(String tag, String msg, Object... args) {
            // Varargs with no arguments arrive as an empty array, not null, so msg still passes
            // through String.format, and a literal "%" must be written as "%%".
            Log.e(tag, null != args ? String.format(msg, args) : msg);
        }

        public void loge(String tag, String msg, Throwable th) {
            Log.e(tag, msg, th);
        }

        public void logi(String tag, String msg, Object... args) {
            Log.i(tag, null != args ? String.format(msg, args) : msg);
        }

        public void logd(String tag, String msg, Object... args) {
            Log.d(tag, null != args ? String.format(msg, args) : msg);
        }
    };

    private DLog() {
    }

    public static LoggerProxy setProxy(LoggerProxy proxy) {
        LoggerProxy pre = PROXY;
        PROXY = proxy;
        return pre;
    }

    public static void d(String tag, String msg, Object... args) {
        PROXY.logd(tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        PROXY.logi(tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        PROXY.loge(tag, msg, args);
    }

    public static void e(String tag, String msg, Throwable th) {
        PROXY.loge(tag, msg, th);
    }
}
