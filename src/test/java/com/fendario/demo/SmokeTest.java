package com.fendario.demo;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        try { com.fendario.TestHost.sdcard(); } catch (Exception e) { throw new RuntimeException(e); }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.drawer));
        assertNotNull(Robolectric.buildActivity(com.fendario.demo.fileobserver.FileObserverActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(com.fendario.printservice.activity.PrinterActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(com.fendario.printservice.activity.SettingActivity.class).setup().get());
    }
}
