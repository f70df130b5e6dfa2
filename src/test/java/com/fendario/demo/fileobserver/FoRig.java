package com.fendario.demo.fileobserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.*;
import android.os.FileObserver;
import android.os.Looper;
import android.os.PowerManager;

import com.fendario.TestHost;
import com.fendario.demo.DSFileObserver;
import com.fendario.demo.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * The folder watcher's surroundings for the tests: shared storage with a watched folder, granted
 * permissions, saved settings, printers, and the service as the screen's Start button starts it.
 */
final class FoRig {
    final Application app = RuntimeEnvironment.getApplication();
    final File folder;
    ServiceController<FileObserverService> controller;

    FoRig() throws IOException {
        folder = Files.createTempDirectory(TestHost.sdcard().toPath(), "print").toFile();
        // The file picker needs READ_EXTERNAL_STORAGE; all-files access (the service's storage
        // check from R on) is allowed by Robolectric's app-ops default.
        TestHost.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(FileObserverConstants.SP_NAME, 0);
    }

    /** Saves what the screen saves for a folder, a printer, a file type and an emulation. */
    SharedPreferences.Editor settings(int printerType, String name, String addr, int fileType,
                                      int emulation) {
        return prefs().edit().putString(FileObserverConstants.FOLDER_PATH, folder.getPath())
                .putInt(FileObserverConstants.PRINTER_TYPE, printerType)
                .putString(FileObserverConstants.PRINTER_NAME, name)
                .putString(FileObserverConstants.PRINTER_ADDR, addr)
                .putInt(FileObserverConstants.FILE_TYPE, fileType)
                .putInt(FileObserverConstants.SIMULATION_TYPE, emulation);
    }

    FileObserverActivity screen() {
        return Robolectric.buildActivity(FileObserverActivity.class).setup().get();
    }

    /** Taps Start on the screen, then creates and starts the service with the intent it sent. */
    FileObserverService launch(FileObserverActivity screen) {
        screen.findViewById(R.id.bt_start).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("Start sent no intent", intent);
        return run(intent);
    }

    FileObserverService run(Intent intent) {
        controller = Robolectric.buildService(FileObserverService.class, intent).create()
                .startCommand(0, 1);
        return controller.get();
    }

    /** Starts the service from the screen and waits until it watches the folder. */
    FileObserverService start() throws Exception {
        return watching(launch(screen()));
    }

    /** Waits for the service's set-up thread, then runs what it queued (the emulation switch). */
    FileObserverService watching(FileObserverService s) throws Exception {
        waitFor(() -> ReflectionHelpers.getField(s, "fileObserver") != null);
        idle();
        return s;
    }

    Looper looper() {
        return ReflectionHelpers.getField(controller.get(), "looper");
    }

    /** Runs everything queued on the service's print thread. */
    void idle() {
        shadowOf(looper()).idle();
    }

    /**
     * Delivers a FileObserver event for a file in the folder. Robolectric's FileObserver reports
     * only create, modify and delete (through java.nio's WatchService), never CLOSE_WRITE or
     * MOVED_TO, so the test plays the system's part.
     */
    void event(int event, String name) {
        DSFileObserver observer = ReflectionHelpers.getField(controller.get(), "fileObserver");
        observer.onEvent(event, name);
        idle();
    }

    /** Writes a file into the folder and delivers the CLOSE_WRITE Android sends on close. */
    File drop(String name, byte[] content) throws Exception {
        File f = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        event(FileObserver.CLOSE_WRITE, name);
        return f;
    }

    void stop() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    /** The text of the service's latest status or error notification. */
    String notification() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10000);
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A USB label printer (vendor 0x2867) with a bulk IN and a bulk OUT endpoint. */
    static UsbDevice usbPrinter() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2867, 1, 0, 0, 0, "maker",
                "Label printer", "1.0", new UsbConfiguration[]{config}, "1", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * The printer side: records every byte the app sends, either over Wi-Fi (a loopback server)
     * or through a Bluetooth or USB shadow's pipe.
     */
    static final class Printer implements AutoCloseable {
        private final ServerSocket server;
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();
        volatile int connections;
        volatile int closed;

        Printer() throws IOException {
            this(new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")), null);
        }

        /** A Wi-Fi printer on this server socket, or a Bluetooth or USB one reading this pipe. */
        Printer(ServerSocket server, InputStream pipe) {
            this.server = server;
            daemon(() -> {
                if (pipe != null) {
                    record(pipe);
                }
                while (server != null) {
                    Socket s = server.accept();
                    connections++;
                    daemon(() -> record(s.getInputStream()));
                }
                return null;
            });
        }

        private static void daemon(Callable<?> io) {
            Thread t = new Thread(() -> {
                try {
                    io.call();
                } catch (Exception ignored) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        private Void record(InputStream in) throws IOException {
            byte[] b = new byte[8192];
            try {
                for (int n; (n = in.read(b)) > 0; ) {
                    synchronized (got) {
                        got.write(b, 0, n);
                    }
                }
            } finally {
                closed++;
            }
            return null;
        }

        String addr() {
            return "127.0.0.1:" + server.getLocalPort();
        }

        int size() {
            return text().length();
        }

        String text() {
            synchronized (got) {
                return new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
