package com.fendario.demo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.fendario.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Permission checks and requests as the screens use them, on Android 15.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionTest {

    @Test
    public void mediaIsHeldWithTheThreeMediaPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AppPermission.checkMedia(context));
        TestHost.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(AppPermission.checkMedia(context));
    }

    @Test
    public void requestsAreNotAskedAgainAfterARotation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        AppPermission.bt(controller.get(), null);
        AppPermission.notify(controller.get());
        shadowOf(controller.get().getMainLooper()).idle();
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());
        // The user turns the device while the system's dialog is up, then denies.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }
}
