/*
 * Shared constants: SharedPreferences file names and keys, fragment tags, print-mode codes,
 * single-letter tags, paper widths and simulation codes.
 */
package com.fendario.printservice;

public class Constant {

    public static final String PRINTERS = "printers";
    public static final String FENDARIO = "FENDARIO";
    /**
     * MODE_* codes are stored under PRINT_MODE, and PrintService falls back to MODE_THRESHOLD.
     * PRINT_MODE_PARAMETER is read, as a string holding an integer, only in threshold mode.
     */
    public static final int MODE_ORDERED_DITHER = 0;
    public static final int MODE_THRESHOLD = 1;
    public static final String PRINT_MODE = "print_mode";
    public static final String PRINT_MODE_PARAMETER = "print_mode_parameter";

    public static final String WIFI_TAG = "W";
    public static final String BT_TAG = "B";
    public static final String USB_TAG = "U";
    /**
     * Separator of a printer local id, which PrintService expects to have five parts ending in
     * FENDARIO.
     */
    public static final String SPILT = "#";
    public static final String SIMULATION_MODE = "simulation_mode";
    /**
     * Paper widths in mils (thousandths of an inch), compared exactly with the job's media width
     * in PrintService, so 3000 means a 3-inch roll.
     */
    public static final int WIDTH_3000 = 3000;
    public static final int WIDTH_4000 = 4000;
    public static final int WIDTH_5000 = 5000;
    public static final int WIDTH_8000 = 8000;

    //simulation
    public static final int SIMULATION_ESCPOS = 0;
    public static final int SIMULATION_ZPL = 1;
    public static final int SIMULATION_TSPL = 2;
    public static final int SIMULATION_EPL = 3;

    /**
     * Each SIMULATION_* code equals its name's index here, e.g. SIMULATION_TSPL = 2 picks "TSPL".
     */
    public static final String[] SIMULATION_TYPE = new String[]{"ESCPOS","ZPL","TSPL","EPL"};

    public static final String PRINTER_SET = "printer_set";
    public static final String PRINT_SETTING = "print_setting";
    public static final String PRINTER_ATTR = "printer_attr";
    public static final String TAG_SETTINGS_FRAGMENT = "tag_settings_fragment";
    public static final String TAG_CUSTOM_PAPER_DLG = "tag_custom_paper_dlg";

}
