/*
 * Robolectric tests that drive the folder-printing service end to end. Each test saves settings
 * through the rig and starts the service as the screen or the boot receiver would. It then drops
 * files into the watched folder with a synthetic close event and reads what a fake printer
 * received over Wi-Fi, Bluetooth or USB. Images and PDFs are built in memory, so the expected
 * raster sizes follow from known dimensions. Printing runs on the service's own thread, so most
 * checks poll with waitFor instead of asserting at once.
 */
package com.fendario.demo.fileobserver;

import static com.fendario.demo.fileobserver.FileObserverConstants.*;
import static com.fendario.demo.fileobserver.FoRig.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.*;
import android.os.FileObserver;
import android.os.Looper;

import com.fendario.TestHost;
import com.fendario.demo.DSFileObserver;
import com.fendario.demo.R;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;

import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * FileObserverService as the app starts it (the screen's Start, or the boot receiver): each
 * completed file of the chosen type written into the folder reaches the printer in the chosen
 * emulation.
 */
@RunWith(RobolectricTestRunner.class)
public class FileObserverServiceTest {
    /**
     * Every expected Wi-Fi and Bluetooth output begins with these bytes, sent once per connection
     * before any file; the USB TSPL test shows no such prefix.
     */
    private static final String SWITCH = "\0\0\0"; // the library's emulation switch command
    private FoRig rig;
    /**
     * A fresh loopback server on a free port for each test; tests that need the printer off close
     * it before starting the service.
     */
    private FoRig.Printer printer; // a Wi-Fi printer

    @Before
    public void setUp() throws Exception {
        rig = new FoRig();
        printer = new FoRig.Printer();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
        printer.close();
    }

    /**
     * Printer type 1 named "Office" at the loopback address; the editor is returned uncommitted so
     * a test can add flags before commit().
     */
    private SharedPreferences.Editor wifi(int fileType, int emulation) {
        return rig.settings(1, "Office", printer.addr(), fileType, emulation);
    }

    /** A 200 x 100 picture, white with a black box; 4 inch wide it prints as 812 x 406 dots. */
    static byte[] picture(String format) throws Exception {
        // Worked size: 4 inch at 812 dots scales 200 px by 4.06, so 100 rows become 406; 812 dots
        // pack into 102 bytes per row (101.5 rounded up), 102 x 406 = 41412 raster bytes.
        BufferedImage im = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.BLACK);
        g.fillRect(20, 20, 80, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format name ("jpg", "png", "bmp") selects the ImageIO writer; TYPE_INT_RGB carries
        // no alpha channel.
        ImageIO.write(im, format, out);
        return out.toByteArray();
    }

    /** A one-page 2 x 1 inch PDF with a black box. */
    static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // 144 x 72 points is 2 x 1 inch at 72 points per inch; scaled to 812 dots wide it
            // gives 406 rows, as the EPL test expects.
            PDPage page = new PDPage(new PDRectangle(144, 72));
            doc.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                // A filled square at (10,10) leaves both black and white areas on the page, which
                // the EPL data check needs.
                c.addRect(10, 10, 50, 50);
                c.fill();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * US-ASCII bytes decode unchanged under the printer's ISO-8859-1 text, so expected strings
     * compare directly.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Stops the service and returns all the printer received before the link closed. */
    private String sentUntilStop() throws Exception {
        // Destroying first makes the service close its link; record() counts closed only after end
        // of stream, so the returned text is complete.
        rig.stop();
        waitFor(() -> printer.closed == 1);
        return printer.text();
    }

    @Test
    public void jpgPrintsInEscPosOverWifi() throws Exception {
        wifi(0, TYPE_ESCPOS).commit();
        rig.start();
        File f = rig.drop("label.jpg", picture("jpg"));
        // ESC @, then GS v 0 bands 102 bytes (812 dots) wide, 406 rows in all, then ESC @.
        waitFor(() -> printer.size() > 41_000 && printer.text().endsWith("\u001b@"));
        // Starts with the switch bytes then ESC @; the 41,000 threshold in the wait sits just
        // under the 41412 raster bytes.
        assertTrue(printer.text().startsWith(SWITCH + "\u001b@"));
        assertTrue(printer.text().contains("\u001dv0\0\u0066\0"));
        // wifi() never sets IS_DELETE_FILE, so the file must survive printing.
        assertTrue("kept unless delete is on", f.exists());
    }

    @Test
    public void pngPrintsAsZplOverBluetooth() throws Exception {
        String mac = "00:11:22:33:44:55";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The service's Bluetooth path sees an enabled adapter only after this.
        shadowOf(adapter).setEnabled(true);
        // The shadow gives every caller the same socket; the printer reads what the app writes.
        BluetoothSocket socket = adapter.getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(BluetoothUtils.uuid);
        // A null server means this printer only reads the shadow socket's pipe; its accept loop
        // never runs.
        FoRig.Printer bt = new FoRig.Printer(null, shadowOf(socket).getOutputStreamSink());
        rig.settings(0, "BT printer", mac, 1, TYPE_ZPL).commit();
        rig.start();
        rig.drop("label.png", picture("png"));
        waitFor(() -> bt.text().endsWith("^XZ\n"));
        // ^PW812 and ^LL406 are the scaled size; ^GFA's 41412 total and 102 bytes per row match
        // 812 x 406 dots.
        assertTrue(bt.text().startsWith(SWITCH + "^XA\n^PW812\n^LL406\n^FO0,0^GFA,41412,41412,102,"));
    }

    @Test
    public void bmpPrintsAsTsplOverUsbOnceTheUserAllowsIt() throws Exception {
        UsbDevice device = FoRig.usbPrinter();
        UsbManager usb = rig.app.getSystemService(UsbManager.class);
        // false registers the device without permission, so the service must ask.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        rig.settings(2, "Label printer", device.getDeviceName(), 2, TYPE_TSPL).commit();
        FileObserverService s = rig.launch(rig.screen());
        // No permission yet: the print thread asks for it and waits for the user's answer.
        waitFor(() -> rig.looper() != null && shadowOf(rig.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(UsbUtils.USB_PERMISSION))
                && rig.looper().getThread().getState() == Thread.State.WAITING);
        // Granting alone is not enough: the service learns of it only from the broadcast,
        // delivered when the main looper idles.
        usb.grantPermission(device); // the user taps Allow
        rig.app.sendBroadcast(new Intent(UsbUtils.USB_PERMISSION).setPackage(rig.app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the watcher exists, then runs the print thread's queue so the connection is
        // open before it is read.
        rig.watching(s);
        // The private connection field holds an object whose own connection field is the
        // UsbDeviceConnection; its shadow's outgoing stream yields what bulk transfers wrote.
        UsbDeviceConnection link = ReflectionHelpers.getField(
                ReflectionHelpers.getField(s, "connection"), "connection");
        FoRig.Printer usbPrinter = new FoRig.Printer(null, shadowOf(link).getOutgoingDataStream());
        rig.drop("label.bmp", picture("bmp"));
        waitFor(() -> usbPrinter.text().endsWith("PRINT 1\r\n"));
        // TSPL has no switch command.
        assertTrue(usbPrinter.text().startsWith("SIZE 812 dot,406 dot\r\nCLS\r\nBITMAP 0,0,102,406,0,"));
    }

    @Test
    public void pdfPrintsAsEplPages() throws Exception {
        // File type 3 with EPL, per the page.pdf drop below.
        wifi(3, TYPE_EPL).commit();
        rig.start();
        rig.drop("page.pdf", pdf());
        waitFor(() -> printer.text().endsWith("P1,1\r\n"));
        // q812 sets width, Q406 length, GW writes 102 bytes by 406 rows at the origin.
        String head = "q812\r\nQ406,0\r\nN\r\nGW0,0,102,406,";
        assertTrue(printer.text().startsWith(head));
        // The page is drawn: EPL sends 0 bits for the black box and 1 bits for white paper.
        String data = printer.text().substring(head.length(), head.length() + 102 * 406);
        assertTrue(data.contains("\0") && data.contains("\u00ff"));
    }

    @Test
    public void txtIsSentAsTextAndDeletedWhenAsked() throws Exception {
        // File type 4 with delete-after-print on.
        wifi(4, TYPE_ESCPOS).putBoolean(IS_DELETE_FILE, true).commit();
        rig.start();
        // Dropped first, yet nothing for it appears in the expected output below.
        File empty = rig.drop("empty.txt", new byte[0]);
        // The upper-case extension still matches the txt type.
        File f = rig.drop("note.TXT", ascii("Hello printer\n"));
        // A file moved in is complete too; what comes while a file is written prints nothing.
        Files.write(new File(rig.folder, "moved.txt").toPath(), ascii("M"));
        // CREATE and MODIFY must send nothing; only MOVED_TO prints, giving the trailing "M".
        rig.event(FileObserver.CREATE, "moved.txt");
        rig.event(FileObserver.MODIFY, "moved.txt");
        rig.event(FileObserver.MOVED_TO, "moved.txt");
        // Each printed file is followed by CR LF, so the first keeps its own LF and gains "\r\n".
        assertEquals(SWITCH + "Hello printer\n\r\nM\r\n", sentUntilStop());
        assertFalse("deleted after printing", f.exists());
        assertTrue("an empty file is skipped", empty.exists());
    }

    @Test
    public void sendDirectlySendsTheFileUnchanged() throws Exception {
        // With SEND_FILES_DIRECTLY the PDF is not rendered for ZPL.
        wifi(3, TYPE_ZPL)
                .putBoolean(SEND_FILES_DIRECTLY, true).commit();
        rig.start();
        byte[] pdf = pdf();
        rig.drop("doc.pdf", pdf);
        // The PDF switch command, the file's own bytes, then CR LF.
        String expect = SWITCH + new String(pdf, StandardCharsets.ISO_8859_1) + "\r\n";
        // equals, not endsWith: nothing may precede or follow the raw bytes.
        waitFor(() -> printer.text().equals(expect));
    }

    @Test
    public void fileOfAnotherTypeOrThatFailsToPrintIsLeftAlone() throws Exception {
        // Only PDFs are accepted, so the txt and jpg are not printed.
        wifi(3, TYPE_ESCPOS).putBoolean(IS_DELETE_FILE, true).commit();
        rig.start();
        File txt = rig.drop("note.txt", ascii("not a pdf"));
        File jpg = rig.drop("photo.jpg", picture("jpg"));
        // A truncated PDF header that cannot be parsed, so printing fails.
        File broken = rig.drop("broken.pdf", ascii("%PDF-1.4 cut"));
        // Only the switch bytes reach the printer, and none of the three files is deleted despite
        // the flag.
        assertEquals(SWITCH, sentUntilStop());
        assertTrue(txt.exists() && jpg.exists() && broken.exists());
    }

    @Test
    public void blackMarkOffsetsDefaultToZeroAsTheScreenShows() throws Exception {
        // Black mark on, a 1 x 0.5 inch label; x and y never edited on the screen (shown 0).
        wifi(1, TYPE_ZPL)
                .putBoolean(USE_BLACK_MARK_PAPER_FB, true)
                .putFloat(BLACK_MARK_PAPER_WIDTH_FB, 1f)
                .putFloat(BLACK_MARK_PAPER_HEIGHT_FB, 0.5f).commit();
        // ^FO0,0 in the check shows the unset x and y offsets place the graphic at the origin.
        rig.start();
        rig.drop("mark.png", picture("png"));
        waitFor(() -> printer.text().endsWith("^XZ\n"));
        assertTrue(printer.text().contains("^PW812\n^LL102\n^FO0,0^GFA,"));
    }

    @Test
    public void reconnectsUntilThePrinterAnswersWhenAsked() throws Exception {
        // Closing the server makes connection attempts fail.
        printer.close(); // the printer is off
        wifi(4, TYPE_ESCPOS).putBoolean(IS_AUTO_RECONNECT, true).commit();
        rig.launch(rig.screen());
        waitFor(() -> rig.notification().startsWith("Connecting"));
        // A new server on the same port stands in for the printer coming back.
        printer = new FoRig.Printer(new ServerSocket(Integer.parseInt(printer.addr().split(":")[1]),
                5, InetAddress.getByName("127.0.0.1")), null); // switched on
        // Three bytes are the switch command sent on the new connection.
        waitFor(() -> printer.size() == 3);
        assertEquals("Connected to Office", rig.notification());
    }

    @Test
    public void unreachablePrinterStopsTheServiceAndUnlocksTheScreen() throws Exception {
        printer.close();
        wifi(4, TYPE_ESCPOS).commit();
        FileObserverActivity screen = rig.screen();
        rig.launch(screen);
        // Checked right after launch, before the failed connection reports back.
        assertFalse("locked while it starts", screen.findViewById(R.id.bt_start).isEnabled());
        // Waits until the service has stopped itself after failing to connect.
        waitFor(() -> shadowOf(rig.controller.get()).isStoppedBySelf());
        // Delivers the status broadcast to the screen so its buttons update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection failed", rig.notification());
        // error_code 3 unlocks the settings.
        assertTrue(screen.findViewById(R.id.bt_start).isEnabled());
        assertTrue(screen.findViewById(R.id.bt_select_folder).isEnabled());
    }

    @Test
    public void idleLinkIsDroppedAfter30sAndReopenedForTheNextFile() throws Exception {
        wifi(4, TYPE_ESCPOS).commit();
        rig.start();
        // Connected and the switch sent, which starts the idle timer.
        waitFor(() -> printer.size() == 3);
        // Advancing the print looper's clock by 29 s must leave the link open; one more second
        // reaches 30 s and closes it.
        shadowOf(rig.looper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, printer.closed);
        shadowOf(rig.looper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> printer.closed == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // Wi-Fi reconnects are 3 s apart
        rig.drop("a.txt", ascii("A"));
        waitFor(() -> printer.text().equals(SWITCH + "A\r\n"));
        // The second file needed a new accepted connection, proving the link was reopened.
        assertEquals(2, printer.connections);
    }

    @Test
    public void stopEndsWatchingAndClosesTheLink() throws Exception {
        wifi(4, TYPE_ESCPOS).commit();
        rig.start();
        waitFor(() -> printer.size() == 3);
        // Captured before stop(), since looper() goes through the controller that stop() clears.
        Thread printThread = rig.looper().getThread();
        rig.stop();
        waitFor(() -> printer.closed == 1 && !printThread.isAlive());
        // It no longer answers the screen's "are you running?".
        rig.app.sendBroadcast(new Intent(ACTION_ACTIVE));
        shadowOf(Looper.getMainLooper()).idle();
        // No ACTION_RESPONSE broadcast was ever recorded.
        assertFalse(shadowOf(rig.app).getBroadcastIntents().stream().anyMatch(i ->
                ACTION_RESPONSE.equals(i.getAction())));
    }

    @Test
    public void leavingTheScreenAfterTheNotificationAskKeepsTheWatcherPrinting() throws Exception {
        wifi(4, TYPE_ESCPOS).commit();
        // Denied notifications make the first Start ask for them instead of starting.
        shadowOf(rig.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<FileObserverActivity> screen =
                Robolectric.buildActivity(FileObserverActivity.class).setup();
        // The first Start asks for notifications; once they are allowed, the next Start starts.
        screen.get().findViewById(R.id.bt_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(rig.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // launch() taps Start again, now with permission, and runs the service.
        rig.watching(rig.launch(screen.get()));
        // Back: the screen finishes and is torn down while the service goes on.
        screen.get().getOnBackPressedDispatcher().onBackPressed();
        // Drives the screen to destroyed so only the service remains.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        rig.drop("after.txt", ascii("A"));
        waitFor(() -> printer.text().equals(SWITCH + "A\r\n"));
    }

    @Test
    public void restartWithoutIntentReportsTheMissingPrinterAndStopsListening() {
        // Only a folder is saved; no printer settings exist.
        rig.prefs().edit().putString(FOLDER_PATH, rig.folder.getPath()).commit();
        // Created but not started, so onStartCommand can be called with a null intent.
        rig.controller = Robolectric.buildService(FileObserverService.class).create();
        // The system restarts a sticky service with a null intent.
        rig.controller.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertEquals("No folder or printer selected", rig.notification());
        rig.stop();
        // The "listening folder" notification must be gone after destroy.
        assertNull("no \"listening folder\" once stopped", shadowOf(rig.app.getSystemService(
                NotificationManager.class)).getNotification(10086));
        // The same in the older service of the test screen, refused for storage access.
        ServiceController<com.fendario.demo.service.FileObserverService> old =
                Robolectric.buildService(com.fendario.demo.service.FileObserverService.class).create();
        old.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        // WRITE_EXTERNAL_STORAGE is not granted here, so the older service reports permission
        // instead.
        assertEquals("No Permission", rig.notification());
        old.destroy();
        assertNull(shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(10086));
    }

    @Test
    public void olderServiceSkipsAPdfItCannotOpenAndPrintsTheNext() throws Exception {
        // The older service checks this storage permission before watching.
        TestHost.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wifi(3, TYPE_ZPL).commit();
        ServiceController<com.fendario.demo.service.FileObserverService> old = Robolectric
                .buildService(com.fendario.demo.service.FileObserverService.class).create().startCommand(0, 1);
        waitFor(() -> ReflectionHelpers.getField(old.get(), "fileObserver") != null);
        DSFileObserver watcher = ReflectionHelpers.getField(old.get(), "fileObserver");
        Files.write(new File(rig.folder, "broken.pdf").toPath(), ascii("%PDF-1.4 cut"));
        Files.write(new File(rig.folder, "page.pdf").toPath(), pdf());
        // Events go straight to the watcher; the broken file comes first so the ZPL end marker
        // proves the next one still printed.
        watcher.onEvent(FileObserver.CLOSE_WRITE, "broken.pdf");
        watcher.onEvent(FileObserver.CLOSE_WRITE, "page.pdf");
        waitFor(() -> printer.text().endsWith("^XZ\n"));
        old.destroy();
    }

    @Test
    public void startAgainOrStopAtOnceLeavesNoPrintThreadBehind() throws Exception {
        wifi(4, TYPE_ESCPOS).commit();
        rig.start();
        // Kept to check this thread ends after the second start.
        Thread first = rig.looper().getThread();
        rig.controller.startCommand(0, 2); // Start again while it runs
        // A single switch shows only one connection sent anything despite two start commands.
        assertEquals(SWITCH, sentUntilStop());
        waitFor(() -> !first.isAlive());
        // Stopped at once, while its set-up thread still runs.
        FileObserverService s = Robolectric.buildService(FileObserverService.class).create().get();
        // Destroyed right after starting, while set-up is still running.
        s.onStartCommand(new Intent(), 0, 1);
        s.onDestroy();
        // The set-up thread still finishes and stores the observer; its looper thread must then
        // end too.
        waitFor(() -> ReflectionHelpers.getField(s, "fileObserver") != null);
        Looper looper = ReflectionHelpers.getField(s, "looper");
        waitFor(() -> !looper.getThread().isAlive());
    }

    /**
     * Idles the main looper so the boot receiver runs, then returns the next service it started,
     * or null.
     */
    private Intent boot() {
        rig.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(rig.app).getNextStartedService();
    }

    @Test
    public void bootStartsTheWatcherOnlyWhenAutoStartIsOn() throws Exception {
        wifi(4, TYPE_ESCPOS).commit();
        // With IS_AUTO_START never saved, boot starts nothing.
        assertNull("auto start never saved", boot());
        rig.prefs().edit().putBoolean(IS_AUTO_START, false).commit();
        assertNull("auto start off", boot());
        rig.prefs().edit().putBoolean(IS_AUTO_START, true).commit();
        Intent started = boot();
        assertEquals(FileObserverService.class.getName(), started.getComponent().getClassName());
        // Runs the service from the boot intent and waits until it watches the folder.
        rig.watching(rig.run(started));
        rig.drop("boot.txt", ascii("B"));
        waitFor(() -> printer.text().equals(SWITCH + "B\r\n"));
    }
}
