/*
 * Provides two logging paths. The console methods e, i, d, v and w prefix the message with the
 * caller's method, file and line, but they return at once because isDebuggable returns false. The
 * file path appends timestamped lines through FileIOUtils when isSetLog is true and logFilePath is
 * non-empty. setLog must be called with true and a path before SetDsLog writes anything.
 */
package com.fendario.print.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志打印工具
 */
public final class DSLogUtils {
	
	private static final String FENDARIO = "Fendario";

	/**
	 * Index 1 of the stack trace is the method that called e, i, d, v or w. Index 0 is that
	 * logging method itself, where the Throwable was created.
	 */
	private static String formatString(StackTraceElement[] traceElement,
			String msg) {
		String className = traceElement[1].getFileName();
		String methodName = traceElement[1].getMethodName();
		int lineNumber = traceElement[1].getLineNumber();
		return methodName + " -> " + msg + " (" + className + ":" + lineNumber
				+ ")";
	}

	/**
	 * Returns a constant false, so the console methods below return before building a stack trace.
	 */
	private static boolean isDebuggable() {
		return false;
	}

	public static void e(String msg) {
		if (!isDebuggable()) {
			return;
		}
		Throwable th = new Throwable();
		StackTraceElement[] traceElement = th.getStackTrace();
		Log.e(FENDARIO, formatString(traceElement, msg));

	}

	public static void i(String msg) {
		if (!isDebuggable()) {
			return;
		}
		Throwable th = new Throwable();
		StackTraceElement[] traceElement = th.getStackTrace();
		Log.i(FENDARIO, formatString(traceElement, msg));
	}

	public static void d(String msg) {
		if (!isDebuggable()) {
			return;
		}
		Throwable th = new Throwable();
		StackTraceElement[] traceElement = th.getStackTrace();
		Log.d(FENDARIO, formatString(traceElement, msg));
	}

	public static void v(String msg) {
		if (!isDebuggable()) {
			return;
		}
		Throwable th = new Throwable();
		StackTraceElement[] traceElement = th.getStackTrace();
		Log.v(FENDARIO, formatString(traceElement, msg));
	}

	public static void w(String msg) {
		if (!isDebuggable()) {
			return;
		}
		Throwable th = new Throwable();
		StackTraceElement[] traceElement = th.getStackTrace();
		Log.w(FENDARIO, formatString(traceElement, msg));
	}
	
	
	///////以下为Log保存///////////////////////////////
	private static final String TAG = DSLogUtils.class.getSimpleName();
	/**
	 * Gate read by SetDsLog and written by setLog.
	 */
	public static boolean isSetLog;
	static String logFilePath;

	static FileOutputStream mLogOs;
	static BufferedOutputStream mLogbos;

	public static void SetDsDataLog(String log) {
		SetDsLog(TAG,Log.INFO, log);
	}


	public static void SetDsLog(String tag ,int level,String log) {
		// Does nothing for an empty message, when file logging is off, or when no path has been
		// set.
		if (TextUtils.isEmpty(log)) return;
		if (isSetLog()) {
			if(TextUtils.isEmpty(logFilePath)){
				return;
			}
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String cdate = df.format(date);
			// Newline, carriage return and tab are escaped so that each entry stays on one line:
			// "a\nb" is stored as a, backslash, n, b.
			log = log.replace("\n", "\\n");
			log = log.replace("\r", "\\r");
			log = log.replace("\t", "\\t");
			// Each line is the "yyyy-MM-dd HH:mm:ss" timestamp, " : ", the escaped message and
			// CRLF.
			FileIOUtils.writeFileFromString(logFilePath,cdate + " : " + log
					+ "\r\n", true);
		}
	}
	public static boolean isSetLog() {
		return isSetLog;
	}

	/**
	 * When disabling, the "end" marker is written before the flag is cleared. Always returns true.
	 */
	public static boolean setLog(boolean isSetLog, String logFilePath) {
		if (!isSetLog) {
			SetDsDataLog("======end=========");
			DSLogUtils.isSetLog = false;
		} else {
			DSLogUtils.isSetLog = true;
			initLogFile(logFilePath);
		}
		return true;
	}

	/**
	 * Stores the path before starting the thread, so the background "start" marker and later calls
	 * see it. Because the marker is written on a new thread, it may land after lines logged right
	 * after setLog returns.
	 */
	private static void initLogFile(final String logFilePath) {
		DSLogUtils.logFilePath = logFilePath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DSLogUtils.SetDsDataLog("======start=======");

				} catch (Exception e) {
					e.toString();
				}
			}
		}).start();

	}
	private static void closeLogFile() {
	}

	
	/**
	 * Creates the named subdirectory, with any missing parents, under a fixed folder in external
	 * storage.
	 */
	public static void checkDir(String fileDir) {
        File logFile = new File(Environment.getExternalStorageDirectory()+"/FendarioLog/" + fileDir);
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
    }
	
	/**
	 * Uses the same hex formatting as DSDataUtils.bytesToHexString with a space separator, except
	 * that a space also follows the last byte and null or empty input gives null. E.g. {0x0A,
	 * 0xFF} gives "0a ff ".
	 */
	public static String printDataLog(byte[] data) {
		String ret = null;
		if (null != data && data.length > 0) {
			String stmp = "";
			stmp = null;
			String[] array = new String[data.length];
			for (int i = 0; i < data.length; i++) {
				stmp = Integer.toHexString(data[i] & 0xFF);
				if (stmp.length() < 2)
					array[i] = "0";
				array[i] = stmp;
			}
			int len = array.length;
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < len; i++) {
				if (array[i].length() == 1) {
					stringBuffer.append("0" + array[i] + " ");
				}else {
					stringBuffer.append(array[i] + " ");
				}
			}
			ret = stringBuffer.toString();
		}
		return ret;
	}



}
