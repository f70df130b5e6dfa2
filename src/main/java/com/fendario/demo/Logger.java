package com.fendario.demo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.fendario.demo.util.ExceptionUtils;
import com.fendario.print.DLog;
import com.fendario.print.LoggerProxy;
import com.fendario.print.exception.DsNullPointerException;
import com.fendario.print.exception.DsRuntimeException;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;

/**
 * Routes app and library logs to xlog files and becomes the crash handler. The native libraries
 * must load before any xlog call.
 */
public class Logger implements Thread.UncaughtExceptionHandler {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");
    }

    private final String TAG = getClass().getSimpleName();

    private static boolean OPEN;
    private static long lastFlush;
    private Thread.UncaughtExceptionHandler original;

    public static boolean isOpen() {
        return OPEN;
    }

    public Logger(Context context) {
        // Only the first instance sets up xlog. Every instance passes crashes on to the handler
        // it replaces; one that replaces a Logger takes that Logger's original, so the chain
        // does not grow each time a screen or the service installs a new Logger.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        original = current instanceof Logger ? ((Logger) current).original : current;
        if (!OPEN) {
            String packageName = context.getPackageName();
            String last = "FENDARIO";
            if (packageName != null) {
                // The last package segment names the log folder, e.g. "com.fendario.demo.fendario"
                // gives "FENDARIO".
                String[] split = packageName.split("\\.");
                last = split[split.length - 1];
                last = last.toUpperCase();
            }
            File logPath;
            // From API 31 the logs go under Downloads; before that, under the storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else {
                logPath = Environment.getExternalStoragePublicDirectory("");
            }
            Xlog xlog = new Xlog();
            Log.setLogImp(xlog);
            Log.setConsoleLogOpen(true);
            Log.appenderOpen(Xlog.LEVEL_DEBUG, Xlog.AppednerModeAsync, "", logPath.getAbsolutePath() + "/" + last, "LOG", 0);
            DLog.setProxy(new LoggerProxy() {
                @Override
                public void loge(String TAG, String msg, Object... args) {
                    Log.e(TAG, msg, args);
                }

                @Override
                public void loge(String TAG, String msg, Throwable e) {
                    // A null message becomes an empty string, so the stack trace is still logged.
                    Log.printErrStackTrace(TAG, e, msg == null ? "" : msg + "\n");
                }

                @Override
                public void logi(String TAG, String msg, Object... args) {
                    Log.i(TAG, msg, args);
                }

                @Override
                public void logd(String TAG, String msg, Object... args) {
                    Log.d(TAG, msg, args);
                }
            });

            shouldFlush();
        }
        OPEN = true;
    }

    /**
     * Flushes at most once every 10 s; entries written since then stay in the async buffer until a
     * later call.
     */
    private static void shouldFlush() {
        long now = System.currentTimeMillis();
        if (now - lastFlush > 10000) {
            Log.appenderFlush();
            lastFlush = System.currentTimeMillis();
        }
    }

    public static void printErr(Throwable e, String TAG, String msg, Object... args) {
        Log.printErrStackTrace(TAG, e, msg, args);
        shouldFlush();
    }

    public static void e(String TAG, String msg) {
        Log.e(TAG, msg);
        shouldFlush();
    }

    public static void e(String TAG, Throwable e) {
        Log.printErrStackTrace(TAG, e, "");
        shouldFlush();
    }

    public static void i(String TAG, String msg) {
        Log.i(TAG, msg);
        shouldFlush();
    }

    public static void d(String TAG, String msg) {
        Log.d(TAG, msg);
        shouldFlush();
    }

    public static void appenderFlush(boolean close) {
        Log.appenderFlush();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (original != null) {
            Log.e(TAG, "original UncaughtExceptionHandler: " + original.getClass().getName());
        }
        Log.e(TAG, "Thread info:" + t.toString());
        Log.printErrStackTrace(TAG, e, "An error occurred\n");
        Throwable cause = ExceptionUtils.getSuperCause(e);
        // Library exceptions, found by their root cause, are logged and swallowed on other threads:
        // the original handler is not called, so the process is not ended here. The main thread's
        // loop has ended with the exception, so there it is handed on like any other.
        if ((cause instanceof DsNullPointerException
                || cause instanceof DsRuntimeException) && t != Looper.getMainLooper().getThread()) {
            Log.e(TAG, "ignore exception " + e.getClass().getSimpleName());
            Log.appenderFlush();
        } else {
            // Close the log before handing off so buffered entries reach disk before the process
            // ends.
            Log.appenderClose();
            if (original != null) {
                original.uncaughtException(t, e);
            }
        }
    }
}
