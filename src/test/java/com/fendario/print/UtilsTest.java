/*
 * Robolectric tests, with native graphics, for the thresholding of a bitmap, for solid drawing
 * after a dotted and a wavy line, for the end marker of the file log, for NDEF text reads closing
 * their tag connections, and for Bluetooth discovery and bonding requests that never start. The
 * two nested shadows replace adapter and tag behaviour only in the tests that name them in
 * @Config. Every check runs on the main thread except the bond callback, which is awaited through
 * a latch.
 */
package com.fendario.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.fendario.TestHost;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.CanvasUtils;
import com.fendario.print.utils.DSLogUtils;
import com.fendario.print.utils.HalfTone;
import com.fendario.print.utils.NfcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The library's image, drawing, log, NFC and Bluetooth helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    /** Robolectric's adapter, refusing to start discovery. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            // Returning false makes every discovery request fail at once, so the test sees the
            // path where discovery never begins.
            return false;
        }
    }

    /** Robolectric's tag technology, counting connections left open. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class CountingTech extends ShadowBasicTagTechnology {
        /**
         * Static because Robolectric makes a shadow per tag technology object, and the count must
         * add up across them; a connect without a matching close leaves it above zero.
         */
        static int open;

        @Implementation
        @Override
        protected void connect() {
            open++;
        }

        @Implementation
        @Override
        protected void close() {
            open--;
        }
    }

    @Test
    public void otsuSplitsBlackFromWhite() {
        // Otsu picks one threshold between the dark and light levels of the bitmap, so the pixels
        // of the two levels land on opposite sides of it.
        Bitmap out = HalfTone.Otsu(LocalPrinter.bitmap("##.."));
        assertEquals(Color.BLACK, out.getPixel(0, 0));
        assertEquals(Color.WHITE, out.getPixel(2, 0));
    }

    @Test
    public void linesAndShapesAfterADashedLineAreSolid() {
        CanvasUtils canvas = new CanvasUtils(20, 20);
        // A y of 0.5 puts each one-pixel stroke on the centre of a pixel row, so the solid line
        // later fills row 3 exactly rather than half covering rows 3 and 4.
        canvas.drawDottedLine(0, 0.5f, 20, 0.5f);
        // Drawn between the dotted and the wavy line, so a dash pattern left on the shared paint
        // would show up as gaps here.
        canvas.drawLine(0, 3.5f, 20, 3.5f);
        canvas.drawWavyLine(0, 6.5f, 20, 6.5f);
        canvas.drawRectangle(2.5f, 11.5f, 17.5f, 18.5f);
        // Only the inner columns of row 3 are checked, and one missing pixel fails the test with
        // its x in the message.
        for (int x = 1; x < 19; x++) {
            assertEquals("x " + x, Color.BLACK, canvas.getBitmap().getPixel(x, 3));
        }
        // an outline, not a filled box
        assertEquals(Color.WHITE, canvas.getBitmap().getPixel(10, 15));
    }

    @Test
    public void turningTheFileLogOffWritesTheEndMarker() throws Exception {
        // The log goes into a subdirectory of the app's files directory.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/print.log");
        DSLogUtils.setLog(true, log.getPath());
        DSLogUtils.setLog(false, log.getPath());
        // The marker is looked for only after logging has been turned off again.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("======end========="));
    }

    @Test
    @Config(shadows = CountingTech.class)
    public void ndefTextClosesTheTag() {
        Tag tag = TestHost.ndefTag(new NdefMessage(NdefRecord.createTextRecord("en", "AA:BB")));
        assertEquals("AA:BB", NfcUtils.ndefText(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag)));
        // Zero means each connect made while reading the text was matched by a close.
        assertEquals(0, CountingTech.open);
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void bluetoothRequestsThatDoNotStartLeaveNoReceiverAndNoWait() throws Exception {
        TestHost.grant(Manifest.permission.BLUETOOTH_CONNECT);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, and RefusingAdapter refusing discovery as well, startDiscovery
        // cannot begin a search.
        shadowOf(adapter).setEnabled(false);
        // Taken before the request, so any receiver registered and left behind would raise the
        // count.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        BluetoothUtils.startDiscovery(app, new BluetoothUtils.DiscoveryListener() {
            public void onDiscovery(BluetoothDevice device) {
            }

            public void onStart() {
            }

            public void onFinish() {
            }
        });
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        // as a screen's onDestroy does afterwards
        BluetoothUtils.cancelDiscoveryAndClear();

        // the device refuses to bond (Robolectric's default), so no bond broadcast will come
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback lambda write a result the test thread reads after
        // the latch.
        int[] result = {-1};
        BluetoothUtils.bondDevice(app, "00:11:22:AA:BB:CD", r -> {
            result[0] = r;
            done.countDown();
        });
        // The callback must come within 5 seconds even though no bond broadcast ever arrives.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, result[0]);
    }
}
