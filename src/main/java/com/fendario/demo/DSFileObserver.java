package com.fendario.demo;

import android.os.FileObserver;

/**
 * Implements a file observer to watch for files being created, deleted, and
 * modified within a given directory. Just extends the Android FileObserver
 * class and forwards each event with the full file path to a listener.
 */

public class DSFileObserver extends FileObserver {
    protected FileObserverListener listener;
    protected String dir;

    public interface FileObserverListener {
        void onChange(int what, String file);
    }

    public DSFileObserver(String path) {
        // Without a mask, every FileObserver event type is delivered to the listener.
        this(path, FileObserver.ALL_EVENTS);
    }

    public DSFileObserver(String path, int mask) {
        super(path, mask);
        // Kept so onEvent can rebuild a full path, because FileObserver reports names relative to
        // the watched path.
        dir = path;
    }

    public void setListener(FileObserverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {

        if (listener != null) {
            // The path is null for events on the watched directory itself, such as
            // DELETE_SELF; those are reported with the directory's own path.
            listener.onChange(event, path == null ? dir : dir + "/" + path);
        }
    }

    /**
     * Only exact single-flag values get a name; a combined mask falls through to its decimal
     * value.
     */
    public static String getEventString(int event) {
        switch (event) {
            case FileObserver.CLOSE_WRITE:
                return "CLOSE_WRITE";
            case FileObserver.CREATE:
                return "CREATE";
            case FileObserver.DELETE:
                return "DELETE";
            case FileObserver.DELETE_SELF:
                return "DELETE_SELF";
            case FileObserver.MODIFY:
                return "MODIFY";
            case FileObserver.MOVE_SELF:
                return "MOVE_SELF";
            case FileObserver.MOVED_FROM:
                return "MOVED_FROM";
            case FileObserver.MOVED_TO:
                return "MOVED_TO";
            default:
                return Integer.toString(event);
        }
    }
}
