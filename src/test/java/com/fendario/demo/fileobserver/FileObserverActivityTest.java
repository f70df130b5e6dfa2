/*
 * Robolectric tests of the folder-watch screen: every test gets a new FoRig in setUp, which is
 * stopped in tearDown, and builds the screen through rig.screen(). The helpers click, select or
 * tap list items and then idle the main looper, so work and dialogs posted by listeners have run
 * before anything is asserted. The tests check what the screen stores in preferences and what a
 * second screen restores from them. They also cover how a printer is chosen over Bluetooth, Wi-Fi
 * or USB, the service start and stop intents, and the codes the service reports back as toasts or
 * as a notification.
 */
package com.fendario.demo.fileobserver;

import static com.fendario.demo.fileobserver.FileObserverConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fendario.demo.R;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The folder watcher's screen: its choices, and Start and Stop with the service's answers. */
@RunWith(RobolectricTestRunner.class)
public class FileObserverActivityTest {
    /**
     * The five switches are clicked once each and must then all read as checked, so each must
     * start unchecked.
     */
    private static final int[] SWITCHES = {R.id.auto_start, R.id.auto_reconnect,
            R.id.delete_file, R.id.send_files_directly, R.id.switch_black_mark_paper};
    /**
     * Made new before each test and stopped after it.
     */
    private FoRig rig;
    /**
     * The screen the helpers act on; tests reassign it each time they open a new one from the rig.
     */
    private FileObserverActivity screen;

    @Before
    public void setUp() throws Exception {
        rig = new FoRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Runs every task queued on the main looper, so listener callbacks and dialog setup finish
     * before the next check.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click because the screen's reaction can be posted to the looper.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        idleMain();
    }

    private boolean enabled(int id) {
        return screen.findViewById(id).isEnabled();
    }

    /**
     * A static helper, because some checks read a second screen rather than the field.
     */
    private static String text(FileObserverActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Does not idle; the test reads the float preferences right after typing, so the screen must
     * store each value as its text changes.
     */
    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void select(int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        // Spinner selection callbacks are posted, so the looper is idled before the stored value
        // is read.
        idleMain();
    }

    private static int selected(FileObserverActivity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    /** Taps an item of the newest AlertDialog's single-choice list. */
    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idleMain();
    }

    /** Taps a row of the list dialog the screen shows for Bluetooth and USB printers. */
    private void pickFromList(int row) {
        // The tag "dialog" must match the one the screen uses when it shows the device list.
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ListView) f.requireDialog().findViewById(R.id.lv_device)).performItemClick(null, row, row);
        idleMain();
    }

    @Test
    public void choicesAreSavedAndRestored() {
        screen = rig.screen();
        // Folder: the file picker lists the storage root; tick the folder and tap Select.
        click(R.id.bt_select_folder);
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        // Rows are built through the adapter rather than read from the list's children, so the
        // match does not depend on layout; only the row named like rig.folder is ticked.
        for (int i = 0; i < files.getCount(); i++) {
            View row = files.getAdapter().getView(i, null, files);
            TextView name = row.findViewById(com.github.angads25.filepicker.R.id.fname);
            if (rig.folder.getName().contentEquals(name.getText())) {
                row.findViewById(com.github.angads25.filepicker.R.id.file_mark).performClick();
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        // File type: TXT hides the image mode, PDF shows it again.
        click(R.id.bt_file_type);
        // Item 4 is TXT, which hides the image print mode; item 3 is PDF, which is stored as 3 and
        // shows it again.
        choose(4);
        assertEquals(View.GONE, screen.findViewById(R.id.img_print_mode).getVisibility());
        click(R.id.bt_file_type);
        choose(3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_print_mode).getVisibility());
        // Spinner position 3 is stored as 8 at the check below, and a new screen maps 8 back to
        // position 3, so the saved value is not the position itself.
        select(R.id.spinner_paper_size, 3);
        select(R.id.img_print_mode, 1);
        select(R.id.simulation_type, TYPE_EPL);
        for (int id : SWITCHES) {
            click(id);
        }
        type(R.id.et_black_mark_paper_width, "2.5");
        type(R.id.et_black_mark_paper_height, "1.5");
        type(R.id.et_black_mark_paper_x, "0.1");
        type(R.id.et_black_mark_paper_y, "0.2");

        // Read straight from preferences, with no save button pressed, so every choice above must
        // already be stored.
        SharedPreferences p = rig.prefs();
        assertEquals(rig.folder.getPath(), p.getString(FOLDER_PATH, null));
        assertEquals(3, p.getInt(FILE_TYPE, -1));
        assertEquals(8, p.getInt(PAPER_SIZE, -1));
        assertEquals(1, p.getInt(IMG_PRINT_MODE, -1));
        assertEquals(TYPE_EPL, p.getInt(SIMULATION_TYPE, -1));
        for (String key : new String[]{IS_AUTO_START, IS_AUTO_RECONNECT, IS_DELETE_FILE,
                SEND_FILES_DIRECTLY, USE_BLACK_MARK_PAPER_FB}) {
            assertTrue(key, p.getBoolean(key, false));
        }
        // A delta of 0 requires the parsed text to give exactly the same float, e.g. "2.5" to
        // 2.5f.
        assertEquals(2.5f, p.getFloat(BLACK_MARK_PAPER_WIDTH_FB, 0), 0);
        assertEquals(1.5f, p.getFloat(BLACK_MARK_PAPER_HEIGHT_FB, 0), 0);
        assertEquals(0.1f, p.getFloat(BLACK_MARK_PAPER_X_FB, 0), 0);
        assertEquals(0.2f, p.getFloat(BLACK_MARK_PAPER_Y_FB, 0), 0);

        // A second screen built from the same preferences must show every choice again.
        FileObserverActivity again = rig.screen();
        assertEquals(rig.folder.getPath(), text(again, R.id.tv_folder_path));
        assertEquals("PDF", text(again, R.id.tv_file_type));
        assertEquals(3, selected(again, R.id.spinner_paper_size));
        assertEquals(1, selected(again, R.id.img_print_mode));
        assertEquals(TYPE_EPL, selected(again, R.id.simulation_type));
        for (int id : SWITCHES) {
            assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
        }
        assertEquals("2.5", text(again, R.id.et_black_mark_paper_width));
        assertEquals("0.2", text(again, R.id.et_black_mark_paper_y));
    }

    @Test
    public void printerIsChosenFromBluetoothWifiOrUsb() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One enabled adapter with a single bonded device, so row 0 of the Bluetooth list is that
        // device.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bt = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setName("BT printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bt));
        screen = rig.screen();
        SharedPreferences p = rig.prefs();

        select(R.id.printer_type, 0);
        click(R.id.bt_printer);
        pickFromList(0);
        assertEquals("BT printer", text(screen, R.id.tv_printer));
        // For Bluetooth the saved address is the device's MAC address.
        assertEquals("00:11:22:33:44:55", p.getString(PRINTER_ADDR, null));

        select(R.id.printer_type, 1);
        click(R.id.bt_printer);
        AlertDialog wifi = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) wifi.findViewById(R.id.et_wifi_name)).setText("Office");
        ((EditText) wifi.findViewById(R.id.et_wifi_addr)).setText("300.1.1.1");
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the rejection the dialog stays open and the earlier Bluetooth printer is kept.
        assertTrue("a bad address keeps the dialog open", wifi.isShowing());
        assertEquals("BT printer", text(screen, R.id.tv_printer));
        ((EditText) wifi.findViewById(R.id.et_wifi_addr)).setText("192.168.1.50");
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(wifi.isShowing());
        assertEquals("Office", text(screen, R.id.tv_printer));
        // The address was typed without a port, and 8023 is added when it is saved.
        assertEquals("192.168.1.50:8023", p.getString(PRINTER_ADDR, null));

        select(R.id.printer_type, 2);
        shadowOf(rig.app.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(FoRig.usbPrinter(), true);
        click(R.id.bt_printer);
        pickFromList(0);
        assertEquals("Label printer", text(screen, R.id.tv_printer));
        assertEquals("/dev/bus/usb/001/002", p.getString(PRINTER_ADDR, null));
        // A fresh screen shows USB as the printer type, so the type is saved as well.
        assertEquals(2, selected(rig.screen(), R.id.printer_type));
    }

    @Test
    public void startIsRefusedWithoutFolderOrPrinter() {
        screen = rig.screen();
        // With no folder saved, Start toasts this; once a folder is saved, the missing printer is
        // reported next.
        click(R.id.bt_start);
        assertEquals("Folder is NULL", ShadowToast.getTextOfLatestToast());
        rig.prefs().edit().putString(FOLDER_PATH, rig.folder.getPath()).commit();
        screen = rig.screen();
        click(R.id.bt_start);
        assertEquals("Please select a printer first", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the service, and Start stays enabled.
        assertNull(shadowOf(rig.app).getNextStartedService());
        assertTrue(enabled(R.id.bt_start));
    }

    @Test
    public void startLocksTheSettingsAndStopUnlocksThem() {
        rig.settings(1, "Office", "127.0.0.1:9", 4, 0).commit();
        screen = rig.screen();
        click(R.id.bt_start);
        // getNextStartedService consumes the recorded intent.
        Intent started = shadowOf(rig.app).getNextStartedService();
        assertEquals(FileObserverService.class.getName(), started.getComponent().getClassName());
        // FROM_ACTIVITY marks a start from the screen, so the service answers the screen rather
        // than posting a notification.
        assertTrue(started.getBooleanExtra(FROM_ACTIVITY, false));
        // A sample of the controls that must be locked while watching.
        for (int id : new int[]{R.id.bt_select_folder, R.id.bt_printer, R.id.simulation_type,
                R.id.auto_start, R.id.et_black_mark_paper_y, R.id.bt_start}) {
            assertFalse(enabled(id));
        }
        assertTrue(enabled(R.id.bt_stop));
        click(R.id.bt_stop);
        // Stop must send a stopService for the same service class.
        assertEquals(FileObserverService.class.getName(),
                shadowOf(rig.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(enabled(R.id.bt_select_folder) && enabled(R.id.bt_start));
        assertFalse(enabled(R.id.bt_stop));
    }

    @Test
    public void startAsksOnceToIgnoreBatteryOptimization() {
        rig.settings(1, "Office", "127.0.0.1:9", 4, 0).commit();
        // The app is not exempt from battery optimization, so the first Start shows a question
        // instead of starting.
        shadowOf(rig.app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(rig.app.getPackageName(), false);
        screen = rig.screen();
        click(R.id.bt_start);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertNull(shadowOf(rig.app).getNextStartedService());
        // Declining is enough: the second Start does not ask again and starts the service.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
        click(R.id.bt_start);
        assertNotNull(shadowOf(rig.app).getNextStartedService());
    }

    @Test
    public void statusCodesFromTheServiceLockOrUnlockTheScreen() throws Exception {
        rig.settings(1, "Office", "127.0.0.1:9", 4, 0).commit();
        screen = rig.screen();
        // 1: the service finds a permission missing (taken back after Start was tapped).
        screen.findViewById(R.id.bt_start).performClick();
        shadowOf(rig.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // rig.run hands the recorded start intent to the service.
        rig.run(shadowOf(rig.app).getNextStartedService());
        idleMain();
        assertEquals("NO Permission", ShadowToast.getTextOfLatestToast());
        assertTrue(enabled(R.id.bt_start));
        // The service is stopped between cases so each case starts from a fresh run.
        rig.stop();
        // 2: no printer saved.
        shadowOf(rig.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        rig.prefs().edit().remove(PRINTER_NAME).commit();
        // An intent built by hand with FROM_ACTIVITY, so the code comes back as a toast rather
        // than a notification.
        rig.run(new Intent(rig.app, FileObserverService.class).putExtra(FROM_ACTIVITY, true));
        idleMain();
        assertEquals("No folder or printer selected", ShadowToast.getTextOfLatestToast());
        rig.stop();
        // 0: a screen opened while the service runs asks it, hears it runs, and locks.
        try (FoRig.Printer printer = new FoRig.Printer()) {
            rig.settings(1, "Office", printer.addr(), 4, 0).commit();
            rig.start();
            screen = rig.screen();
            // The screen asks the service for its state when it opens; idling lets the answer
            // arrive before the buttons are checked.
            idleMain();
            assertFalse(enabled(R.id.bt_start));
            assertTrue(enabled(R.id.bt_stop));
        }
    }

    @Test
    public void errorNotificationOpensTheScreenWithItsCode() {
        // Started at boot (not from the screen) without a printer: the service says so in a
        // notification, and tapping it opens the screen with the code.
        rig.prefs().edit().putString(FOLDER_PATH, rig.folder.getPath()).commit();
        // With no FROM_ACTIVITY extra, the service reports the missing printer as a notification
        // instead of a toast.
        rig.run(new Intent(rig.app, FileObserverService.class));
        assertEquals("No folder or printer selected", rig.notification());
        Notification n = shadowOf(rig.app.getSystemService(NotificationManager.class))
                .getNotification(10000);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FileObserverActivity.class.getName(), tap.getComponent().getClassName());
        // Opening the screen with the tapped intent shows the same code as a toast.
        Robolectric.buildActivity(FileObserverActivity.class, tap).setup();
        assertEquals("No folder or printer selected", ShadowToast.getTextOfLatestToast());
    }
}
