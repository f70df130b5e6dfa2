/*
 * Logging helpers that tag logcat messages with the caller's method, file and line, and append
 * timestamped lines to a log file. Logcat output from e, i, d, v and w is gated by isDebuggable.
 * File output is gated by the static flags isSetLog and isSetDataLog and goes to log_path through
 * FileIOUtils. setLog must be called first to set the path and flags, and calling it with false
 * writes an end marker and clears both flags. printDataLog turns byte arrays into hex text for
 * such log lines.
 */
package com.fendario.print.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogUtils
{
    /**
     * When true, SetDsLog appends to log_path; setLog sets it, and SetDsLog clears it when given
     * false.
     */
    public static boolean isSetLog = false;
    /**
     * When true, SetDsDataLog appends to log_path; it is set and cleared together with isSetLog.
     */
    public static boolean isSetDataLog = false;
    static FileOutputStream mLogOs;
    static BufferedOutputStream mLogbos;
    /**
     * Target file for both file-logging methods, assigned only in initLogFile.
     */
    static String log_path;

    private static final String FENDARIO = "Fendario";

    private static String formatString(StackTraceElement[] elements, String message)
    {
        // Index 0 is the logging method that built the Throwable (for example d), and index 1 is
        // its caller, so the caller's method, file and line are reported, e.g. "connect -> opened
        // (Printer.java:42)".
        String fileName = elements[1].getFileName();
        String result = elements[1].getMethodName() + " -> " + message + " (" + fileName + ":" + elements[1].getLineNumber() + ")";
        return result;
    }

    public static void e(String message)
    {
        if (!isDebuggable())
            return;
        String text = formatString(new Throwable().getStackTrace(), message);
        Log.e(FENDARIO, text);
    }

    public static void i(String message)
    {
        if (!isDebuggable())
            return;
        String text = formatString(new Throwable().getStackTrace(), message);
        Log.i(FENDARIO, text);
    }

    public static void d(String message)
    {

        if (!isDebuggable())
            return;

        String text = formatString(new Throwable().getStackTrace(), message);
        Log.d(FENDARIO, text);

    }

    public static void v(String message)
    {
        if (!isDebuggable())
            return;
        String text = formatString(new Throwable().getStackTrace(), message);
        Log.v(FENDARIO, text);
    }

    public static void w(String message)
    {
        if (!isDebuggable())
            return;
        String text = formatString(new Throwable().getStackTrace(), message);
        Log.w(FENDARIO, text);
    }

    /**
     * Returns false, so e, i, d, v and w all return before formatting or logging anything.
     */
    private static boolean isDebuggable()
    {

        return false;

    }

    /**
     * Appends only while isSetLog is true; passing islog false writes this message first, then
     * clears both flags so later SetDsLog and SetDsDataLog calls write nothing.
     */
    public static void SetDsLog(String message, boolean islog) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        if (isSetLog()) {
            FileIOUtils.writeFileFromString(log_path, dateString + " : " + message + "\r\n", true);
            if (!islog) {
                isSetLog = islog;
                isSetDataLog = islog;
                closeLogFile();
            }
        }
    }

    public static void SetDsDataLog(String message) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        if (isSetDataLog()) {
            FileIOUtils.writeFileFromString(log_path, dateString + " : " + message + "\r\n", true);
        }
    }

    public static boolean isSetLog() {
        return isSetLog;
    }

    public static boolean isSetDataLog() {
        return isSetDataLog;
    }

    /**
     * Both branches return true; with log false the end marker is written only if logging was on,
     * since SetDsLog checks isSetLog.
     */
    public static boolean setLog(boolean log, boolean datalog, String path) {
        if (log) {
            isSetLog = log;
            isSetDataLog = datalog;
            initLogFile(path);
        } else {
            SetDsLog("======end=========", log);
        }
        return true;

    }

    private static void closeLogFile() {

    }

    private static void initLogFile(String path) {
        log_path = path;
        // The start marker is written on a new thread, so it may land after lines logged right
        // after setLog returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SetDsLog("======start=======", isSetLog());
                } catch (Exception e) {
                    e.toString();
                }
            }
        }).start();
    }

    public static void checkDir(String name)
    {
        // The folder sits under the external storage root; mkdirs also creates missing parents,
        // and its result is not checked.
        File logDir = new File(Environment.getExternalStorageDirectory() + "/FendarioLog/" + name);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

    }

    /**
     * Each byte is masked with 0xFF so negatives map to 0..255, e.g. -1 gives "ff " and 10 gives
     * "0a "; the result ends with a space, and null or empty input returns null.
     */
    public static String printDataLog(byte[] data) {
        if (null != data && data.length > 0)
        {
            String[] stringTemp = new String[data.length];
            for (int i = 0; i < data.length; i++) {
                String s = Integer.toHexString(data[i] & 0xFF);
                if (s.length() < 2) {
                    stringTemp[i] = "0";
                }
                stringTemp[i] = s;
            }

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < stringTemp.length; i++)
                if (stringTemp[i].length() == 1) {
                    sb.append(("0" + stringTemp[i] + " "));
                } else {
                    sb.append((stringTemp[i] + " "));
                }
            return sb.toString();
        } else {
            return null;
        }
    }

}
