/*
 * Robolectric tests that write the values a screen reads into a SharedPreferences file, build that
 * activity with setup(), and check that its views show those values. Each test seeds a different
 * preferences file with commit(), which writes synchronously, so the values are stored before the
 * activity reads them. setUp runs TestHost.sdcard() and takes the application context before every
 * test, so each test's writes go to the same application the activities run in.
 */
package com.fendario.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.fendario.TestHost;
import com.fendario.demo.fileobserver.FileObserverActivity;
import com.fendario.printservice.Constant;
import com.fendario.printservice.activity.PrinterActivity;
import com.fendario.printservice.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Each screen starts and shows its form from the saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application; preferences written through it are the ones the activities open
     * by the same file name.
     */
    private Context context;

    @Before
    public void setUp() {
        TestHost.sdcard();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mainActivityRestoresLastPrinterAndPaper() {
        // The file name and keys must match what MainActivity reads; if any differs, the screen
        // shows its defaults and the assertions below fail.
        context.getSharedPreferences("demo_data", Context.MODE_PRIVATE).edit()
                .putString("last_name", "Kitchen").putString("last_addr", "127.0.0.1:9100")
                .putInt("printer_type", 1).putInt("paper_size_index", 2)
                .putString("pic_path", "/sdcard/label.png").commit();

        // setup() takes the activity through create, start and resume, so the views are filled
        // from preferences before get() returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Kitchen", text(activity.findViewById(R.id.tv_last_name)));
        assertEquals("127.0.0.1:9100", text(activity.findViewById(R.id.tv_last_addr)));
        assertEquals("/sdcard/label.png", text(activity.findViewById(R.id.tv_pic_path)));
        // The stored printer_type 1 comes back as spinner position 1, so the saved int is a list
        // index.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_printer)).getSelectedItemPosition());
        Spinner paper = activity.findViewById(R.id.spinner_paper_size);
        // paper_size_index 2 selects an entry whose label starts with "5"; only the first
        // character is checked, so the rest of the label can change.
        assertTrue(paper.getSelectedItem().toString().startsWith("5"));
    }

    @Test
    public void fileObserverRestoresFolderTypeAndPrinter() {
        context.getSharedPreferences("file_observer_data", Context.MODE_PRIVATE).edit()
                .putString("folder_path", "/sdcard/Print").putInt("file_type", 4)
                .putString("printer_name", "Label printer").putInt("printer_type", 2).commit();

        FileObserverActivity activity = Robolectric.buildActivity(FileObserverActivity.class).setup().get();

        assertEquals("/sdcard/Print", text(activity.findViewById(R.id.tv_folder_path)));
        // The stored file_type 4 is shown as the label "TXT".
        assertEquals("TXT", text(activity.findViewById(R.id.tv_file_type)));
        assertEquals("Label printer", text(activity.findViewById(R.id.tv_printer)));
        // printer_type 2 is again a plain spinner position on this screen.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.printer_type)).getSelectedItemPosition());
        // A text file is sent as it is, so the image print mode is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.img_print_mode).getVisibility());
    }

    @Test
    public void printerListShowsSavedPrinters() {
        // Each printer_set entry is a '#'-separated string; the list is expected to show only its
        // second field, the name.
        context.getSharedPreferences("printers", Context.MODE_PRIVATE).edit()
                .putStringSet("printer_set", new HashSet<>(Arrays.asList(
                        "1#Front desk#127.0.0.1#W#FENDARIO", "2#Kitchen#00:11:22:33:44:55#B#FENDARIO")))
                .commit();

        PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class).setup().get();

        ListView list = activity.findViewById(com.fendario.printservice.R.id.lv_printer);
        HashSet<Object> names = new HashSet<>();
        // A string set has no fixed order, so the names are gathered into a set and compared as a
        // whole.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i));
        }
        assertEquals(new HashSet<Object>(Arrays.asList("Front desk", "Kitchen")), names);
        // With saved printers present, the empty-list message stays hidden.
        assertEquals(View.GONE, activity.findViewById(com.fendario.printservice.R.id.tv_no_printer).getVisibility());
    }

    @Test
    public void settingsShowSavedModeThresholdAndEmulation() {
        context.getSharedPreferences("print_setting", Context.MODE_PRIVATE).edit()
                .putInt("print_mode", 0).putString("print_mode_parameter", "120")
                .putInt("simulation_mode", 2).commit();

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // The settings fragment is found by its tag, and its preferences are read by position 0, 1
        // and 2.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(Constant.TAG_SETTINGS_FRAGMENT);
        String[] modes = activity.getResources().getStringArray(com.fendario.printservice.R.array.print_mode);
        // print_mode 0 is shown as the first entry of the print_mode string array.
        assertEquals(modes[0], fragment.getPreferenceScreen().getPreference(0).getSummary().toString());
        // Only the end of the summary is checked: the saved threshold "120" follows a colon.
        assertTrue(fragment.getPreferenceScreen().getPreference(1).getSummary().toString().endsWith(":120"));
        // simulation_mode 2 is shown as entry 2 of Constant.SIMULATION_TYPE.
        assertEquals(Constant.SIMULATION_TYPE[2], fragment.getPreferenceScreen().getPreference(2).getSummary().toString());
    }

    /**
     * Casts without checking, so a view that is not a TextView throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
