/*
 * Robolectric tests that run the print service against PrintSpoolerExample, which plays the system
 * spooler: it discovers saved printers, queues PDF jobs and waits for their final state. Test
 * printers from TestPrinters record what they receive, and the tests decode it: ESC/POS output is
 * split into raster bands, while label emulations are checked by counting their command text.
 * Settings are written straight to the same shared preferences the settings screen uses, before
 * each job, because the service reads them when a job is printed. Jobs are also cancelled and sent
 * to printers that cannot be reached.
 */
package com.fendario.printservice;

import static com.fendario.printservice.PrintSpoolerExample.pdf;
import static com.fendario.printservice.PrintSpoolerExample.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import com.fendario.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The print service's jobs, with the spooler played by PrintSpoolerExample: discovery, printing to
 * each kind of printer in each emulation and mode, cancelling, and an unreachable printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestPrinters.UsbLink.class)
public class PrintServiceTest {
    /**
     * The nine bytes a Bluetooth job must end with.
     */
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x02, 0x10, 0x04, 0x01, 0x10, 0x04, 0x03};
    private final PrintSpoolerExample spooler = new PrintSpoolerExample();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that use a Wifi printer, and closed after each one so the next test can
     * open its own.
     */
    private TestPrinters.Wifi wifi;

    @Before
    public void setUp() throws Exception {
        TestHost.sdcard();
        TestHost.grant(Manifest.permission.BLUETOOTH_CONNECT);
        // Opened fresh for each test, before any printer is saved or discovered.
        spooler.open();
    }

    @After
    public void tearDown() throws Exception {
        if (wifi != null) {
            wifi.close();
        }
    }

    /** Stores the settings as the settings screen does. */
    private void settings(int emulation, int mode, String threshold) {
        // commit writes synchronously, so the next job sees these values.
        app.getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE).edit()
                .putInt(Constant.SIMULATION_MODE, emulation).putInt(Constant.PRINT_MODE, mode)
                .putString(Constant.PRINT_MODE_PARAMETER, threshold).commit();
    }

    private PrintJobInfo print(PrinterInfo printer, MediaSize size, int pages) throws Exception {
        // Queues the job and blocks until the spooler reports a final state, then returns that
        // job's info.
        return spooler.await(spooler.queue(printer, size, pdf(pages), pages));
    }

    /** The ESC/POS raster bands (GS v 0) as {width in bytes, rows, black dots}. */
    private static int[][] bands(byte[] data) {
        int[][] found = new int[0][];
        // Each band header is 8 bytes: 1D, 'v', '0', a mode byte, then width in bytes and row
        // count, each as two little-endian bytes.
        for (int i = 0; i + 8 <= data.length; i++) {
            if (data[i] == 0x1D && data[i + 1] == 'v' && data[i + 2] == '0') {
                // Low byte first: bytes 0x4D then 0x00 give a width of 77.
                int width = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
                int rows = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                int dots = 0;
                for (int j = i + 8; j < i + 8 + width * rows; j++) {
                    dots += Integer.bitCount(data[j] & 0xFF);
                }
                found = Arrays.copyOf(found, found.length + 1);
                found[found.length - 1] = new int[]{width, rows, dots};
                // Skips the rest of the header and the image data, the loop adding the last 1; a
                // 77-byte by 96-row band moves i on by 7 plus 7392.
                i += 7 + width * rows;
            }
        }
        return found;
    }

    private static int dots(byte[] data) {
        return Arrays.stream(bands(data)).mapToInt(band -> band[2]).sum();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts, and
        // quote makes characters such as ^ match literally; "a^XZb^XZ" splits into three pieces,
        // giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void discoveryShowsEachSavedPrinterWithItsCapabilities() throws Exception {
        String wifiId = save("Office", "127.0.0.1", Constant.WIFI_TAG);
        String btId = save("Desk", "00:11:22:33:44:55", Constant.BT_TAG);
        String usbId = save("Label", "/dev/bus/usb/001/002", Constant.USB_TAG);
        Set<String> set = new HashSet<>(app.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE)
                .getStringSet(Constant.PRINTER_SET, null));
        // A printer of another tag, added next to the three saved ones; the count of 3 below shows
        // discovery skips it.
        set.add("1#Other#10.0.0.9#W#OTHER");
        app.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE).edit()
                .putStringSet(Constant.PRINTER_SET, set).commit();

        PrinterInfo office = spooler.discover(wifiId);

        assertEquals(3, spooler.printers.size());
        assertEquals("Office", office.getName());
        assertEquals("127.0.0.1", office.getDescription());
        // Printers found during discovery are kept by PrinterId, made from the same local id that
        // save returned.
        PrinterInfo desk = spooler.printers.get(spooler.service.generatePrinterId(btId));
        assertEquals("Desk", desk.getName());
        assertEquals("00:11:22:33:44:55", desk.getDescription());
        PrinterInfo label = spooler.printers.get(spooler.service.generatePrinterId(usbId));
        assertEquals("Label", label.getName());
        // A USB printer is described by a string resource, not by its device path.
        assertEquals(app.getString(R.string.print_service_description), label.getDescription());

        PrinterCapabilitiesInfo caps = office.getCapabilities();
        // Media widths in thousandths of an inch: 3, 4, 5 and 8 inches.
        assertEquals(Arrays.asList(3000, 4000, 5000, 8000),
                Arrays.asList(caps.getMediaSizes().stream().map(MediaSize::getWidthMils).toArray()));
        assertEquals(4000, caps.getDefaults().getMediaSize().getWidthMils());
        assertEquals(app.getString(R.string.roll_paper_4), caps.getDefaults().getMediaSize().getLabel(app.getPackageManager()));
        // At 203 dpi a 3-inch page is 3 times 203, 609 dots across, and a 4-inch page is 812.
        assertEquals(203, caps.getDefaults().getResolution().getHorizontalDpi());
        assertEquals(203, caps.getDefaults().getResolution().getVerticalDpi());
        assertEquals(android.print.PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
    }

    @Test
    public void wifiJobPrintsItsPagesInEachEmulation() throws Exception {
        wifi = new TestPrinters.Wifi();
        PrinterInfo printer = spooler.discover(save("Office", "127.0.0.1", Constant.WIFI_TAG));
        // The first media size is the 3-inch roll.
        MediaSize inch3 = printer.getCapabilities().getMediaSizes().get(0);

        settings(Constant.SIMULATION_ESCPOS, Constant.MODE_THRESHOLD, "195");
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(printer, inch3, 2).getState());
        int[][] escpos = bands(wifi.take());
        // two 3-inch pages of 406 rows, each in 96-row bands 609 dots (77 bytes) wide
        assertEquals(10, escpos.length);
        // 609 dots need 609 divided by 8, rounded up, which is 77 bytes a row.
        assertEquals(77, escpos[0][0]);
        assertEquals(2 * 406, Arrays.stream(escpos).mapToInt(band -> band[1]).sum());

        // ZPL, TSPL and EPL: a label a page, 609 by 406 dots
        String[][] labels = {{"^XA\n^PW609\n^LL406\n^FO0,0^GFA,", "^XZ"},
                {"SIZE 609 dot,406 dot\r\nCLS\r\nBITMAP 0,0,77,406,0,", "PRINT 1"},
                {"q609\r\nQ406,0\r\nN\r\nGW0,0,77,406,", "P1,1\r\n"}};
        // Relies on the ZPL, TSPL and EPL constants running 1, 2, 3, matching labels indexed by
        // emulation minus 1.
        for (int emulation = Constant.SIMULATION_ZPL; emulation <= Constant.SIMULATION_EPL; emulation++) {
            settings(emulation, Constant.MODE_THRESHOLD, "195");
            assertEquals(PrintJobInfo.STATE_COMPLETED, print(printer, inch3, 2).getState());
            String sent = new String(wifi.take(), StandardCharsets.ISO_8859_1);
            // Each label's header and trailer appear once per page, so twice for two pages.
            assertEquals(2, count(sent, labels[emulation - 1][0]));
            assertEquals(2, count(sent, labels[emulation - 1][1]));
        }

        // the job's width is now the printer's selected media in a new discovery session
        spooler.binder.destroyPrinterDiscoverySession();
        // The 3-inch size used by the job becomes the default that a new discovery session reports
        // for this printer.
        assertEquals(inch3, spooler.discover(printer.getId().getLocalId()).getCapabilities().getDefaults().getMediaSize());
    }

    @Test
    public void printModeAndThresholdDecideTheDotsOfGrayAreas() throws Exception {
        wifi = new TestPrinters.Wifi();
        PrinterInfo printer = spooler.discover(save("Office", "127.0.0.1", Constant.WIFI_TAG));
        MediaSize inch3 = printer.getCapabilities().getMediaSizes().get(0);
        // Total black dots sent for each of the three settings in modes.
        int[] black = new int[3];
        String[][] modes = {{"1", "195"}, {"0", "195"}, {"1", "100"}};
        for (int i = 0; i < modes.length; i++) {
            settings(Constant.SIMULATION_ESCPOS, Integer.parseInt(modes[i][0]), modes[i][1]);
            assertEquals(PrintJobInfo.STATE_COMPLETED, print(printer, inch3, 1).getState());
            black[i] = dots(wifi.take());
        }
        // the 50 % gray bar: all black under threshold 195, about half dithered, white under 100
        int grayBar = black[0] - black[2];
        assertTrue(grayBar > 20_000);
        // The dithered run must blacken about half the bar: for a bar of 30000 dots it has to fall
        // within 3000 of 15000 fewer dots than the 195 run.
        assertTrue(Math.abs(black[0] - black[1] - grayBar / 2) < grayBar / 10);
    }

    @Test
    public void bluetoothJobPrintsItsPagesAndAsksThePrinterStatus() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        TestPrinters.bluetooth("Desk", "00:11:22:33:44:55", received);
        PrinterInfo printer = spooler.discover(save("Desk", "00:11:22:33:44:55", Constant.BT_TAG));

        assertEquals(PrintJobInfo.STATE_COMPLETED,
                print(printer, printer.getCapabilities().getDefaults().getMediaSize(), 2).getState());

        byte[] data;
        // toByteArray runs under the stream's own lock, the one the printer's writes take.
        synchronized (received) {
            data = received.toByteArray();
        }
        // two 4-inch pages (812 dots, 102 bytes wide) at the default threshold, then DLE EOT 2, 1, 3
        int[][] bands = bands(data);
        assertEquals(2 * 541, Arrays.stream(bands).mapToInt(band -> band[1]).sum());
        // 812 dots over 8 is 101.5, rounded up to 102 bytes a row.
        assertEquals(102, bands[0][0]);
        // The status request must be the last thing sent, after every band.
        assertArrayEquals(STATUS_REQUEST, Arrays.copyOfRange(data, data.length - 9, data.length));
    }

    @Test
    public void usbJobPrintsItsPages() throws Exception {
        TestPrinters.usb("/dev/bus/usb/001/002");
        PrinterInfo printer = spooler.discover(save("Label", "/dev/bus/usb/001/002", Constant.USB_TAG));
        // Dithered TSPL, so the USB test covers another emulation and mode together.
        settings(Constant.SIMULATION_TSPL, Constant.MODE_ORDERED_DITHER, "195");

        assertEquals(PrintJobInfo.STATE_COMPLETED,
                print(printer, printer.getCapabilities().getDefaults().getMediaSize(), 2).getState());

        String tspl = new String(TestPrinters.usbReceived(), StandardCharsets.ISO_8859_1);
        // The 4-inch default is 812 by 541 dots, and each page is one bitmap 102 bytes wide.
        assertEquals(2, count(tspl, "SIZE 812 dot,541 dot\r\nCLS\r\nBITMAP 0,0,102,541,0,"));
        assertEquals(2, count(tspl, "PRINT 1"));
    }

    @Test
    public void cancellingAPrintingJobStopsItAndCancelsTheJob() throws Exception {
        wifi = new TestPrinters.Wifi();
        PrinterInfo printer = spooler.discover(save("Office", "127.0.0.1", Constant.WIFI_TAG));
        // Six pages, queued without waiting, so the job is still running when it is cancelled.
        PrintJobId id = spooler.queue(printer, printer.getCapabilities().getMediaSizes().get(0), pdf(6), 6);
        // Waiting for the first bytes makes the cancel land while printing is under way rather
        // than before it starts.
        PrintSpoolerExample.waitFor(() -> wifi.size() > 0);

        spooler.cancel(id);

        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.await(id).getState());
        // A full six-page job on 3-inch paper would send five bands a page, 30 in all; fewer shows
        // printing stopped early.
        assertTrue(bands(wifi.take()).length < 6 * 5);
    }

    @Test
    public void jobForAPrinterThatCannotBeReachedFailsWithTheReason() throws Exception {
        // A USB printer is saved without a device at that path, so its jobs cannot open it.
        String usbId = save("Label", "/dev/bus/usb/001/009", Constant.USB_TAG);
        PrinterInfo office = spooler.discover(save("Office", "127.0.0.1", Constant.WIFI_TAG));
        PrintJobId job = spooler.queue(office, office.getCapabilities().getMediaSizes().get(0), pdf(1), 1);
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(job).getState());
        // The failure reason is the message kept for the failed job.
        assertEquals(app.getString(R.string.connect_printer_failed), spooler.message(job));

        PrinterInfo label = spooler.track(usbId);
        job = spooler.queue(label, label.getCapabilities().getMediaSizes().get(0), pdf(1), 1);
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(job).getState());
        assertEquals(app.getString(R.string.failed_to_get_usb_device), spooler.message(job));
        // the failed jobs leave no temporary PDF behind
        assertEquals(0, spooler.service.getExternalCacheDir().list((dir, name) -> name.startsWith("temp")).length);

        // once the printer is plugged in, its next job prints
        TestPrinters.usb("/dev/bus/usb/001/009");
        job = spooler.queue(label, label.getCapabilities().getMediaSizes().get(0), pdf(1), 1);
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.await(job).getState());
    }
}
