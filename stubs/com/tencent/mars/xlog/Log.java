// Stand-in for Tencent Mars xlog (com.tencent.mars.xlog.Log), written for this project: only the
// members this project calls. Formats messages and hands them to the LogImp set by setLogImp
// (normally an Xlog, which writes plain-text log files); it loads no native code.
package com.tencent.mars.xlog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

/**
 * Static logging front end. Messages are formatted here and passed to the current LogImp; without
 * one they are dropped.
 */
public class Log {

    /**
     * What Log needs from a log writer.
     */
    public interface LogImp {

        /**
         * Opens the log file; see {@link Log#appenderOpen}.
         */
        void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays);

        /**
         * Turns echoing of log lines to android.util.Log on or off.
         */
        void setConsoleLogOpen(boolean open);

        /**
         * Writes one already formatted message at the given Xlog level.
         */
        void log(int level, String tag, String msg);

        /**
         * Writes buffered lines to the file.
         */
        void appenderFlush();

        /**
         * Flushes and closes the log file.
         */
        void appenderClose();
    }

    private static volatile LogImp logImp;

    private Log() {
    }

    /**
     * Sets the writer that receives all later calls; null turns logging off.
     */
    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    /**
     * Turns echoing of log lines to android.util.Log on or off.
     */
    public static void setConsoleLogOpen(boolean open) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.setConsoleLogOpen(open);
        }
    }

    /**
     * Opens the log file.
     *
     * @param level      lowest level kept, e.g. {@link Xlog#LEVEL_DEBUG}
     * @param mode       {@link Xlog#AppednerModeAsync} (buffered) or {@link Xlog#AppednerModeSync}
     * @param cacheDir   ignored by this stand-in
     * @param logDir     folder of the log files; created if missing
     * @param namePrefix start of the file name, followed by "_yyyyMMdd.xlog"
     * @param cacheDays  ignored by this stand-in
     */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderOpen(level, mode, cacheDir, logDir, namePrefix, cacheDays);
        }
    }

    /**
     * Writes buffered lines to the file.
     */
    public static void appenderFlush() {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderFlush();
        }
    }

    /**
     * Flushes and closes the log file; later lines only reach the console.
     */
    public static void appenderClose() {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderClose();
        }
    }

    /**
     * Logs at error level; fmt is used with String.format only when args are given.
     */
    public static void e(String tag, String fmt, Object... args) {
        log(Xlog.LEVEL_ERROR, tag, format(fmt, args));
    }

    /**
     * Logs at info level; fmt is used with String.format only when args are given.
     */
    public static void i(String tag, String fmt, Object... args) {
        log(Xlog.LEVEL_INFO, tag, format(fmt, args));
    }

    /**
     * Logs at debug level; fmt is used with String.format only when args are given.
     */
    public static void d(String tag, String fmt, Object... args) {
        log(Xlog.LEVEL_DEBUG, tag, format(fmt, args));
    }

    /**
     * Logs the formatted message followed by the stack trace of t, at error level.
     */
    public static void printErrStackTrace(String tag, Throwable t, String fmt, Object... args) {
        String msg = format(fmt, args);
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            msg = msg + "  " + sw;
        }
        log(Xlog.LEVEL_ERROR, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.log(level, tag == null ? "" : tag, msg);
        }
    }

    /**
     * Formats only when there are args, so a plain message with '%' in it is kept as is; a bad
     * format also keeps the raw text.
     */
    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
