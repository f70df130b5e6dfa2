/*
 * Checks that DSFileObserver hands its listener full paths: for a child it joins the watched
 * folder and the event's name, and for the folder itself it passes just the folder.
 */
package com.fendario.demo;

import static org.junit.Assert.assertEquals;

import android.os.FileObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DSFileObserverTest {

    @Test
    public void eventsOnTheWatchedFolderItselfNameTheFolder() {
        List<String> paths = new ArrayList<>();
        DSFileObserver observer = new DSFileObserver("/sdcard/in");
        observer.setListener((what, file) -> paths.add(file));
        observer.onEvent(FileObserver.CLOSE_WRITE, "a.txt");
        // The folder itself was deleted.
        observer.onEvent(FileObserver.DELETE_SELF, null);
        // The null name that DELETE_SELF brings maps to the folder path with no trailing slash,
        // and the events arrive in the order they were fired.
        assertEquals(Arrays.asList("/sdcard/in/a.txt", "/sdcard/in"), paths);
    }
}
