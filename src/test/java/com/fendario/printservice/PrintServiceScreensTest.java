/*
 * Robolectric tests that drive the printer list screen and the settings screen through menus,
 * dialogs and list taps, then check both the saved shared preferences and what the screens show.
 * Test printers come from TestPrinters: a Wifi printer as a closeable object, Bluetooth and USB
 * devices registered beforehand, with USB traffic under the UsbLink shadow set on the class.
 * Because the screens test a connection before saving, the tests call idle to run pending
 * main-thread work and waitFor to poll until background results reach the UI. A saved printer is
 * one string in a set, built from the hash code of name plus address, then name, address, a
 * one-letter kind and FENDARIO, joined by '#'.
 */
package com.fendario.printservice;

import static com.fendario.printservice.PrintSpoolerExample.idle;
import static com.fendario.printservice.PrintSpoolerExample.save;
import static com.fendario.printservice.PrintSpoolerExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceScreen;

import com.fendario.TestHost;
import com.fendario.print.utils.UsbUtils;
import com.fendario.printservice.activity.PrinterActivity;
import com.fendario.printservice.activity.SettingActivity;
import com.fendario.printservice.fragment.AdvanceOptionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The printer list (adding each kind of printer after a test connection, deleting printers) and
 * the settings screen (showing and saving each setting).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestPrinters.UsbLink.class)
public class PrintServiceScreensTest {
    /**
     * The Robolectric application, read for preferences, resources, broadcasts and registered
     * receivers.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Granted before any activity is built, so location and Bluetooth permission checks pass
        // in every test.
        TestHost.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private Set<String> saved() {
        // An empty set when nothing is saved, so assertions compare against Collections.singleton
        // rather than null.
        return app.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE)
                .getStringSet(Constant.PRINTER_SET, Collections.emptySet());
    }

    private static List<Object> shown(PrinterActivity activity) {
        ListView list = activity.findViewById(R.id.lv_printer);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is compared as the printer's name in the tests below.
            names.add(list.getItemAtPosition(i));
        }
        return names;
    }

    private static PrinterActivity printerList(int menuItem) {
        PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        // Lets the work the activity posted during setup run before the menu is used.
        idle();
        shadowOf(activity).clickMenuItem(menuItem);
        // Runs the posted work the menu tap started, so the dialog it opens can be found.
        idle();
        return activity;
    }

    @Test
    public void addsAWifiPrinterThatAnswersReplacingTheOneOfTheSameName() throws Exception {
        // An earlier entry with the same name but another address; the single entry expected at
        // the end shows that adding by name replaces it.
        save("Office", "10.0.0.9", Constant.WIFI_TAG);
        try (TestPrinters.Wifi printer = new TestPrinters.Wifi()) {
            PrinterActivity activity = printerList(R.id.wifi);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            EditText address = dialog.findViewById(R.id.et_wifi_addr);
            ((EditText) dialog.findViewById(R.id.et_wifi_name)).setText("Office");
            // 300 is outside the 0 to 255 range of an address part, so the positive button sets an
            // error on the field instead of testing a connection.
            address.setText("127.0.0.300");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(app.getString(R.string.ip_addr_error), address.getError().toString());
            address.setText("127.0.0.1");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The toast follows a test connection made off the main thread, so it is polled rather
            // than checked once.
            waitFor(() -> app.getString(R.string.connected, "Office").equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Collections.singleton("Office127.0.0.1".hashCode() + "#Office#127.0.0.1#W#FENDARIO"), saved());
            waitFor(() -> shown(activity).equals(Collections.singletonList("Office")));
        }
    }

    @Test
    public void addsABluetoothPrinterFromTheBondedListOrFoundBySearching() throws Exception {
        // Registers a bonded device, which the dialog lists before any search.
        TestPrinters.bluetooth("Desk", "00:11:22:33:44:55", new ByteArrayOutputStream());
        PrinterActivity activity = printerList(R.id.bluetooth);
        // This dialog lives in the platform fragment manager under the tag BTListDialog, not in
        // the support one.
        AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("BTListDialog")).getDialog();
        ListView devices = dialog.findViewById(R.id.lv_device);
        // Each device row shows the name, a line break, then the address.
        assertEquals("Desk\n00:11:22:33:44:55", devices.getAdapter().getItem(0));

        // search: the system reports that discovery started and found one printer
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sent as the system would at the start of a search, before any device is reported.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Label");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        // One row after the search shows the bonded Desk entry has gone and only the found Label
        // device is listed.
        assertEquals(1, devices.getCount());
        // The list has no item views until populated, and performItemClick needs them.
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);

        waitFor(() -> shown(activity).equals(Collections.singletonList("Label")));
        // B marks a Bluetooth printer; the hash is taken over the name followed by the address.
        assertEquals(Collections.singleton("Label66:77:88:99:AA:BB".hashCode() + "#Label#66:77:88:99:AA:BB#B#FENDARIO"),
                saved());
    }

    @Test
    public void addsAUsbPrinterOnceTheUserGrantsPermission() throws Exception {
        // For USB the device path serves as both the printer's name and its address, as the saved
        // entry below shows.
        String name = "/dev/bus/usb/001/002";
        UsbDevice device = TestPrinters.usb(name);
        PrinterActivity activity = printerList(R.id.usb);
        // The USB device list sits in a support DialogFragment tagged "dialog".
        ListView devices = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.lv_device);
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);
        // the system answers the permission request
        Intent answer = new Intent(UsbUtils.USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        // The permission answer is sent only once the activity has registered a receiver for it;
        // sent earlier, it would reach no one.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(answer));
        app.sendBroadcast(answer);

        waitFor(() -> shown(activity).equals(Collections.singletonList(name)));
        // Name and address are both the path, so the hash is taken over the path written twice.
        assertEquals(Collections.singleton((name + name).hashCode() + "#" + name + "#" + name + "#U#FENDARIO"), saved());
    }

    @Test
    public void deletesTheCheckedPrinters() {
        // One printer of each kind, with only the Wifi one to be kept.
        save("Desk", "00:11:22:33:44:55", Constant.BT_TAG);
        String kept = save("Desk 2", "10.0.0.1", Constant.WIFI_TAG);
        save("Label", "/dev/bus/usb/001/002", Constant.USB_TAG);
        PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.lv_printer);
        // Checks every row except Desk 2, so the delete action removes two printers.
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, !"Desk 2".equals(list.getItemAtPosition(i)));
        }

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();

        // The delete updates the saved set as well as the list.
        assertEquals(Collections.singleton(kept), saved());
        assertEquals(Collections.singletonList("Desk 2"), shown(activity));
    }

    private static AdvanceOptionsFragment settingsScreen() {
        // The settings fragment is found by the tag SettingActivity gives it.
        return (AdvanceOptionsFragment) Robolectric.buildActivity(SettingActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentByTag(Constant.TAG_SETTINGS_FRAGMENT);
    }

    /** Taps a preference and returns the dialog it opens. */
    private static androidx.appcompat.app.AlertDialog open(AdvanceOptionsFragment screen, int preference, String tag) {
        // Tapping the preference shows its dialog through a fragment transaction, which idle then
        // commits.
        screen.getPreferenceScreen().getPreference(preference).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) screen.getParentFragmentManager().findFragmentByTag(tag)).getDialog();
        // List dialogs need their rows populated before a tap; the threshold editor has no list
        // view and is left as it is.
        if (dialog.getListView() != null) {
            shadowOf(dialog.getListView()).populateItems();
        }
        return dialog;
    }

    @Test
    public void settingsScreenShowsAndSavesEachSetting() {
        AdvanceOptionsFragment screen = settingsScreen();
        PreferenceScreen prefs = screen.getPreferenceScreen();
        String[] modes = app.getResources().getStringArray(R.array.print_mode);
        String threshold = app.getString(R.string.current_gray_threshold) + ":";
        // Defaults before anything is saved: threshold mode, a gray threshold of 195 and ESCPOS
        // emulation.
        assertEquals(modes[Constant.MODE_THRESHOLD], prefs.getPreference(0).getSummary());
        assertEquals(threshold + "195", prefs.getPreference(1).getSummary());
        assertEquals("ESCPOS", prefs.getPreference(2).getSummary());
        SharedPreferences settings = app.getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE);

        // print mode: the dialog marks the mode in effect; a tap saves another
        ListView choices = open(screen, 0, Constant.TAG_CUSTOM_PAPER_DLG).getListView();
        assertEquals(Constant.MODE_THRESHOLD, choices.getCheckedItemPosition());
        // The row position is used as the mode value itself, so tapping row MODE_ORDERED_DITHER
        // saves that constant.
        shadowOf(choices).performItemClick(Constant.MODE_ORDERED_DITHER);
        idle();
        assertEquals(Constant.MODE_ORDERED_DITHER, settings.getInt(Constant.PRINT_MODE, -1));
        assertEquals(modes[Constant.MODE_ORDERED_DITHER], prefs.getPreference(0).getSummary());

        // gray threshold: out of range and non-digits are refused, 0-255 is saved
        String[][] inputs = {{"256", app.getString(R.string.gray_threshold_rang) + ":0-255"},
                {"12a", app.getString(R.string.input_number)}, {"100", null}};
        for (String[] input : inputs) {
            // Each input opens a fresh editor, because a refused value still closes the dialog
            // after its toast.
            androidx.appcompat.app.AlertDialog editor = open(screen, 1, "androidx.preference.PreferenceFragment.DIALOG");
            ((EditText) editor.findViewById(android.R.id.edit)).setText(input[0]);
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A null message marks the input expected to be accepted; refused ones must leave the
            // saved 195 unchanged.
            if (input[1] != null) {
                assertEquals(input[1], ShadowToast.getTextOfLatestToast());
                assertEquals("195", settings.getString(Constant.PRINT_MODE_PARAMETER, null));
            }
        }
        assertEquals("100", settings.getString(Constant.PRINT_MODE_PARAMETER, null));
        assertEquals(threshold + "100", prefs.getPreference(1).getSummary());

        // emulation
        shadowOf(open(screen, 2, Constant.TAG_CUSTOM_PAPER_DLG).getListView()).performItemClick(Constant.SIMULATION_TSPL);
        // As with the mode, the tapped row's position is what gets saved.
        idle();
        assertEquals(Constant.SIMULATION_TSPL, settings.getInt(Constant.SIMULATION_MODE, -1));

        // a new screen shows what was saved
        prefs = settingsScreen().getPreferenceScreen();
        assertEquals(modes[Constant.MODE_ORDERED_DITHER], prefs.getPreference(0).getSummary());
        assertEquals(threshold + "100", prefs.getPreference(1).getSummary());
        assertEquals("TSPL", prefs.getPreference(2).getSummary());
    }
}
