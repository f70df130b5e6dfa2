package com.fendario.demo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;

import com.fendario.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DSFileUtilsTest {

    @Test
    public void suffixComesFromTheFileName() {
        assertEquals("png", DSFileUtils.getFileSuffix("/sdcard/my.pics/a.png"));
        assertNull(DSFileUtils.getFileSuffix("/sdcard/my.pics/a"));
        assertNull(DSFileUtils.getFileSuffix("a"));
    }

    @Test
    public void fileIsSharedAsAContentUriOnAndroid9() throws IOException {
        File file = new File(TestHost.sdcard(), "a.txt");
        assertTrue(file.createNewFile());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("content://com.fendario.demo.fileprovider/external/a.txt",
                    String.valueOf(DSFileUtils.getUriFromFile(RuntimeEnvironment.getApplication(), file.getPath())));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void savingABitmapTellsWhetherItWasWritten() throws IOException {
        File sd = TestHost.sdcard();
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertTrue(DSFileUtils.saveBitmapToPath(bitmap, new File(sd, "out/a.png").getPath()));
        // The target folder is a file, so nothing can be written there.
        File notAFolder = new File(sd, "f");
        assertTrue(notAFolder.createNewFile());
        assertFalse(DSFileUtils.saveBitmapToPath(bitmap, new File(notAFolder, "a.png").getPath()));
    }
}
