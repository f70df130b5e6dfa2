package com.fendario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Sets up the device the way the system would for the tests: shared storage and granted
 * permissions.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Mounts a fresh shared storage folder and returns it.
     */
    public static File sdcard() {
        File dir = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return dir;
    }

    /**
     * Grants runtime permissions to the app.
     */
    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }
}
