// Stand-in for Tencent Mars xlog (com.tencent.mars.xlog.Xlog), written for this project: only the
// members this project calls. Writes plain-text lines to <logDir>/<prefix>_yyyyMMdd.xlog and, when
// asked, to android.util.Log; it loads no native code.
package com.tencent.mars.xlog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File and console log writer. One line per message: "yyyy-MM-dd HH:mm:ss.SSS L/tag: message".
 * In async mode lines are buffered until appenderFlush or appenderClose; in sync mode each line is
 * flushed at once. A new file is started when the date changes. File errors are swallowed, so
 * logging never throws.
 */
public class Xlog implements Log.LogImp {

    /** Every message. */
    public static final int LEVEL_VERBOSE = 0;
    /** Debug and above. */
    public static final int LEVEL_DEBUG = 1;
    /** Info and above. */
    public static final int LEVEL_INFO = 2;
    /** Warnings and errors. */
    public static final int LEVEL_WARNING = 3;
    /** Errors only. */
    public static final int LEVEL_ERROR = 4;

    /** Buffered file writes (spelling as used by callers). */
    public static final int AppednerModeAsync = 0;
    /** Each line flushed at once. */
    public static final int AppednerModeSync = 1;

    private static final String[] LEVEL_CHARS = {"V", "D", "I", "W", "E"};
    private static final int[] CONSOLE_PRIORITIES = {
            android.util.Log.VERBOSE, android.util.Log.DEBUG, android.util.Log.INFO,
            android.util.Log.WARN, android.util.Log.ERROR};

    private int level = LEVEL_VERBOSE;
    private boolean async = true;
    private boolean consoleOpen;
    private File logDir;
    private String namePrefix;
    private String fileDay;
    private Writer writer;

    /**
     * Creates a writer with no file open and the console off.
     */
    public Xlog() {
    }

    /**
     * {@inheritDoc} Creates logDir if needed; cacheDir and cacheDays are ignored.
     */
    @Override
    public synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
        closeWriter();
        this.level = level;
        this.async = mode != AppednerModeSync;
        this.logDir = logDir == null || logDir.isEmpty() ? null : new File(logDir);
        this.namePrefix = namePrefix == null ? "" : namePrefix;
        openWriter(today());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setConsoleLogOpen(boolean open) {
        consoleOpen = open;
    }

    /**
     * {@inheritDoc} Lines below the level given to appenderOpen are dropped.
     */
    @Override
    public synchronized void log(int level, String tag, String msg) {
        if (level < this.level) {
            return;
        }
        int index = Math.max(0, Math.min(level, LEVEL_ERROR));
        if (consoleOpen) {
            android.util.Log.println(CONSOLE_PRIORITIES[index], tag, msg);
        }
        if (logDir == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        // A file that failed to open is retried only on the next day.
        if (!day.equals(fileDay)) {
            closeWriter();
            openWriter(day);
        }
        if (writer == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        try {
            writer.write(time + " " + LEVEL_CHARS[index] + "/" + tag + ": " + msg + "\n");
            if (!async) {
                writer.flush();
            }
        } catch (IOException e) {
            closeWriter();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void appenderFlush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                closeWriter();
            }
        }
    }

    /**
     * {@inheritDoc} Later lines only reach the console until appenderOpen is called again.
     */
    @Override
    public synchronized void appenderClose() {
        closeWriter();
        logDir = null;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private void openWriter(String day) {
        fileDay = day;
        if (logDir == null) {
            return;
        }
        try {
            if (!logDir.isDirectory() && !logDir.mkdirs()) {
                return;
            }
            File file = new File(logDir, namePrefix + "_" + day + ".xlog");
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8), 8192);
        } catch (IOException | SecurityException e) {
            writer = null;
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Nothing more can be done with a broken log file.
            }
            writer = null;
        }
    }
}
