/*
 * Constants shared by the file observer feature: integer result codes, broadcast action names, and
 * string keys that link saved settings and passed parameters to the code that reads them.
 * BootBroadcastReceiver opens the SP_NAME preferences file and reads IS_AUTO_START from it.
 * Renaming either value breaks auto start for settings already saved on a device.
 */
package com.fendario.demo.fileobserver;

public class FileObserverConstants {

    //成功
    public static final int ERR_OK = 0;
    //权限不足
    public static final int ERR_NO_PERMISSION = 1;
    //参数错误
    public static final int ERR_PARA = 2;
    //已停止
    public static final int ERR_STOP = 3;
    //接受的action
    public static final String ACTION_ACTIVE = "com.fendario.active";
    /**
     * Action strings are matched exactly, so the sending side and the receiving side must use the
     * same value.
     */
    public static final String ACTION_RESPONSE = "com.fendario.response";
    //图片打印模式
    public static final String IMG_PRINT_MODE = "img_print_mode";
    /**
     * Values grouped under the IMG_PRINT_MODE key; only 0 and 1 are defined here.
     */
    public static final int MODE_ORDER_DITHER = 0;//有序抖动
    public static final int MODE_THRESHOLD = 1;//阈值
    //简易打印类型
    public static final String SIMULATION_TYPE = "simulation_type";
    /**
     * Values grouped under SIMULATION_TYPE, numbered consecutively from 0 to 3.
     */
    public static final int TYPE_ESCPOS = 0; //Escpos
    public static final int TYPE_ZPL = 1;
    public static final int TYPE_TSPL = 2;
    public static final int TYPE_EPL = 3;
    //黑标纸相关
    public static final String USE_BLACK_MARK_PAPER_FB = "use_black_mark_paper_fb";
    /**
     * Keys in the black mark paper group all end in _fb, so code reading them must use these exact
     * strings.
     */
    public static final String BLACK_MARK_PAPER_WIDTH_FB = "black_mark_paper_width_fb";
    public static final String BLACK_MARK_PAPER_HEIGHT_FB = "black_mark_paper_height_fb";
    public static final String BLACK_MARK_PAPER_X_FB = "black_mark_paper_x_fb";
    public static final String BLACK_MARK_PAPER_Y_FB = "black_mark_paper_y_fb";
    // 启动模式
    public static final String FROM_ACTIVITY = "from_activity";
    // 接受的参数
    public static final String PAPER_SIZE = "paper_size";
    public static final String PRINTER_ADDR = "printer_addr";
    public static final String PRINTER_TYPE = "printer_type";
    public static final String PRINTER_NAME = "printer_name";
    public static final String SEND_FILES_DIRECTLY = "send_files_directly";
    //服务相关参数
    public static final String FOLDER_PATH = "folder_path";
    public static final String FILE_TYPE = "file_type";
    public static final String IS_DELETE_FILE = "is_delete_file";
    public static final String ERROR_CODE = "error_code";


    // 是否自动启动
    public static final String IS_AUTO_START = "is_auto_start";

    public static final String IS_AUTO_RECONNECT = "is_auto_reconnect";
    /**
     * Name of the SharedPreferences file, which BootBroadcastReceiver opens with MODE_PRIVATE.
     */
    public static final String SP_NAME = "file_observer_data";

    /**
     * These three keys have package access, so only classes in com.fendario.demo.fileobserver can
     * refer to them.
     */
    static final String DIALOG_WIFI_ADDR = "dialog_wifi_addr";
    static final String DIALOG_WIFI_NAME = "dialog_wifi_name";
    static final String PAPER_SIZE_INDEX = "paper_size_index";
}
