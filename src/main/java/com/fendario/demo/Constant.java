/*
 * Holds the demo's shared int codes for connection type, image mode and paper width, plus a set of
 * string key constants.
 */
package com.fendario.demo;

public class Constant {

    /**
     * Connection-type codes 0 to 2. The int groups reuse the same small numbers, so a value means
     * something only together with the group it came from.
     */
    public static final int BLUETOOTH = 0;
    public static final int WIFI = 1;
    public static final int USB = 2;

    /**
     * MODE_BAYER and MODE_THRESHOLD equal BLUETOOTH and WIFI, so comparing a mode with a
     * connection code would match by accident.
     */
    public static final int MODE_BAYER = 0;
    public static final int MODE_THRESHOLD = 1;

    /**
     * Each paper-width code equals its inch count, e.g. INCH_3 is 3 and INCH_8 is 8.
     */
    public static final int INCH_3 = 3;
    public static final int INCH_4 = 4;
    public static final int INCH_5 = 5;
    public static final int INCH_8 = 8;

    /**
     * The string keys below are package-private, so only classes in com.fendario.demo see them.
     * Every value is distinct, so no two keys collide.
     */
    static final String SP_NAME = "demo_data";
    static final String LAST_PRINTER_TYPE = "last_printer_type";
    static final String LAST_NAME = "last_name";
    static final String LAST_ADDR = "last_addr";
    static final String PAPER_SIZE_INDEX = "paper_size_index";
    static final String PRINTER_TYPE = "printer_type";
    static final String JUSTIFICATION = "justification";
    static final String UNDERLINE = "underline";
    static final String BOLD = "bold";
    static final String DOUBLE_WIDTH = "double_width";
    static final String DOUBLE_HEIGHT = "double_height";
    static final String MARGIN = "margin";
    static final String TEXT = "text";
    static final String PRINT_COPIES = "print_copies";
    static final String X = "x";
    static final String Y = "y";
    static final String USE_BLACK_MARK_PAPER = "use_black_mark_paper";
    static final String BLACK_MARK_PAPER_X = "black_mark_paper_x";
    static final String BLACK_MARK_PAPER_Y = "black_mark_paper_y";
    static final String BLACK_MARK_PAPER_WIDTH = "black_mark_paper_width";
    static final String BLACK_MARK_PAPER_HEIGHT = "black_mark_paper_height";
    static final String BAR_WIDTH = "bar_width";
    static final String BAR_HEIGHT = "bar_height";
    static final String BAR_HRI_POSITION = "bar_hri_position";
    static final String QR_SIZE = "qr_size";
    static final String QR_LEVEL = "qr_level";
    static final String MODE = "mode";
    static final String FILE_PATH = "file_path";
    static final String PIC_PATH = "pic_path";
    static final String LAST_PAPER_SIZE_INDEX = "last_paper_size_index";
    static final String SIMULATION_INDEX = "simulation_index";
    static final String THRESHOLD = "threshold";
    static final String HB = "hb";
    static final String HL = "hl";
    static final String DIALOG_WIFI_ADDR = "dialog_wifi_addr";
    static final String DIALOG_WIFI_NAME = "dialog_wifi_name";

}
