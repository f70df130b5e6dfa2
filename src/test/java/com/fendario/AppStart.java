package com.fendario;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fendario.demo.MainActivity;
import com.fendario.demo.fileobserver.FileObserverActivity;
import com.fendario.printservice.activity.PrinterActivity;
import com.fendario.printservice.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric the way Android does: the application (App) first, then each entry
 * screen (the two launcher activities, the print service's printer list and its settings), and
 * leaves a screenshot of each in target/screens. It performs no job.
 *
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.sdcard();
        screenshot(MainActivity.class, "main");
        screenshot(FileObserverActivity.class, "file_observer");
        screenshot(PrinterActivity.class, "printer_list");
        screenshot(SettingActivity.class, "print_settings");
    }

    private static void screenshot(Class<? extends Activity> screen, String name) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
