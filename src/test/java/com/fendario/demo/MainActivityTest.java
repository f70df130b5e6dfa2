/*
 * Drives MainActivity end to end under Robolectric. Each test taps buttons found by their label
 * and answers the dialog or file picker that opens. It then polls the main looper until the result
 * label, the link label or the loopback printer's received bytes match. setUp builds a fresh
 * storage folder, a LoopbackPrinter and the activity for every test, and tearDown closes the
 * printer. Expected printer output is written through b() as ISO-8859-1 text, so each byte is one
 * char, and every wait is capped at 20 seconds.
 */
package com.fendario.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fendario.TestHost;
import com.fendario.print.exception.DsRuntimeException;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The printer test screen's jobs, run the way a user runs them: tap the real button, answer the
 * real dialog, let the screen's executor work, then read the labels and what the printer got. The
 * Wi-Fi printer is the test's own socket on 127.0.0.1 ({@link LoopbackPrinter}); Bluetooth, USB and
 * NFC are Robolectric's shadows set up the way the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared storage root from TestHost; the log folder and every generated input file live under
     * it.
     */
    private File sd;
    /**
     * The system picks its port, so every address is built from port() instead of a fixed number.
     */
    private LoopbackPrinter printer;
    /**
     * Kept so a test can pause, stop and destroy the activity, then call start() for a new
     * instance that reads the saved preferences.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        sd = TestHost.sdcard();
        // These permissions are granted before start() so the activity begins with them already
        // held.
        TestHost.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device has NFC, so the screen's tag dispatch can be registered on resume.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The server socket is bound in the constructor, so connections made later are queued even
        // before the accept thread runs.
        printer = new LoopbackPrinter();
        start();
    }

    @After
    public void tearDown() throws IOException {
        // Closing the server and every accepted socket lets this test's daemon reader threads
        // finish.
        printer.close();
    }

    // ---- Connect, connect last, disconnect ----

    @Test
    public void connectWifiShowsAndSavesThePrinter() throws Exception {
        connectWifi();
        String addr = "127.0.0.1:" + printer.port();
        assertEquals("P", text(R.id.tv_current_name));
        assertEquals(addr, text(R.id.tv_current_addr));
        assertEquals("P", text(R.id.tv_last_name));
        assertEquals(addr, text(R.id.tv_last_addr));
        assertEquals("Connected to P", ShadowToast.getTextOfLatestToast());
        // The link label can change before the accept thread counts the connection, so the count
        // is polled instead of asserted at once.
        await("accepted", () -> printer.accepted == 1);
        // Type 1 matches spinner position 1, the Wi-Fi entry that connectWifi selects and that
        // connect last restores.
        assertEquals(1, prefs().getInt("last_printer_type", -1));
        assertEquals(addr, prefs().getString("last_addr", null));
    }

    @Test
    public void wifiDialogChecksTheAddressAndDefaultsThePort() throws Exception {
        select(R.id.spinner_printer, 1);
        click(R.string.bt_connect);
        AlertDialog d = dialog();
        EditText name = d.findViewById(R.id.et_wifi_name);
        EditText addr = d.findViewById(R.id.et_wifi_addr);
        // With the name left blank and 256 outside the 0-255 range of an IPv4 part, one tap sets
        // both field errors and the dialog stays open.
        addr.setText("256.1.1.1:9100");
        ok();
        assertEquals("This field cannot be empty", String.valueOf(name.getError()));
        assertEquals("Invalid IP address", String.valueOf(addr.getError()));
        assertTrue(d.isShowing());
        assertEquals("", text(R.id.tv_link));
        // What was typed is kept for the next time, valid or not.
        assertEquals("256.1.1.1:9100", prefs().getString("dialog_wifi_addr", null));
        // So is a port that is not a number up to 65535.
        name.setText("P");
        for (String port : new String[]{"9100.", "65536"}) {
            addr.setText("127.0.0.1:" + port);
            ok();
            assertTrue(d.isShowing());
        }

        // Without a port the app uses 8023. A listener that already holds it answers the same way.
        try (ServerSocket on8023 = bindOrNull(8023)) {
            name.setText("P");
            addr.setText("127.0.0.1");
            ok();
            awaitLink("Connected to P");
            assertEquals("127.0.0.1:8023", text(R.id.tv_current_addr));
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void connectLastReconnectsAfterARestart() throws Exception {
        // Before any connection has been saved, connect last only reports that there is none.
        click(R.string.bt_connect_last);
        awaitLink("No previous connection");
        connectWifi();
        // Destroying the activity closes the Wi-Fi socket, which the printer counts as its first
        // closed connection.
        controller.pause().stop().destroy();
        await("closed on destroy", () -> printer.closed == 1);

        start();
        assertEquals("P", text(R.id.tv_last_name));
        // Moving the spinner to position 0 first shows that connect last goes by the saved printer
        // type, bringing the spinner back to position 1.
        select(R.id.spinner_printer, 0);
        click(R.string.bt_connect_last);
        awaitLink("Connected to P");
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_printer)).getSelectedItemPosition());
        await("second connection", () -> printer.accepted == 2);
    }

    @Test
    public void disconnectClosesTheLinkAndStopsPrinting() throws Exception {
        connectWifi();
        click(R.string.bt_disconnect);
        awaitLink("Disconnected P");
        assertEquals("None", text(R.id.tv_current_name));
        assertEquals("None", text(R.id.tv_current_addr));
        await("closed", () -> printer.closed == 1);
        // Once disconnected, a print job is refused before any byte is sent.
        job(R.string.bt_print_text);
        assertEquals("No printer connected", state());
    }

    @Test
    public void connectBluetoothPicksABondedPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("BT-P");
        // The bonded set feeds the device list: item 0 reads the name, a newline, then the
        // address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        select(R.id.spinner_printer, 0);
        click(R.string.bt_connect);
        ListView list = deviceList();
        assertEquals("BT-P\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        // Clicking item 0 chooses that printer; the link label changes only after the connection
        // has been made.
        list.performItemClick(null, 0, 0);
        awaitLink("Connected to BT-P");
        assertEquals("00:11:22:33:44:55", text(R.id.tv_current_addr));

        job(R.string.bt_print_text);
        assertEquals("Print success", state());
        // Robolectric hands every RFCOMM request the same socket; the printer reads its sink.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.uuid);
        // The printed text ends with a carriage return; available() takes only what the sink holds
        // now, without blocking.
        assertTrue(available(shadowOf(socket).getOutputStreamSink()).contains("123abc\r"));
    }

    @Test
    public void connectUsbAfterThePermissionIsGranted() throws Exception {
        // 0x81 is IN endpoint 1 and 0x01 is OUT endpoint 1, both bulk with 512-byte packets; the
        // interface below carries USB class 7, the printer class.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{printerInterface});
        // The builder needs a serial reader; this one returns the same serial that the device is
        // built with.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        };
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2867, 1, 0, 0, 0, "Maker",
                "USB-P", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(serial);
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The false argument means access is not granted yet, so connecting has to go through the
        // permission request below.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);

        // Position 2 is the USB entry; its list shows the product name and the device path.
        select(R.id.spinner_printer, 2);
        click(R.string.bt_connect);
        ListView list = deviceList();
        assertEquals("USB-P\n/dev/bus/usb/001/002", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The user allows access: the system grants it and answers the app's pending intent.
        Intent request = new Intent(UsbUtils.USB_PERMISSION).setPackage(activity.getPackageName());
        PendingIntent[] asked = new PendingIntent[1];
        await("permission request", () -> (asked[0] = PendingIntent.getBroadcast(activity.getApplicationContext(), 0,
                request, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE)) != null);
        // The grant is made first, then the intent carrying the device and the granted flag is
        // sent, in the order the system uses.
        manager.grantPermission(device);
        asked[0].send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        awaitLink("Connected to USB-P");
        assertEquals("/dev/bus/usb/001/002", text(R.id.tv_current_addr));

        job(R.string.bt_print_text);
        assertEquals("Print success", state());
        // The activity's connection field holds an object whose own connection field is the
        // UsbDeviceConnection; its shadow records the outgoing bytes.
        UsbDeviceConnection usb = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "connection"), "connection");
        assertTrue(available(shadowOf(usb).getOutgoingDataStream()).contains("123abc\r"));
    }

    @Test
    public void nfcTagBondsAndConnectsTheMacInItsText() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("NFC-P");
        shadowOf(device).setCreatedBond(true);
        // The shadow adapter keeps the PendingIntent that the activity registered on resume; its
        // saved intent is the base for the delivered tag intent.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        assertNotNull("foreground dispatch registered on resume", dispatch);

        // The NFC service delivers a tag whose NDEF text holds the printer's MAC (lower case).
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "printer aabbccddee01"));
        Tag tag = TestHost.ndefTag(message);
        // newIntent delivers the tag to the running activity, as a foreground dispatch match
        // would.
        controller.newIntent(new Intent(shadowOf(dispatch).getSavedIntent())
                .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message}));

        // Bonding waits for the system's bond broadcast; send it once the app is waiting.
        await("bonding", () -> Thread.getAllStackTraces().values().stream().anyMatch(frames ->
                frames.length > 0 && frames[0].getMethodName().startsWith("wait") && Arrays.stream(frames)
                        .anyMatch(f -> f.getClassName().startsWith(BluetoothUtils.class.getName()))));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        awaitLink("Connected to NFC-P");
        assertEquals("AA:BB:CC:DD:EE:01", text(R.id.tv_current_addr));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_printer)).getSelectedItemPosition());
    }

    // ---- Status, files, version, log ----

    @Test
    public void printerStatusShowsWhatThePrinterAnswers() throws Exception {
        // Before any connection, the status button only toasts the not-connected text.
        job(R.string.bt_get_status);
        assertEquals("未连接", ShadowToast.getTextOfLatestToast());
        connectWifi();
        // Every real-time status request gets this one byte back.
        printer.status = 0x20;
        job(R.string.bt_get_status);
        assertEquals("卡纸出错: false /缺纸: true /切刀出错：false /设备忙：false /缓冲非空：false /碳带出错：false"
                + " /打印头抬起：false /纸张类型：连续纸 /切刀状态：false /电源复位：true /打印头过热：false", state());
        // Three DLE EOT requests go out, with n = 2, 1 and 3 in that order; the label is built
        // from the three identical answers.
        assertEquals(b(0x10, 4, 2, 0x10, 4, 1, 0x10, 4, 3), printer.text());
    }

    @Test
    public void selectPictureAndFileThroughThePicker() throws Exception {
        File pic = png(20, 10);
        File txt = txt("x");
        // pick answers the picker with a path extra, and both the label and the saved preference
        // take that path.
        pick(R.string.bt_select_picture, pic);
        assertEquals(pic.getPath(), text(R.id.tv_pic_path));
        assertEquals(pic.getPath(), prefs().getString("pic_path", null));
        pick(R.string.bt_select_file, txt);
        assertEquals(txt.getPath(), text(R.id.tv_file_path));
        assertEquals(txt.getPath(), prefs().getString("file_path", null));

        // A cancelled picker returns no data: a toast appears and the earlier file stays selected.
        click(R.string.bt_select_file);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Nothing was chosen", ShadowToast.getTextOfLatestToast());
        assertEquals(txt.getPath(), text(R.id.tv_file_path));
    }

    @Test
    public void showVersionToastsLibraryAndAppVersions() {
        // Both version strings come in a single toast, split by CR LF.
        click(R.string.bt_show_version);
        assertEquals("Jar:3.0.0.0\r\nAPK:3.0.0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logCheckboxWritesThePrintLogToAFile() throws Exception {
        connectWifi();
        CheckBox log = activity.findViewById(R.id.checkbox);
        // Ticking the checkbox turns file logging on for the jobs that follow.
        log.performClick();
        job(R.string.bt_print_text);
        assertEquals("Print success", state());
        File dir = new File(sd, "Download/DasLog");
        File[] days = dir.listFiles();
        // A single subfolder is expected under Download/DasLog, and its first file is the log.
        assertEquals(1, days.length);
        File file = days[0].listFiles()[0];
        // The contents are polled, because read returns empty text while the file cannot be read
        // yet.
        await("log written", () -> read(file).contains("======start=======")
                && read(file).contains("printText() end"));
        // Unticking stops logging, so the line job's method name never reaches the same file.
        log.performClick();
        job(R.string.bt_print_line);
        assertEquals("Print success", state());
        assertFalse(read(file).contains("printHorizontalLine"));
    }

    // ---- Print jobs, ESC/POS ----

    @Test
    public void printPictureByThresholdAndDitherAtThePaperWidth() throws Exception {
        connectWifi();
        pick(R.string.bt_select_picture, png(100, 50));
        // Position 0 of the paper size spinner is 3 inch paper, as the 609-dot width below shows.
        select(R.id.spinner_paper_size, 0);
        set(R.id.et_copies, "2");
        set(R.id.et_threshold, "128");
        job(R.string.bt_print_picture);
        choose(1);
        assertTrue(state().startsWith("Print success (start "));
        // 100 x 50 scaled to 3 inch paper is 609 x 304 dots: 77 bytes a row, threshold blocks of
        // 96 rows, 4 blocks a copy.
        String t = awaitPrinter(s -> count(s, b(0x1d, 0x76, 0x30, 0, 77, 0)) == 8 && s.endsWith(b(0x1b, 0x40)));
        assertTrue(t.startsWith(b(0x1b, 0x40)));
        // In GS v 0 m xL xH yL yH the yL yH bytes 96 0 give the row count of a full block.
        assertTrue(t.contains(b(0x1d, 0x76, 0x30, 0, 77, 0, 96, 0)));
        assertEquals("128", prefs().getString("threshold", null));

        printer.clear();
        job(R.string.bt_print_picture);
        choose(0);
        assertTrue(state().startsWith("Print success"));
        // Ordered dither goes out in blocks of 48 rows.
        t = awaitPrinter(s -> count(s, b(0x1d, 0x76, 0x30, 0, 77, 0)) == 14 && s.endsWith(b(0x1b, 0x40)));
        assertTrue(t.contains(b(0x1d, 0x76, 0x30, 0, 77, 0, 48, 0)));

        // The picture was deleted since it was chosen; as on a device, it decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertTrue(new File(text(R.id.tv_pic_path)).delete());
        job(R.string.bt_print_picture);
        choose(1);
        assertEquals("Print failure", state());
    }

    @Test
    public void blackMarkSettingsPlaceAndSizeThePicture() throws Exception {
        connectWifi();
        pick(R.string.bt_select_picture, png(100, 50));
        click(R.string.bt_black_mark_setting);
        AlertDialog d = dialog();
        EditText width = d.findViewById(R.id.et_black_mark_paper_width);
        // Before anything has been saved, the width field starts at 8.5.
        assertEquals("8.5", width.getText().toString());
        width.setText("");
        ok();
        assertEquals("Width and height cannot be 0", state());
        assertFalse(prefs().contains("black_mark_paper_width"));
        // A cleared offset is 0.
        click(R.string.bt_black_mark_setting);
        ((EditText) dialog().findViewById(R.id.et_black_mark_paper_x)).setText("");
        ok();
        // The float is compared with delta 0; a result of -1 would mean the key was never written.
        assertEquals(0, prefs().getFloat("black_mark_paper_x", -1), 0);

        click(R.string.bt_black_mark_setting);
        d = dialog();
        ((Switch) d.findViewById(R.id.switch_black_mark_paper)).setChecked(true);
        ((EditText) d.findViewById(R.id.et_black_mark_paper_width)).setText("2");
        ((EditText) d.findViewById(R.id.et_black_mark_paper_height)).setText("1");
        ((EditText) d.findViewById(R.id.et_black_mark_paper_x)).setText("0.5");
        ((EditText) d.findViewById(R.id.et_black_mark_paper_y)).setText("0.25");
        ok();
        assertTrue(prefs().getBoolean("use_black_mark_paper", false));

        job(R.string.bt_print_picture);
        choose(1);
        assertTrue(state().startsWith("Print success"));
        // A 2 x 1 inch label is 406 x 203 dots (51 bytes a row); 0.25 inch down is a 50 dot feed
        // and 0.5 inch across a 101 dot offset.
        String t = awaitPrinter(s -> count(s, b(0x1d, 0x76, 0x30, 0)) == 3 && s.endsWith(b(0x1b, 0x40)));
        assertTrue(t.contains(b(0x1b, 0x4a, 50)));
        // ESC $ 101 0 places the first block 101 dots in, and the 96-row raster header follows
        // straight after it.
        assertTrue(t.contains(b(0x1b, 0x24, 101, 0, 0x1d, 0x76, 0x30, 0, 51, 0, 96, 0)));
        // The last block is the 11-row rest: 203 - 192.
        assertTrue(t.contains(b(0x1d, 0x76, 0x30, 0, 51, 0, 11, 0)));
    }

    @Test
    public void printPdfRendersThePageAtThePaperWidthAndThreshold() throws Exception {
        connectWifi();
        set(R.id.et_threshold, "100");
        pick(R.string.bt_select_file, pdf());
        job(R.string.bt_print_file);
        choose(1);
        assertTrue(state().startsWith("Print success"));
        // A 200 x 100 pt page on 4 inch paper is 812 x 406 dots, 102 bytes a row. The top margin is
        // white; in row 200 the black half of the square (bytes 11-34) prints and its gray half
        // (bytes 36-60, gray 153) does not at threshold 100.
        String head = b(0x1d, 0x76, 0x30, 0, 102, 0, 96, 0);
        // 406 rows are four blocks of 96 plus one of 22, so 5 headers.
        String t = awaitPrinter(s -> count(s, b(0x1d, 0x76, 0x30, 0, 102, 0)) == 5 && s.endsWith(b(0x1b, 0x40)));
        int top = t.indexOf(head) + head.length();
        // The first row of the first block is all zero bytes, which is white.
        assertEquals(new String(new char[102]), t.substring(top, top + 102));
        // Finds the second header from top and the third from just past it. The third block starts
        // at row 192, so row 200 is 8 rows in.
        int block3 = t.indexOf(head, t.indexOf(head, top) + 1) + head.length();
        String row200 = t.substring(block3 + 8 * 102, block3 + 9 * 102);
        // PDF y runs up from the bottom, so the square's top edge at 70 pt lies 30 pt down (about
        // 122 dots) and its bottom edge at 20 pt lies 80 pt down (about 325 dots); row 200 crosses
        // it.
        assertEquals(b(0xff, 0xff, 0xff, 0xff), row200.substring(11, 15));
        assertEquals(new String(new char[25]), row200.substring(36, 61));
    }

    @Test
    public void printTxtSendsTheFileOncePerCopy() throws Exception {
        connectWifi();
        set(R.id.et_copies, "2");
        pick(R.string.bt_select_file, txt("hello"));
        job(R.string.bt_print_file);
        assertTrue(state().startsWith("Print success"));
        // A text file goes out as it is, with CR LF after each copy and no other framing.
        awaitPrinter(s -> s.equals("hello\r\nhello\r\n"));
    }

    @Test
    public void printSampleMatchesThePaperWidth() throws Exception {
        connectWifi();
        // Position 2 is 5 inch paper; 1015 / 8 = 126.9 rounds up to 127 bytes.
        select(R.id.spinner_paper_size, 2);
        job(R.string.bt_print_example);
        assertTrue(state().startsWith("Print success"));
        // The 5 inch sample is scaled to 1015 dots: 127 bytes a row.
        awaitPrinter(s -> s.contains(b(0x1d, 0x76, 0x30, 0, 127, 0)) && s.endsWith(b(0x1b, 0x40)));
    }

    @Test
    public void fontSettingSendsTheTickedStyles() throws Exception {
        connectWifi();
        // Ticked: double width and bold; left: underline and double height.
        assertEquals("Setting success", fontSetting(1, 3));
        // GS ! 0x10 sets double width alone, ESC - '0' turns underline off, FS . follows, and ESC
        // E 1 turns bold on.
        awaitPrinter(s -> s.equals(b(0x1d, 0x21, 0x10, 0x1b, 0x2d, '0', 0x1c, 0x2e, 0x1b, 0x45, 1)));
        // Each choice is saved under its own key; the getBoolean defaults make each check fail if
        // its key is missing.
        assertTrue(prefs().getBoolean("double_width", false) && prefs().getBoolean("bold", false));
        assertFalse(prefs().getBoolean("underline", true) || prefs().getBoolean("double_height", true));
    }

    @Test
    public void printTextUsesJustificationMarginAndPosition() throws Exception {
        connectWifi();
        set(R.id.et_text, "Hi");
        // A justification beyond int range is 0, as a blank one.
        set(R.id.et_justification, "99999999999");
        job(R.string.bt_print_text);
        assertEquals("Print success", state());
        // The text ends with CR, then an ESC J 20 feed and a line feed.
        awaitPrinter(s -> s.contains(b(0x1b, 0x61, '0')) && s.endsWith("Hi\r" + b(0x1b, 0x4a, 20, 0x0a)));
        printer.clear();
        set(R.id.et_justification, "1");
        set(R.id.et_left_margin, "0.5");
        set(R.id.et_X, "0.25");
        set(R.id.et_Y, "0.1");
        job(R.string.bt_print_text);
        assertEquals("Print success", state());
        // At 203 dots an inch, the left margin 0.5 gives GS L 101 0, Y 0.1 gives ESC J 20 and X
        // 0.25 gives ESC $ 50 0. Each is cut down from 101.5, 20.3 and 50.75.
        awaitPrinter(s -> s.equals(b(0x1b, 0x4a, 20, 0x1d, 0x50, 0xcb, 0xcb, 0x1d, 0x21, 0, 0x1b, 0x61, '1', 0x1d, 0x4c, 101, 0,
                0x1b, 0x4a, 20, 0x1b, 0x24, 50, 0) + "Hi\r" + b(0x1b, 0x4a, 20, 0x0a)));
        // The form comes back with the saved values on the next start.
        controller.pause().stop().destroy();
        start();
        // The five fields are joined with spaces so that one assertion covers them all.
        assertEquals("Hi 1 0.5 0.25 0.1", text(R.id.et_text) + " " + text(R.id.et_justification) + " "
                + text(R.id.et_left_margin) + " " + text(R.id.et_X) + " " + text(R.id.et_Y));
    }

    @Test
    public void printHorizontalLineOfTheTypedLengthAndThickness() throws Exception {
        connectWifi();
        set(R.id.et_h_l, "2");
        set(R.id.et_h_b, "0.1");
        job(R.string.bt_print_line);
        assertEquals("Print success", state());
        // 2 inch long (406 dots, 51 bytes) and 0.1 inch (20 rows) thick.
        awaitPrinter(s -> s.contains(b(0x1d, 0x76, 0x30, 0, 51, 0, 20, 0)) && s.length() == 15 + 51 * 20);
    }

    @Test
    public void printCode128WithTheBarSettings() throws Exception {
        connectWifi();
        set(R.id.et_bar_height, "60");
        set(R.id.et_bar_width, "2");
        set(R.id.et_bar_HRI_position, "1");
        job(R.string.bt_print_code128);
        assertEquals("Print success", state());
        // The bytes are GS h 60 for height, GS w 2 for module width and GS H '1' for text
        // position, then a zero feed and a zero offset. GS k 73 with length 8 follows, covering
        // the '{B' prefix and the six data chars.
        awaitPrinter(s -> s.equals(b(0x1d, 0x68, 60, 0x1d, 0x77, 2, 0x1d, 0x48, '1', 0x1b, 0x4a, 0, 0x1b, 0x24, 0, 0,
                0x1d, 0x6b, 73, 8) + "{B123abc"));
    }

    @Test
    public void printQrCodeWithSizeAndLevel() throws Exception {
        connectWifi();
        set(R.id.et_qr_size, "6");
        set(R.id.et_qr_level, "1");
        job(R.string.bt_print_qrcode);
        assertEquals("Print success", state());
        // Size 6 goes in function 0x43 and level '1' in function 0x45. The store length 9 0 counts
        // 3 header bytes plus the 6 data chars, and function 0x51 prints the stored symbol.
        awaitPrinter(s -> s.equals(b(0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x43, 6, 0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x45, 0x31,
                0x1b, 0x4a, 0, 0x1b, 0x24, 0, 0, 0x1d, 0x28, 0x6b, 9, 0, 0x31, 0x50, 0x30) + "123abc"
                + b(0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x51, 0x30)));
    }

    // ---- Emulations ----

    @Test
    public void switchEmulationSendsTheSwitchAndKeepsTheChoice() throws Exception {
        connectWifi();
        // These are list indices 0 to 3; the later tests use 4 and 5 for TSPL and EPL.
        String[] names = {"ESCPOS", "ZPL", "PDF", "Image"};
        for (int i = 0; i < names.length; i++) {
            emulation(i);
            assertEquals("Switch to " + names[i] + " success", state());
            assertEquals(i, prefs().getInt("simulation_index", -1));
        }
        // The four switches add up to 12 zero bytes; the ZPL test shows that one switch alone
        // sends 3.
        awaitPrinter(s -> s.equals(new String(new char[12])));
    }

    @Test
    public void zplEmulationRunsEveryPrintJob() throws Exception {
        connectWifi();
        emulation(1);
        assertEquals("Switch to ZPL success", state());
        awaitPrinter(s -> s.length() == 3);
        printer.clear();
        // The raster jobs are 102 bytes wide, so the ^GF byte counts are 102 x 406 = 41412 and 102
        // x 305 = 31110.
        runPrintJobs("^XZ\n",
                "^XA\n^PW812\n^LL406\n^FO0,0^GFA,41412,41412,102,",
                "^XA\n^PW812\n^LL406\n^FO0,0^GFA,41412,41412,102,",
                "hello\r\n",
                "^XA\n^PW812\n^LL305\n^FO0,0^GFA,31110,31110,102,",
                "^XA\n^LL51\n^CI28^FO0,0^A0N,30,30^FH^FD123abc^FS\n^XZ\n",
                "^XA\n^LL406\n^FO0,0^GB406,20,20^FS\n^XZ\n",
                "^XA\n^LL400\n^FO0,0^BY1,2,400^BCN,400,Y,N,N^FH^FD123abc^FS\n^XZ\n",
                "^XA\n^LL312\n^FO0,0^BQN,2,8^FH^FDQA,123abc^FS\n^XZ\n");
        // ZPL has no font setting: the wrapper says so and sends nothing.
        assertEquals("Setting failure", fontSetting());
        // The printer was cleared after the last job, so empty text shows that the font setting
        // sent nothing.
        assertEquals("", printer.text());
    }

    @Test
    public void tsplEmulationRunsEveryPrintJob() throws Exception {
        connectWifi();
        emulation(4);
        assertEquals("Setting success", fontSetting(1));
        // TSPL jobs end with PRINT 1 and CR LF, except the TXT job, which ends with the file's own
        // text.
        runPrintJobs("PRINT 1\r\n",
                "SIZE 812 dot,406 dot\r\nCLS\r\nBITMAP 0,0,102,406,0,",
                "SIZE 812 dot,406 dot\r\nCLS\r\nBITMAP 0,0,102,406,0,",
                "hello\r\n",
                "SIZE 812 dot,305 dot\r\nCLS\r\nBITMAP 0,0,102,305,0,",
                "SIZE 812 dot,51 dot\r\nCLS\r\nTEXT 0,0,\"3\",0,2,1,\"123abc\"\r\nPRINT 1\r\n",
                "SIZE 812 dot,20 dot\r\nCLS\r\nBAR 0,0,406,20\r\nPRINT 1\r\n",
                "SIZE 812 dot,50 dot\r\nCLS\r\nBARCODE 0,0,\"128\",50,1,0,3,3,\"123abc\"\r\nPRINT 1\r\n",
                "CLS\r\nSIZE 812 dot,312 dot\r\nQRCODE 0,0,Q,8,A,0,\"123abc\"\r\nPRINT 1\r\n");
    }

    @Test
    public void eplEmulationRunsEveryPrintJob() throws Exception {
        connectWifi();
        emulation(5);
        assertEquals("Setting success", fontSetting(1));
        runPrintJobs("P1,1\r\n",
                "q812\r\nQ406,0\r\nN\r\nGW0,0,102,406,",
                "q812\r\nQ406,0\r\nN\r\nGW0,0,102,406,",
                "hello\r\n",
                "q812\r\nQ305,0\r\nN\r\nGW0,0,102,305,",
                "q812\r\nQ51,0\r\nN\r\nA0,0,0,8,2,1,N,\"123abc\"\r\nP1,1\r\n",
                "q812\r\nQ20,0\r\nN\r\nLO0,0,406,20\r\nP1,1\r\n",
                "q812\r\nQ50,0\r\nN\r\nB0,0,0,1,3,2,50,B,\"123abc\"\r\nP1,1\r\n",
                "\r\nN\r\nb0,0,Q,s8,eQ,\"123abc\"\r\nP1,1\r\n");
    }

    @Test
    public void directSendFileSendsTheFileAsItIsAndReportsTheResult() throws Exception {
        connectWifi();
        job(R.string.bt_direct_send_file);
        // In the default ESC/POS emulation, direct send is refused with a hint.
        assertEquals("please click \"Switch Emulation\" button to select PDF or IMG simulation", state());

        // Index 2 is the PDF emulation; state() drains the result of the switch.
        emulation(2);
        state();
        pick(R.string.bt_select_file, txt("x"));
        job(R.string.bt_direct_send_file);
        assertEquals("This file format is not supported", state());
        File pdf = pdf();
        pick(R.string.bt_select_file, pdf);
        printer.clear();
        job(R.string.bt_direct_send_file);
        await("sent", () -> text(R.id.tv_state).equals("Print success"));
        byte[] raw = Files.readAllBytes(pdf.toPath());
        // The file's bytes go out unchanged, followed by CR LF.
        awaitPrinter(s -> s.equals(new String(raw, StandardCharsets.ISO_8859_1) + "\r\n"));
        // A file that cannot be read any more is a failure, not a success.
        assertTrue(pdf.delete());
        job(R.string.bt_direct_send_file);
        await("failed", () -> text(R.id.tv_state).equals("Print failure"));

        // Index 3 is the Image emulation, which sends the chosen picture instead of the chosen
        // file.
        emulation(3);
        state();
        job(R.string.bt_direct_send_file);
        assertEquals("Please select a picture first", state());
        File pic = png(20, 10);
        pick(R.string.bt_select_picture, pic);
        printer.clear();
        job(R.string.bt_direct_send_file);
        await("sent", () -> text(R.id.tv_state).equals("Print success"));
        String png = new String(Files.readAllBytes(pic.toPath()), StandardCharsets.ISO_8859_1);
        awaitPrinter(s -> s.equals(png + "\r\n"));
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void printJobsNeedAConnectionAndASelection() throws Exception {
        // The picture check comes first: with no picture chosen, the job shows a toast and writes
        // no result.
        job(R.string.bt_print_picture);
        assertEquals("Please select a picture first", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tv_state));
        pick(R.string.bt_select_picture, png(20, 10));
        int[] buttons = {R.string.bt_print_picture, R.string.bt_print_file, R.string.bt_print_example,
                R.string.bt_text_setting, R.string.bt_print_text, R.string.bt_print_line, R.string.bt_print_code128,
                R.string.bt_print_qrcode, R.string.switch_emulation, R.string.bt_direct_send_file};
        // Every job button, the setting and emulation buttons included, reports no printer and
        // opens no dialog; the button's own text names a failing case.
        for (int button : buttons) {
            job(button);
            assertEquals(activity.getString(button), "No printer connected", state());
            assertNull(ShadowDialog.getLatestDialog());
        }

        connectWifi();
        // Once connected, the file check is what stops the job: a toast appears and no mode dialog
        // opens.
        job(R.string.bt_print_file);
        assertEquals("Please select a file first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void crashesOnTheMainThreadReachTheSystemHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Catches whatever reaches the handler that was the default before either Logger was
        // installed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            // The test screen installs a Logger, then the folder watcher installs its own.
            Thread.setDefaultUncaughtExceptionHandler(new Logger(activity));
            Logger logger = new Logger(activity);
            Thread main = Looper.getMainLooper().getThread();
            DsRuntimeException library = new DsRuntimeException();
            // A library exception on a thread other than main stops at the Logger and is not
            // passed on.
            logger.uncaughtException(new Thread(), library);
            assertNull(handed[0]);
            // On the main thread the same exception travels on to the catching handler.
            logger.uncaughtException(main, library);
            assertSame(library, handed[0]);
            IllegalStateException app = new IllegalStateException();
            // Other exceptions on the main thread are passed on as well.
            logger.uncaughtException(main, app);
            assertSame(app, handed[0]);
        } finally {
            // Restores the process-wide handler so later tests see the one they started with.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // ---- Helpers ----

    private void start() {
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs picture (threshold), PDF (threshold), TXT, sample, text, line, Code 128 and QR with the
     * form's defaults, and checks that what the printer got for each holds the expected part.
     */
    private void runPrintJobs(String end, String... expected) throws Exception {
        set(R.id.et_h_l, "2");
        set(R.id.et_h_b, "0.1");
        // One file each for the picture, PDF and TXT jobs, which are the first three entries of
        // jobs.
        File[] files = {png(100, 50), pdf(), txt("hello")};
        int[] jobs = {R.string.bt_print_picture, R.string.bt_print_file, R.string.bt_print_file, R.string.bt_print_example,
                R.string.bt_print_text, R.string.bt_print_line, R.string.bt_print_code128, R.string.bt_print_qrcode};
        for (int i = 0; i < jobs.length; i++) {
            if (i < files.length) {
                pick(i == 0 ? R.string.bt_select_picture : R.string.bt_select_file, files[i]);
            }
            job(jobs[i]);
            // Only the picture and PDF jobs open the conversion dialog, where item 1 picks
            // threshold.
            if (i < 2) {
                choose(1);
            }
            assertTrue(state().startsWith("Print success"));
            // The TXT job sends the file without the language's closing command, so its output
            // ends with the text instead.
            String last = i == 2 ? "hello\r\n" : end;
            String got = awaitPrinter(t -> t.endsWith(last));
            // On failure the message gives the job index and up to 80 received chars.
            assertTrue(i + ": " + got.substring(0, Math.min(80, got.length())), got.contains(expected[i]));
            // Clearing keeps each job's check from matching bytes left over from the job before
            // it.
            printer.clear();
        }
    }

    /**
     * Opens the text setting dialog, toggles the given items, confirms and returns the result
     * label.
     */
    private String fontSetting(int... ticks) throws InterruptedException {
        click(R.string.bt_text_setting);
        for (int tick : ticks) {
            choose(tick);
        }
        ok();
        return state();
    }

    /**
     * Picks one item of the emulation list and confirms it; the result is left for the caller's
     * state().
     */
    private void emulation(int index) {
        click(R.string.switch_emulation);
        choose(index);
        ok();
    }

    /**
     * Position 1 of the printer spinner is Wi-Fi; the name P and the loopback port are what the
     * labels and preferences show afterwards.
     */
    private void connectWifi() throws InterruptedException {
        select(R.id.spinner_printer, 1);
        click(R.string.bt_connect);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_wifi_name)).setText("P");
        ((EditText) d.findViewById(R.id.et_wifi_addr)).setText("127.0.0.1:" + printer.port());
        ok();
        awaitLink("Connected to P");
    }

    /** Taps the button, answers the file picker with the file and lets the result arrive. */
    private void pick(int button, File file) {
        click(button);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("result_file_path", file.getAbsolutePath()));
        // The result is delivered through the main looper, so the looper must be idled before the
        // labels change.
        idle();
    }

    /** Clears the result label and taps the button. */
    private void job(int button) {
        ((TextView) activity.findViewById(R.id.tv_state)).setText("");
        // After the reset, getLatestDialog stays null unless the tap opens a dialog, which the
        // rules test relies on.
        ShadowDialog.reset();
        click(button);
    }

    private String state() throws InterruptedException {
        // Waits for any non-empty result, then clears the label so the next call waits for a new
        // one.
        await("result", () -> text(R.id.tv_state).length() > 0);
        String s = text(R.id.tv_state);
        ((TextView) activity.findViewById(R.id.tv_state)).setText("");
        return s;
    }

    private void awaitLink(String link) throws InterruptedException {
        await(link, () -> text(R.id.tv_link).equals(link));
    }

    private String awaitPrinter(Predicate<String> received) throws InterruptedException {
        try {
            // On timeout the error shows up to 200 received chars, one char a byte.
            await("printer", () -> received.test(printer.text()));
        } catch (AssertionError e) {
            String got = printer.text();
            throw new AssertionError("printer got " + got.substring(0, Math.min(200, got.length())), e);
        }
        return printer.text();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds; each round sleeps 5 ms and runs the main looper so that UI updates
        // posted by worker threads are applied.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message includes both labels, which usually tell why the wait failed.
                throw new AssertionError("timed out waiting for " + what + "; result label: " + text(R.id.tv_state)
                        + "; link: " + text(R.id.tv_link));
            }
            Thread.sleep(5);
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int label) {
        // Buttons are found by their visible text, the way a user finds them, and a missing one
        // fails with its label.
        View button = find(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull(activity.getString(label), button);
        button.performClick();
        idle();
    }

    private static View find(View view, String label) {
        // Buttons are TextViews; only views with a click listener match, and the depth-first
        // search returns the first hit.
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(int item) {
        // For a single-choice list this selects the item; for a multi-choice list it toggles the
        // item's box.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ListView deviceList() {
        // The device picker is a DialogFragment added with the tag dialog, and its list has the id
        // lv_device.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return f.getDialog().findViewById(R.id.lv_device);
    }

    /**
     * Changing the selection posts the listener call, so the looper is idled afterwards.
     */
    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    private void set(int field, String value) {
        ((EditText) activity.findViewById(field)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // The demo keeps its form values, paths and last connection in the demo_data preferences.
        return activity.getSharedPreferences("demo_data", Context.MODE_PRIVATE);
    }

    private File png(int width, int height) throws IOException {
        // A new TYPE_INT_RGB image is all zeros, so every pixel is black; the file name carries
        // the width, so calls with the same width overwrite one file.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        File file = new File(sd, "pic" + width + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * One 200 x 100 pt page with a 100 x 50 pt square 20 pt in from its lower left corner: its left
     * half black, its right half gray (0.6).
     */
    private File pdf() throws IOException {
        File file = new File(sd, "doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            // The page is 200 x 100 pt, with y running up from the bottom edge.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                // The first fill uses the default black; the gray square starts at x 70, where the
                // black one ends.
                content.addRect(20, 20, 50, 50);
                content.fill();
                // 0.6 gray is 153 out of 255.
                content.setNonStrokingColor(0.6f);
                content.addRect(70, 20, 50, 50);
                content.fill();
            }
            doc.save(file);
        }
        return file;
    }

    private File txt(String content) throws IOException {
        // The name is always note.txt, so each call overwrites the previous text file.
        File file = new File(sd, "note.txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    private static String read(File file) {
        try {
            // An IOException yields empty text, so callers can poll before the file exists.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String available(InputStream in) throws IOException {
        // Reads only what is buffered now; Math.max turns a -1 end of stream into an empty string.
        byte[] data = new byte[in.available()];
        int n = in.read(data);
        return new String(data, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1);
    }

    private static ServerSocket bindOrNull(int port) throws IOException {
        try {
            // Binds on loopback only; a BindException means another listener already holds the
            // port.
            return new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        } catch (BindException inUse) {
            return null;
        }
    }

    /** Bytes as ISO-8859-1 text, to compare with {@link LoopbackPrinter#text()}. */
    private static String b(int... bytes) {
        StringBuilder s = new StringBuilder();
        for (int v : bytes) {
            // Masking keeps each value as one char from 0 to 255, matching the ISO-8859-1 decoding
            // of the received bytes.
            s.append((char) (v & 0xff));
        }
        return s.toString();
    }

    private static int count(String in, String part) {
        int n = 0;
        // Each search starts one past the last hit, so overlapping matches are counted too.
        for (int at = in.indexOf(part); at >= 0; at = in.indexOf(part, at + 1)) {
            n++;
        }
        return n;
    }
}
