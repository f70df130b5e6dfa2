/*
 * Drives a printer test screen. The user picks a Bluetooth, Wi-Fi or USB printer, connects, then
 * sends it pictures, PDF or text files, text, lines, Code 128 and QR codes, font settings or
 * emulation switches. Button handlers on the UI thread read and check the form, then queue the
 * printer work on a single-thread executor, so connecting, disconnecting and printing run one at a
 * time in the order requested. Shared state is the volatile connection, the cached print wrapper,
 * the paper width held in paperWidthInch and the copy count. Almost every setting is mirrored into the
 * demo_data preferences so restoreData can refill the form on the next launch. Print results come
 * back through callbacks and are posted to the status labels with runOnUiThread.
 */
package com.fendario.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import arte.programar.materialfile.MaterialFilePicker;

import com.fendario.demo.util.AppPermission;
import com.fendario.demo.util.DSFileUtils;
import com.fendario.print.ESCPOS;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.DSLogUtils;
import com.fendario.print.utils.NfcUtils;
import com.fendario.print.utils.UsbUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.Code128Setting;
import com.fendario.print.wrapper.EPLPrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.FontSetting;
import com.fendario.print.wrapper.QRCodeSetting;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.TSPLPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code matched in onActivityResult for the multi-image picker result; request 22 is
     * swallowed there and anything else goes to the superclass.
     */
    public static final int REQUEST_CODE_IMAGE = 4;
    TextView lastName, lastAddr, curName, curAddr;
    Spinner spPrinterType;
    Spinner spPaperSize;
    private TextView tvState, tvLink;
    private TextView tvFilePath, tvPicPath;
    /**
     * Form fields shared by several print actions: etX, etY and etText feed text, line, barcode
     * and QR printing. Blank fields fall back to the defaults each handler passes to stringToFloat
     * or stringToInt.
     */
    private EditText etX, etY, etText, etBarHeight, etBarWidth, etBarHriPosition, etQrSize, etQrLevel, etJustification, etHL, etHB, etThreshold, etLM;
    private CheckBox checkbox;
    private final String TAG = MainActivity.class.getSimpleName();
    public static final int REQUEST_FILE_CODE = 5;
    /**
     * Current printer link. It is written on the executor thread or in the USB permission callback
     * and read on the UI thread, hence volatile. Null means nothing is connected, and
     * checkConnectionNotNull then blocks printing.
     */
    private volatile IConnection connection;
    /**
     * Has one worker thread. Every connect, disconnect, status and print job is queued here, so a
     * disconnect submitted before a connect always finishes first and two print jobs never overlap
     * on the connection.
     */
    private final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Paper width in inches, passed to setPaperWidthInch and used to choose the sample image. It
     * comes from the first character of the selected paper_size entry, is restored from
     * preferences with default 4, and is set to -1 in onDestroy.
     */
    private int paperWidthInch = -1;
    private SharedPreferences sharedPreferences;
    private String picPath = "";
    private String filePath = "";
    /**
     * Copy count typed by the user. CopiesTextWatcher updates it on the UI thread and print jobs
     * read it on the executor, so it is volatile.
     */
    private volatile int copies;
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private static boolean crashing = false;

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.getDefault());
    /**
     * Selects which print wrapper getPrintFun builds: 0 ESC/POS, 1 ZPL, 4 TSPL, 5 EPL. Any other
     * value gets a fresh ESC/POS wrapper on every call.
     */
    private int simulationType = 0;

    TextView text;
    String logpath;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_main);

        // Bluetooth link and adapter-state broadcasts are only logged by btReceiver; onDestroy
        // unregisters the receiver to pair with this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btReceiver, filter);

        // Preferences must be opened before init, which reads the saved copy count, and before
        // restoreData, which reads everything else.
        sharedPreferences = getSharedPreferences("demo_data", MODE_PRIVATE);
        init();
        restoreData();
    }

    @Override
    protected void onDestroy() {
        // Marks the paper width as unset, then closes the link directly on the UI thread rather
        // than through the executor.
        paperWidthInch = -1;
        if (connection != null)
            connection.disconnect();
        unregisterReceiver(btReceiver);
        Logger.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Binds the views, installs listeners that persist spinner and text changes, sizes the drawer
     * and hooks up the log checkbox. It must run before restoreData, which writes into these
     * views.
     */
    private void init() {
        lastName = findViewById(R.id.tv_last_name);
        lastAddr = findViewById(R.id.tv_last_addr);
        curName = findViewById(R.id.tv_current_name);
        curAddr = findViewById(R.id.tv_current_addr);
        spPrinterType = findViewById(R.id.spinner_printer);
        spPrinterType.setOnItemSelectedListener(new PrinterTypeOnItemSelectedListener());
        spPaperSize = findViewById(R.id.spinner_paper_size);
        spPaperSize.setOnItemSelectedListener(new PaperSizeOnItemSelectedListener());
        tvFilePath = findViewById(R.id.tv_file_path);
        tvPicPath = findViewById(R.id.tv_pic_path);
        checkbox = findViewById(R.id.checkbox);
        LinearLayout llDrawer = findViewById(R.id.ll_drawer);
        Toolbar toolBar = findViewById(R.id.toolBar);
        DrawerLayout drawer = findViewById(R.id.drawer);
        EditText etCopies = findViewById(R.id.et_copies);

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) llDrawer.getLayoutParams();
        // The drawer panel takes 90% of the screen width; for example, a 1080 px wide display
        // gives 972 px.
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        llDrawer.setLayoutParams(params);
        tvState = findViewById(R.id.tv_state);
        tvLink = findViewById(R.id.tv_link);
        etX = findViewById(R.id.et_X);
        etY = findViewById(R.id.et_Y);
        etText = findViewById(R.id.et_text);
        etBarHeight = findViewById(R.id.et_bar_height);
        etBarWidth = findViewById(R.id.et_bar_width);
        etBarHriPosition = findViewById(R.id.et_bar_HRI_position);
        etQrSize = findViewById(R.id.et_qr_size);
        etQrLevel = findViewById(R.id.et_qr_level);
        etJustification = findViewById(R.id.et_justification);
        etHL = findViewById(R.id.et_h_l);
        etHB = findViewById(R.id.et_h_b);
        etLM = findViewById(R.id.et_left_margin);
        etThreshold = findViewById(R.id.et_threshold);
        etThreshold.addTextChangedListener(new ThresholdTextWatcher());
        etCopies.addTextChangedListener(new CopiesTextWatcher(etCopies));
        // Copies is read from preferences first. Setting the text then triggers CopiesTextWatcher,
        // which parses and stores the same value again.
        copies = sharedPreferences.getInt("print_copies", 1);
        etCopies.setText(Integer.toString(copies));
        // Links the toolbar's navigation button to the drawer; syncState shows the icon that
        // matches the drawer's current state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolBar, R.string.drawer_open, R.string.drawer_close);
        actionBarDrawerToggle.syncState();
        drawer.addDrawerListener(actionBarDrawerToggle);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking starts a new timestamped log file and enables logging to it. Unchecking
                // disables logging with the path of the last file created.
                if (isChecked) {
                    newLogFile();
                } else {
                    DSLogUtils.setLog(false, logpath);
                }
            }
        });
    }

    /**
     * Despite its name, this only logs the paper spinner position and swaps the listener installed
     * in init for one that just logs. Afterwards, paper-size changes no longer update
     * paper_size_index or paperWidthInch.
     */
    public void createNewLogFile(View view) {
        Spinner spinner = findViewById(R.id.spinner_paper_size);
        Log.d(TAG, "createNewLogFile: " + spinner.getSelectedItemPosition());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected: " + position + id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds the log path as external storage, then Download, then the log folder, then a yyyyMMdd
     * day folder, ending in a yyyyMMddHHmmss .txt file. It creates the day folder if missing,
     * keeps the path in logpath and turns logging on with it.
     */
    private void newLogFile() {
        Date date = new Date();
        SimpleDateFormat daySdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat fileNameSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = fileNameSdf.format(date);
        String day = daySdf.format(date);
        DSLogUtils.checkDir(day);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String ex = Environment.getExternalStorageDirectory().getAbsolutePath();
            String logDir = ex + File.separator + "Download" + File.separator + "DasLog" + File.separator + day;
            File logDirectory = new File(logDir);
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            logpath = logDir + File.separator + fileName + ".txt";
        } else {
            String ex = Environment.getExternalStorageDirectory().getAbsolutePath();
            String logDir = ex + File.separator + "Download" + File.separator + "DasLog" + File.separator + day;
            File logDirectory = new File(logDir);
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            logpath = logDir + File.separator + fileName + ".txt";
        }
        DSLogUtils.setLog(true, logpath);
    }

    /**
     * Refills the form and in-memory settings from preferences, each with a first-launch default:
     * paper width 4, Bluetooth printer type, paper index 1, sample text 123abc, threshold 195 and
     * ESC/POS emulation. Selecting spinner entries can fire their listeners, which write the
     * indexes back and recompute paperWidthInch from the chosen paper entry.
     */
    public void restoreData() {
        // 恢复打印机设置
        paperWidthInch = sharedPreferences.getInt("mode", 4);
        lastName.setText(sharedPreferences.getString("last_name", getString(R.string.nothing)));
        lastAddr.setText(sharedPreferences.getString("last_addr", getString(R.string.nothing)));
        spPrinterType.setSelection(sharedPreferences.getInt("printer_type", 0));
        spPaperSize.setSelection(sharedPreferences.getInt("paper_size_index", 1));
        // Assigns the field and the label in one step, so the print handlers see the restored path
        // without a separate load.
        tvFilePath.setText(filePath = sharedPreferences.getString("file_path", ""));
        tvPicPath.setText(picPath = sharedPreferences.getString("pic_path", ""));

        // 恢复文本数据
        etHL.setText(sharedPreferences.getString("hl", "0"));
        etHB.setText(sharedPreferences.getString("hb", "0"));
        etX.setText(sharedPreferences.getString("x", "0"));
        etY.setText(sharedPreferences.getString("y", "0"));
        etBarHeight.setText(sharedPreferences.getString("bar_height", ""));
        etBarWidth.setText(sharedPreferences.getString("bar_width", ""));
        etBarHriPosition.setText(sharedPreferences.getString("bar_hri_position", ""));
        etText.setText(sharedPreferences.getString("text", "123abc"));
        etQrSize.setText(sharedPreferences.getString("qr_size", ""));
        etQrLevel.setText(sharedPreferences.getString("qr_level", ""));
        etLM.setText(sharedPreferences.getString("margin", "0"));
        etJustification.setText(sharedPreferences.getString("justification", ""));

        // 恢复文本设置开关
        isDoubleHeight = sharedPreferences.getBoolean("double_height", false);
        isDoubleWidth = sharedPreferences.getBoolean("double_width", false);
        isUnderline = sharedPreferences.getBoolean("underline", false);
        isBold = sharedPreferences.getBoolean("bold", false);

        // 恢复阈值
        etThreshold.setText(sharedPreferences.getString("threshold", "195"));

        // 恢复模拟类型
        simulationType = sharedPreferences.getInt("simulation_index", 0);
    }

    /**
     * Queues a status query through the current print wrapper and shows its message in the status
     * label. With no live connection it only shows a toast.
     */
    public void getStatus(View view) {
        text = findViewById(R.id.text);
        if (connection != null && connection.isConnected()) {
            // getPrintFun runs on the executor, so the wrapper is built and used on the same
            // thread as all other printer work.
            SINGLE_EXECUTOR.execute(() -> showMsg(getPrintFun().getPrintStatus().getMessage()));
            return;
        }
        Toast.makeText(this, "未连接", Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the user choose a target based on the printer-type spinner (0 Bluetooth, 1 Wi-Fi,
     * anything else USB) and hands connect a string of name, newline, address. Without Bluetooth
     * permission it only requests it and returns, so the user must tap again.
     */
    public void DSConnect(View view) {
        if (!AppPermission.checkBt(MainActivity.this)) {
            AppPermission.bt(MainActivity.this, null);
            return;
        }
        int position = spPrinterType.getSelectedItemPosition();
        if (position == Constant.BLUETOOTH) {
            if (!BluetoothUtils.isEnable()) {
                // If the adapter is off, this asks to turn it on and re-enters DSConnect once the
                // listener reports it on. If it stays off, nothing more happens.
                BluetoothUtils.openBluetooth(MainActivity.this, new BluetoothUtils.StateChangeListener() {
                    @Override
                    public void state(boolean on) {
                        if (on) {
                            DSConnect(null);
                        }
                    }
                });
                return;
            }
            Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
            if (bondedDevices == null) {
                Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            // Each entry is name, newline, MAC address; connect splits on the newline and uses the
            // second part to look the device up.
            String[] items = new String[bondedDevices.size()];
            int index = 0;
            for (BluetoothDevice device : bondedDevices) {
                items[index] = device.getName() + "\n" + device.getAddress();
                index++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
            adapter.addAll(items);
            // Picking an entry connects and closes the dialog; cancelling leaves the current
            // connection untouched.
            new ListDialog<String>().setAdapter(adapter).setTitle(R.string.dialog_bt).setItemClickListener(new ListDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, Adapter adapter) {
                    Logger.i(TAG, "onClick: " + adapter.getItem(which));
                    connect((String) adapter.getItem(which));
                    dialog.dismiss();
                }
            }).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");
        } else if (position == Constant.WIFI) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            // 1. Inflate the layout
            View view_wifi_addr = getLayoutInflater().inflate(R.layout.layout_wifi_addr, null, false);
            // 2. Setup
            EditText et_wifi_addr = view_wifi_addr.findViewById(R.id.et_wifi_addr);
            EditText et_wifi_name = view_wifi_addr.findViewById(R.id.et_wifi_name);
            // The last typed name and address are prefilled from preferences; the OK handler saves
            // them even when validation fails.
            String wifiName = sharedPreferences.getString("dialog_wifi_name", null);
            String wifiAddr = sharedPreferences.getString("dialog_wifi_addr", null);
            if (wifiName != null) {
                et_wifi_name.setText(wifiName);
            }
            if (wifiAddr != null) {
                et_wifi_addr.setText(wifiAddr);
            }
            // Posting defers the keyboard request until the field is attached to the dialog
            // window.
            et_wifi_name.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(et_wifi_name, 0);
                    }
                }
            });
            // OK gets a null listener here and a real one after show, because a builder-set button
            // would dismiss the dialog even on invalid input. getButton only returns the button
            // once the dialog is shown.
            AlertDialog dialog = builder.setTitle(R.string.input_ip_addr).setView(view_wifi_addr).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {

                // Matches four dot-separated numbers, each from 0 to 255; a part of 256 or above,
                // a leading zero before two digits, or a missing part fails.
                String ipRegex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
                // A port is a number from 0 to 65535.
                String portRegex = "[1-5]?\\d{1,4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]";

                @Override
                public void onClick(View v) {
                    String name = et_wifi_name.getText().toString();
                    View focusView = null;
                    boolean cancel = false;
                    // Both fields are checked before anything returns, so each can show its own
                    // error. Focus goes to the first invalid one.
                    if (name.length() == 0) {
                        et_wifi_name.setError(getString(R.string.input_not_null));
                        focusView = et_wifi_name;
                        cancel = true;
                    }
                    String s = et_wifi_addr.getText().toString();
                    // The address may carry a port after one colon: a host plus ':9100' yields
                    // port 9100. No colon, or more than one, falls back to 8023, while the part
                    // before the first colon is still the host checked by the regex. A single port
                    // that is not a number from 0 to 65535 makes the address invalid too.
                    String[] split = s.split(":");
                    if (!split[0].matches(ipRegex) || split.length == 2 && !split[1].matches(portRegex)) {
                        et_wifi_addr.setError(getString(R.string.ip_addr_error));
                        if (focusView == null) {
                            focusView = et_wifi_addr;
                        }
                        cancel = true;
                    }
                    String port;
                    if (split.length == 2) {
                        port = split[1];
                    } else {
                        port = "8023";
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("dialog_wifi_name", name);
                    editor.putString("dialog_wifi_addr", et_wifi_addr.getText().toString());
                    editor.apply();
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        Logger.i(TAG, "onClick: " + name + ":" + split[0] + ":" + port);
                        // The assembled name, newline, host:port string is exactly what the Wi-Fi
                        // branch of connect splits apart again.
                        connect(name + "\n" + split[0] + ":" + port);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            // USB entries are product name, newline, device name. connect later uses the device
            // name as the key into the same device map.
            HashMap<String, UsbDevice> devices = UsbUtils.getDevices(MainActivity.this);
            String[] items = new String[devices.size()];
            int index = 0;
            for (UsbDevice device : devices.values()) {
                items[index] = device.getProductName() + "\n" + device.getDeviceName();
                index++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
            adapter.addAll(items);
            new ListDialog<String>().setAdapter(adapter).setTitle(R.string.dialog_usb).setItemClickListener(new ListDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, Adapter adapter) {
                    Logger.i(TAG, "onClick: " + adapter.getItem(which));
                    connect((String) adapter.getItem(which));
                    dialog.dismiss();
                }
            }).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Tears down any existing link, then builds a Bluetooth, Wi-Fi or USB connection on the
     * executor from the name-newline-address string. On success it saves the link as the last
     * connection and shows it as current. The printer type is read from the spinner before
     * queuing, so it reflects the selection at the moment of the call.
     */
    private void connect(String data) {
        int type = spPrinterType.getSelectedItemPosition();
        if (connection != null) {
            // DSDisconnect queues on the same single-thread executor, so the old link is closed,
            // including the Wi-Fi wait, before this connect starts.
            DSDisconnect(null);
        }
        SINGLE_EXECUTOR.execute(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                showLink(getString(R.string.connecting));
                // array[0] is the display name; array[1] is the Bluetooth MAC, the Wi-Fi host:port
                // or the USB device name.
                String[] array = data.split("\n");
                if (type == Constant.BLUETOOTH) {
                    BluetoothDevice bluetoothDevice = BluetoothUtils.getBluetoothDevice(array[1]);
                    connection = new BluetoothConnection(bluetoothDevice, true);
                    // Only a successful connect is saved and shown as current. A failure changes
                    // only the link label and a toast, and the unconnected object stays in
                    // connection.
                    if (connection.connect()) {
                        saveConnection(array[0], array[1]);
                        showConnection(array[0], array[1]);
                        showLink(getString(R.string.connected, array[0]));
                        showToast(getString(R.string.connected, array[0]));
                    } else {
                        showLink(getString(R.string.connect_failed, array[0]));
                        showToast(getString(R.string.connect_failed, array[0]));
                    }
                } else if (type == Constant.WIFI) {
                    String[] split = array[1].split(":");
                    // Host and port come from splitting on the colon. The saved address is rebuilt
                    // as host:port so DSConnectLast can feed it back through this same path.
                    connection = new WifiConnection(split[0], Integer.parseInt(split[1]), 5000, true);
                    if (connection.connect()) {
                        saveConnection(array[0], split[0] + ":" + split[1]);
                        showConnection(array[0], split[0] + ":" + split[1]);
                        showLink(getString(R.string.connected, array[0]));
                        showToast(getString(R.string.connected, array[0]));
                    } else {
                        showLink(getString(R.string.connect_failed, array[0]));
                        showToast(getString(R.string.connect_failed, array[0]));
                    }
                } else {
                    // If the device was unplugged after the list was shown, the lookup returns
                    // null and nothing further happens; the link label stays at connecting.
                    UsbDevice device = UsbUtils.getDevices(MainActivity.this).get(array[1]);
                    if (device != null) {
                        // The connection is created inside the permission callback, so in the USB
                        // case connection is assigned from that callback rather than from this
                        // executor job.
                        UsbUtils.requestPermission(MainActivity.this, device, new UsbUtils.UsbCallback() {
                            @Override
                            public void result(UsbDevice device, boolean granted) {
                                Logger.i(TAG, "usb permission:" + granted + "|" + device.getDeviceName());
                                connection = new UsbConnection(MainActivity.this, device);
                                if (connection.connect()) {
                                    saveConnection(array[0], array[1]);
                                    showConnection(array[0], array[1]);
                                    showLink(getString(R.string.connected, array[0]));
                                    showToast(getString(R.string.connected, array[0]));
                                } else {
                                    showLink(getString(R.string.connect_failed, array[0]));
                                    showToast(getString(R.string.connect_failed, array[0]));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    private void saveConnection(String name, String addr) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int position = spPaperSize.getSelectedItemPosition();
        String selectedItem = getResources().getStringArray(R.array.paper_size)[position];
        // Only the first character of the entry is used: an entry starting with 5 gives width 5,
        // and a two-digit width would yield just its first digit.
        String numberString = selectedItem.substring(0, 1);

        Log.d(TAG, "Spinner position: " + position + ", Selected item: " + selectedItem + ", Extracted number: " + numberString);
        int paperWidth = Integer.parseInt(getResources().getStringArray(R.array.paper_size)[spPaperSize.getSelectedItemPosition()].substring(0, 1));
        // Writes the width into the field and the preferences in one expression; restoreData reads it
        // back with default 4.
        editor.putInt("mode", paperWidthInch = paperWidth);
        editor.putInt("last_printer_type", spPrinterType.getSelectedItemPosition());
        editor.putInt("last_paper_size_index", spPaperSize.getSelectedItemPosition());
        editor.putString("last_name", name);
        editor.putString("last_addr", addr);
        editor.apply();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastName.setText(name);
                lastAddr.setText(addr);
            }
        });
    }

    //显示当前连接显示
    private void showConnection(String name, String addr) {
        // Fills the current-connection labels, posted to the UI thread because callers run on the
        // executor.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curName.setText(name);
                curAddr.setText(addr);
            }
        });
    }

    //上次连接
    public void DSConnectLast(View view) {
        // -1 means no successful connection has been saved; saveConnection always writes both
        // indexes together.
        int type = sharedPreferences.getInt("last_printer_type", -1);
        int sizeType = sharedPreferences.getInt("last_paper_size_index", -1);
        if (type >= 0 && sizeType >= 0) {
            paperWidthInch = sharedPreferences.getInt("mode", 4);
            // The spinners are set before connect because connect reads the printer type from
            // spPrinterType. paperWidthInch is also restored from the saved value.
            spPaperSize.setSelection(sizeType);
            spPrinterType.setSelection(type);
            String name = sharedPreferences.getString("last_name", "");
            String addr = sharedPreferences.getString("last_addr", "");
            // An empty name or address means the record is incomplete, so only a message is shown.
            if (!name.isEmpty() && !addr.isEmpty()) {
                connect(name + "\n" + addr);
            } else {
                showLink(getString(R.string.last_connection_record_error));
            }
        } else {
            showLink(getString(R.string.no_connection_record));
        }
    }

    //断开连接
    public void DSDisconnect(View view) {
        // Runs on the executor, so it queues behind any printing in progress and ahead of a
        // following connect.
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                    // Wi-Fi links get a fixed 3000 ms pause after disconnect before the reference
                    // is dropped, with a disconnecting message shown meanwhile. An interrupt just
                    // ends the wait early.
                    if (connection instanceof WifiConnection) {
                        showLink(getString(R.string.disconnecting));
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e);
                        }
                    }
                    // Clearing the reference makes checkConnectionNotNull refuse printing, and
                    // makes getPrintFun build a new wrapper for the next connection.
                    connection = null;
                    showLink(getString(R.string.disconnected, sharedPreferences.getString("last_name", "")));
                } else {
                    showLink(getString(R.string.disconnected, ""));
                }
                // Both branches end by resetting the current-connection labels to the nothing
                // placeholder.
                String nothing = getString(R.string.nothing);
                showConnection(nothing, nothing);
                Logger.i(TAG, "disconnected");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the multi-image picker result: the first selected path becomes picPath and is
        // saved, while a cancelled pick shows a toast.
        switch (requestCode) {
            case REQUEST_CODE_IMAGE:
                if (resultCode == RESULT_OK) {
                    List<String> paths = Matisse.obtainPathResult(data);
                    // Only the first path is kept, even if several were returned.
                    picPath = paths.get(0);
                    tvPicPath.setText(picPath);
                    sharedPreferences.edit().putString("pic_path", picPath).apply();
                } else {
                    showToast(R.string.nothing_has_chose);
                }
                break;
            // Request 22 is consumed here without any action.
            case 22:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Only the first resume asks, one permission at a time. Once storage is granted, a Logger
        // built on the application context becomes the default handler for uncaught exceptions.
        super.onResume();
        AppPermission.allAskOne(this, (btGranted, storageGranted) -> {
            if (storageGranted) {
                Thread.setDefaultUncaughtExceptionHandler(new Logger(getApplicationContext()));
            }
        });
        // NFC listening is active only while the screen is resumed; onPause stops it again.
        NfcUtils.registerListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcUtils.unregisterListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles an intent delivered to the running activity. It reads NDEF text from the intent,
        // pulls out a Bluetooth MAC, bonds with that device and connects to it.
        super.onNewIntent(intent);
        // Forces the Bluetooth printer type, because connect takes its type from this spinner.
        spPrinterType.setSelection(Constant.BLUETOOTH);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                String text = NfcUtils.ndefText(intent);
                // The first run of 12 hex digits in the text is taken as the MAC; text without one
                // is ignored.
                Pattern macPattern = Pattern.compile("[A-Fa-f0-9]{12}");
                Matcher matcher = macPattern.matcher(text);
                if (matcher.find()) {
                    String macHex = matcher.group();
                    // 解析到MAC地址后做的事情

                    StringBuilder mac = new StringBuilder();
                    // Adds a colon after every pair and then drops the trailing one, so
                    // AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
                    for (int i = 0; i < macHex.length(); i += 2) {
                        mac.append(macHex.charAt(i)).append(macHex.charAt(i + 1)).append(":");
                    }
                    mac.delete(mac.length() - 1, mac.length());
                    Log.e(TAG, "mac:" + mac);
                    // The adapter takes the MAC in upper case only. bondDevice reports through
                    // a callback; connect is called from there and queues its own job on the
                    // executor.
                    BluetoothUtils.bondDevice(MainActivity.this, mac.toString().toUpperCase(), new BluetoothUtils.BondCallback() {
                        @Override
                        public void onResult(int bondState) {
                            // Only a bond state of 0 from the callback leads to a connection; any
                            // other value leaves things as they are.
                            if (bondState == 0) {
                                BluetoothDevice bluetoothDevice = BluetoothUtils.getBluetoothDevice(mac.toString());
                                if (bluetoothDevice != null) {
                                    showToast(getString(R.string.start_connecting_to, bluetoothDevice.getName()));
                                    connect(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * After storage permission is granted, opens the file picker limited to png, jpg, jpeg, gif
     * and bmp names. The filter is case-sensitive, so upper-case extensions are not listed. The
     * result arrives in actRsLauncherPickImage.
     */
    public void DSSelectPicture(View view) {
        AppPermission.storage(this, (btGranted, storageGranted) -> {
            if (storageGranted) {
                new MaterialFilePicker().withActivity(this).withFilter(Pattern.compile(".*\\.(png|jpg|jpeg|gif|bmp)$")).withActivityResultApi(actRsLauncherPickImage).start();
            } else {
                showToast("Permission deny");
            }
        });
    }

    /**
     * Opens the file picker for txt and pdf files once storage permission is granted; the chosen
     * path arrives in startForResultFiles.
     */
    public void DSSelectFile(View view) {
        AppPermission.all(this, (btGranted, storageGranted) -> {
            if (storageGranted) new MaterialFilePicker().withActivity(this).withActivityResultApi(startForResultFiles).withFilter(fileFilter).start();
            else showToast("Permission deny");
        });
    }

    /**
     * Only all-lower or all-upper extensions match: a.pdf and a.PDF pass, but a.Pdf does not.
     */
    private final Pattern fileFilter = Pattern.compile(".*\\.(txt|TXT|PDF|pdf)$");

    /**
     * Shows the not-connected message and returns false when there is no connection object. It
     * does not check whether an existing link is still up.
     */
    private boolean checkConnectionNotNull() {
        if (connection == null) {
            showMsg(getString(R.string.no_link_printer));
            return false;
        }
        return true;
    }

    /**
     * Wrapper cached across calls and reused while it matches both the current connection and the
     * emulation in simulationType.
     */
    private volatile BasePrintFun basePrintFun;

    /**
     * Returns the cached wrapper when it was built for the same connection object and is the class
     * simulationType asks for; otherwise builds a new one. For example, after a reconnect the
     * connection reference changes, so the next call builds a fresh wrapper even if the emulation
     * is unchanged.
     */
    private BasePrintFun getPrintFun() {
        if (simulationType == 0) {
            // This is a reference comparison: a new connection object, even to the same printer,
            // causes a rebuild.
            if (basePrintFun == null || basePrintFun.getConnection() != connection || !(basePrintFun instanceof ESCPOSPrintFun)) {
                basePrintFun = new ESCPOSPrintFun(connection);
            }
        } else if (simulationType == 1) {
            if (basePrintFun == null || basePrintFun.getConnection() != connection || !(basePrintFun instanceof ZPLPrintFun)) {
                basePrintFun = new ZPLPrintFun(connection);
            }
        } else if (simulationType == 4) {
            if (basePrintFun == null || basePrintFun.getConnection() != connection || !(basePrintFun instanceof TSPLPrintFun)) {
                basePrintFun = new TSPLPrintFun(connection);
            }
        } else if (simulationType == 5) {
            if (basePrintFun == null || basePrintFun.getConnection() != connection || !(basePrintFun instanceof EPLPrintFun)) {
                basePrintFun = new EPLPrintFun(connection);
            }
        } else {
            // Values 2 and 3, and any other unlisted value, get a new ESC/POS wrapper each call,
            // so the cache is replaced every time.
            basePrintFun = new ESCPOSPrintFun(connection);
        }
        return basePrintFun;
    }

    //打印图片
    public void DSPrintPicture(View view) {
        DSLogUtils.SetDsDataLog("DSPrintPicture");
        // The picture is checked before the connection, so with neither set, the select-picture
        // toast wins.
        if (picPath.isEmpty()) {
            showToast(R.string.select_picture_first);
            return;
        }

        if (!checkConnectionNotNull()) {
            return;
        }

        int threshold;
        // An empty threshold field falls back to 195, the same default restoreData puts into the
        // field.
        if (etThreshold.length() > 0) {
            threshold = Integer.parseInt(etThreshold.getText().toString());
        } else {
            threshold = 195;
        }

        // Black-mark mode is read now, on the UI thread, while the offsets are read later inside
        // the job.
        boolean isBlackMark = sharedPreferences.getBoolean("use_black_mark_paper", false);

        // Item 0 (Ordered Dither) is passed as print mode 0 and item 1 (Threshold Print) as 1.
        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.dialog_title_print_mode)).setItems(new String[]{"Ordered Dither", "Threshold Print",}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                SINGLE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Decoded on the executor, so reading and decoding the file happens off
                        // the UI thread.
                        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
                        // A picture deleted or unreadable since it was chosen decodes to null.
                        if (bitmap == null) {
                            showMsg(getString(R.string.print_result, getString(R.string.failure)));
                            return;
                        }
                        System.out.println("Original bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        // Offsets come from the black-mark settings dialog and default to 0.
                        float x = sharedPreferences.getFloat("black_mark_paper_x", 0);
                        float y = sharedPreferences.getFloat("black_mark_paper_y", 0);

                        // The chain sets the bitmap, copies, threshold, black-mark page size
                        // (defaults 8.5 by 11 inches), black-mark flag and paper width from paperWidthInch,
                        // scales the bitmap, then prints at the saved offset. The callback reports
                        // success and the job's start and end times.
                        getPrintFun().bitmap(bitmap).setCopies(copies).setGrayscale(threshold).setBlackMarkPaperWidthInch(sharedPreferences.getFloat("black_mark_paper_width", 8.5f)).setBlackMarkPaperHeightInch(sharedPreferences.getFloat("black_mark_paper_height", 11)).setBlackMark(isBlackMark).setPaperWidthInch(paperWidthInch).scaleBitmap().printBitmap(x, y, which == 0 ? 0 : 1, false).result(new Result.Callback() {
                            @Override
                            public void result(Result result) {
                                showMsg(getString(R.string.print_r, (result.ok() ? getString(R.string.success) : getString(R.string.failure)), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                            }
                        });
                    }
                });
            }
        }).show();
    }

    //打印文件
    public void DSPrintFile(View view) {
        // Unlike the picture path, the connection is checked before the file. The extension picks
        // the route: PDF files go through the dither/threshold dialog, txt files are sent as they
        // are, and anything else is ignored.
        if (!checkConnectionNotNull()) {
            return;
        }
        if (filePath.isEmpty()) {
            showToast(R.string.select_file_first);
            return;
        }
        if (pdfFilter.matcher(filePath).matches()) { // .PDF .pdf
            int threshold;
            if (etThreshold.length() > 0) {
                threshold = Integer.parseInt(etThreshold.getText().toString());
            } else {
                threshold = 195;
            }
            boolean isBlackMark = sharedPreferences.getBoolean("use_black_mark_paper", false);
            new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.dialog_title_print_mode)).setItems(new String[]{"Ordered Dither", "Threshold Print",}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    SINGLE_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The same black-mark offsets, page size and defaults as the picture
                            // job, read when the job runs.
                            float x = sharedPreferences.getFloat("black_mark_paper_x", 0);
                            float y = sharedPreferences.getFloat("black_mark_paper_y", 0);
                            float width = sharedPreferences.getFloat("black_mark_paper_width", 8.5f);
                            float height = sharedPreferences.getFloat("black_mark_paper_height", 11);
                            // printPDF takes the same 0/1 mode mapping as the picture dialog.
                            getPrintFun().pdf(filePath).setCopies(copies).setGrayscale(threshold).setBlackMarkPaperWidthInch(width).setBlackMarkPaperHeightInch(height).setBlackMark(isBlackMark).setPaperWidthInch(paperWidthInch).printPDF(x, y, which == 0 ? 0 : 1).result(new Result.Callback() {
                                @Override
                                public void result(Result result) {
                                    showMsg(getString(R.string.print_r, (result.ok() ? getString(R.string.success) : getString(R.string.failure)), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                                }
                            });
                        }
                    });
                }
            }).show();
        } else if (txtFilter.matcher(filePath).matches()) {  //txt文件
            // Text files are sent unchanged with the copy count; no threshold or paper width is
            // applied.
            SINGLE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    getPrintFun().setCopies(copies).sendFile(filePath).result(new Result.Callback() {
                        @Override
                        public void result(Result result) {
                            showMsg(getString(R.string.print_r, (result.ok() ? getString(R.string.success) : getString(R.string.failure)), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the saved black-mark page width, height, offsets and on/off switch, defaulting to 8.5
     * by 11 with offset 0, and writes all five back on OK.
     */
    public void blackMarkSetting(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_black_mark_paper, null);

        EditText widthEditText = dialogView.findViewById(R.id.et_black_mark_paper_width);
        EditText heightEditText = dialogView.findViewById(R.id.et_black_mark_paper_height);

        EditText xEditText = dialogView.findViewById(R.id.et_black_mark_paper_x);
        EditText yEditText = dialogView.findViewById(R.id.et_black_mark_paper_y);

        Switch aSwitch = dialogView.findViewById(R.id.switch_black_mark_paper);
        float x = sharedPreferences.getFloat("black_mark_paper_x", 0);
        float y = sharedPreferences.getFloat("black_mark_paper_y", 0);
        float width = sharedPreferences.getFloat("black_mark_paper_width", 8.5f);
        float height = sharedPreferences.getFloat("black_mark_paper_height", 11);
        aSwitch.setChecked(sharedPreferences.getBoolean("use_black_mark_paper", false));
        xEditText.setText(String.valueOf(x));
        yEditText.setText(String.valueOf(y));
        widthEditText.setText(String.valueOf(width));
        heightEditText.setText(String.valueOf(height));
        new AlertDialog.Builder(this).setTitle(R.string.black_mark_setting).setView(dialogView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 获取用户输入的宽度值
                if (widthEditText.length() > 0 && heightEditText.length() > 0) {
                    // A blank or unparsable offset is 0, the offset's default.
                    float offsetX = stringToFloat(xEditText, 0);
                    float offsetY = stringToFloat(yEditText, 0);
                    float paperWidth = Float.parseFloat(widthEditText.getText().toString());
                    float paperHeight = Float.parseFloat(heightEditText.getText().toString());
                    sharedPreferences.edit().putFloat("black_mark_paper_x", offsetX).putFloat("black_mark_paper_y", offsetY).putFloat("black_mark_paper_width", paperWidth).putFloat("black_mark_paper_height", paperHeight).putBoolean("use_black_mark_paper", aSwitch.isChecked()).apply();
                } else {
                    showMsg("Width and height cannot be 0");
                }
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public void DSShowVersion(View view) {
        // Shows the print library's jar version alongside the app's own version string.
        showToast("Jar:" + ESCPOS.getJarVersion() + "\r\nAPK:3.0.0.0");
    }

    public void DSPrintExample(View view) {
        DSLogUtils.SetDsDataLog("DSPrintExample");
        // Prints a bundled sample image chosen by paperWidthInch: 3, 4, 5 or 8 pick the matching drawable,
        // and any other width, including -1, uses inch4.
        if (!checkConnectionNotNull()) {
            return;
        }
        boolean isBlackMark = sharedPreferences.getBoolean("use_black_mark_paper", false);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap;
                    switch (paperWidthInch) {
                        case Constant.INCH_3:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inch3);
                            break;
                        case Constant.INCH_4:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inch4);
                            break;
                        case Constant.INCH_5:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inch5);
                            break;
                        case Constant.INCH_8:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inch8);
                            break;
                        default:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inch4);
                            break;
                    }
                    float x = sharedPreferences.getFloat("black_mark_paper_x", 0);
                    float y = sharedPreferences.getFloat("black_mark_paper_y", 0);
                    // Uses a fixed threshold of 195 and print mode 1, the same mode as Threshold
                    // Print in the picture dialog; the threshold field is not read here.
                    getPrintFun().bitmap(bitmap).setCopies(copies).setGrayscale(195).setBlackMarkPaperWidthInch(sharedPreferences.getFloat("black_mark_paper_width", 8.5f)).setBlackMarkPaperHeightInch(sharedPreferences.getFloat("black_mark_paper_height", 11)).setBlackMark(isBlackMark).setPaperWidthInch(paperWidthInch).scaleBitmap().printBitmap(x, y, 1, false).result(new Result.Callback() {
                        @Override
                        public void result(Result result) {
                            showMsg(getString(R.string.print_r, (result.ok() ? getString(R.string.success) : getString(R.string.failure)), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                            System.out.println("打印成功");
                        }
                    });
                } catch (Exception e) {
                    // An exception while decoding or printing is logged here and so never reaches
                    // the uncaught-exception handler.
                    Logger.e(TAG, e);
                }
            }
        });
    }

    /**
     * Current font options, restored from preferences and saved on each change in the text-setting
     * dialog.
     */
    private boolean isUnderline, isDoubleWidth, isDoubleHeight, isBold;


    /**
     * Opens a multi-choice dialog for underline, double width, double height and bold. Ticks are
     * kept and saved at once, even if the dialog is then cancelled. OK sends them to the printer
     * as a FontSetting.
     */
    public void textSetting(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.setting_text);
        // The checked array order must match the case numbers below: 0 underline, 1 double width,
        // 2 double height, 3 bold.
        builder.setMultiChoiceItems(R.array.text_choice, new boolean[]{isUnderline, isDoubleWidth, isDoubleHeight, isBold}, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch (which) {
                    case 0:
                        isUnderline = isChecked;
                        break;
                    case 1:
                        isDoubleWidth = isChecked;
                        break;
                    case 2:
                        isDoubleHeight = isChecked;
                        break;
                    case 3:
                        isBold = isChecked;
                        break;
                }
                // All four flags are rewritten together, so preferences always hold the full set.
                sharedPreferences.edit()
                        .putBoolean("underline", isUnderline)
                        .putBoolean("double_width", isDoubleWidth)
                        .putBoolean("double_height", isDoubleHeight)
                        .putBoolean("bold", isBold)
                        .apply();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SINGLE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // FontSetting takes the flags in a different order (double width, double
                        // height, underline, bold) than the dialog lists them.
                        getPrintFun().fontSetting(new FontSetting(isDoubleWidth, isDoubleHeight, isUnderline, isBold)).result(new Result.Callback() {
                            @Override
                            public void result(Result result) {
                                showMsg(getString(R.string.setting_result, (result.ok() ? getString(R.string.success) : getString(R.string.failure))));
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Reads hl, hb and the x/y position, with blank meaning 0, saves them, and prints a horizontal
     * line with the current copies and paper width.
     */
    public void DSPrintHorizontalLine(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        float hl = stringToFloat(etHL, 0);
        float hb = stringToFloat(etHB, 0);
        float x = stringToFloat(etX, 0);
        float y = stringToFloat(etY, 0);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString("x", Float.toString(x)).putString("y", Float.toString(y)).putString("hl", Float.toString(hl)).putString("hb", Float.toString(hb)).apply();
                // x and y are truncated to int for this call, so 12.7 becomes 12. The saved
                // strings keep the float form, so 5 is stored and later restored as 5.0.
                getPrintFun().setCopies(copies).setPaperWidthInch(paperWidthInch).printHorizontalLine(hl, hb, (int) x, (int) y).result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        showMsg(getString(R.string.print_result, (result.ok() ? getString(R.string.success) : getString(R.string.failure))));
                    }
                });
            }
        });
    }

    /**
     * Prints etText with the given justification, left margin and position; a blank or unparsable
     * justification becomes 0.
     */
    public void printText(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        String text = etText.getText().toString();
        String just = etJustification.getText().toString();
        float margin = stringToFloat(etLM, 0);
        if (just.isEmpty()) {
            just = "0";
        }
        float x = stringToFloat(etX, 0);
        float y = stringToFloat(etY, 0);
        // Unparsable text falls back to 0, as the other fields fall back to their defaults.
        int justification = stringToInt(etJustification, 0);
        // Copied into an effectively final local so the executor job can capture it.
        String finalJust = just;
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString("x", Float.toString(x)).putString("y", Float.toString(y)).putString("text", text).putString("margin", Float.toString(margin)).putString("justification", finalJust).apply();
                getPrintFun().setCopies(copies).setPaperWidthInch(paperWidthInch).printText(justification, margin, x, y, text).result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        showMsg(getString(R.string.print_result, (result.ok() ? getString(R.string.success) : getString(R.string.failure))));
                    }
                });
            }
        });
    }

    /**
     * Blank or unparsable fields fall back to bar height 50, width 3 and HRI position 2. All
     * values and the text are saved before printing.
     */
    public void printCode128(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        int barHeight = stringToInt(etBarHeight, 50);
        int width = stringToInt(etBarWidth, 3);
        int position = stringToInt(etBarHriPosition, 2);
        String text = etText.getText().toString();
        float x = stringToFloat(etX, 0);
        float y = stringToFloat(etY, 0);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString("x", Float.toString(x)).putString("y", Float.toString(y)).putString("bar_height", Integer.toString(barHeight)).putString("bar_width", Integer.toString(width)).putString("bar_hri_position", Integer.toString(position)).putString("text", text).apply();
                getPrintFun().setCopies(copies).setPaperWidthInch(paperWidthInch).printCode128(x, y, new Code128Setting(barHeight, width, position, -1, -1), text).result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        showMsg(getString(R.string.print_result, (result.ok() ? getString(R.string.success) : getString(R.string.failure))));
                    }
                });
            }
        });
    }

    public void printQRCode(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        // QR size defaults to 8 and level to 2 when blank or unparsable; the text field is shared
        // with the other print actions.
        int qrSize = stringToInt(etQrSize, 8);
        int level = stringToInt(etQrLevel, 2);
        String text = etText.getText().toString();
        float x = stringToFloat(etX, 0);
        float y = stringToFloat(etY, 0);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString("x", Float.toString(x)).putString("y", Float.toString(y)).putString("qr_size", Integer.toString(qrSize)).putString("qr_level", Integer.toString(level)).putString("text", text).apply();
                getPrintFun().setCopies(copies).setPaperWidthInch(paperWidthInch).printQRCode(x, y, new QRCodeSetting(-1, qrSize, level), text).result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        showMsg(getString(R.string.print_result, (result.ok() ? getString(R.string.success) : getString(R.string.failure))));
                    }
                });
            }
        });
    }

    /**
     * Lets the user pick an emulation, saving the index as soon as it is tapped; OK then acts on
     * it. ESCPOS and ZPL send a switch and set simulationType in the result callback. PDF and
     * Image send a switch but leave simulationType as it was. TSPL and EPL only change
     * simulationType without sending anything.
     */
    public void switchEmulation(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        // Index order matters: 2 and 3 are what directSendFile checks for PDF and Image, and 4 and
        // 5 are the TSPL and EPL values getPrintFun knows.
        String[] select = {"ESCPOS", "ZPL", "PDF", "Image", "TSPL", "EPL"};
        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.switch_emulation)).setSingleChoiceItems(select, sharedPreferences.getInt("simulation_index", 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sharedPreferences.edit().putInt("simulation_index", which).apply();
            }
        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is read back from preferences, so tapping an item and then cancelling
                // still leaves the new index saved.
                int index = sharedPreferences.getInt("simulation_index", 0);
                SINGLE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        switch (index) {
                            case -1:
                            default:
                                break;
                            case 0:
                                // The switch goes through the wrapper of the current emulation;
                                // simulationType is set in the callback whether the switch
                                // succeeded or failed.
                                getPrintFun().switchToESCPOS().result(new Result.Callback() {
                                    @Override
                                    public void result(Result result) {
                                        simulationType = 0;
                                        showMsg(String.format("Switch to ESCPOS %s", result.ok() ? "success" : "failure"));
                                    }
                                });
                                break;
                            case 1:
                                getPrintFun().switchToZPL().result(new Result.Callback() {
                                    @Override
                                    public void result(Result result) {
                                        simulationType = 1;
                                        showMsg(String.format("Switch to ZPL %s", result.ok() ? "success" : "failure"));
                                    }
                                });
                                break;
                            case 2:
                                getPrintFun().switchToPDF().result(new Result.Callback() {
                                    @Override
                                    public void result(Result result) {
                                        showMsg(String.format("Switch to PDF %s", result.ok() ? "success" : "failure"));
                                    }
                                });
                                break;
                            case 3:
                                getPrintFun().switchToIMG().result(new Result.Callback() {
                                    @Override
                                    public void result(Result result) {
                                        showMsg(String.format("Switch to Image %s", result.ok() ? "success" : "failure"));
                                    }
                                });
                                break;
                            case 4:
                                simulationType = 4;
                                break;
                            case 5:
                                simulationType = 5;
                                break;
                        }
                    }
                });
            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Sends a file unchanged in PDF or Image emulation: index 2 needs a .pdf or .PDF filePath and
     * index 3 a chosen picture. Any other index only shows a hint to switch emulation first.
     */
    public void directSendFile(View view) {
        if (!checkConnectionNotNull()) {
            return;
        }
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the saved emulation index rather than simulationType, because the PDF and
                // Image selections never change simulationType.
                int index = sharedPreferences.getInt("simulation_index", 0);
                String path;
                if (index == 2) {
                    if (pdfFilter.matcher(filePath).matches()) {
                        path = filePath;
                    } else {
                        showMsg("This file format is not supported");
                        return;
                    }
                } else if (index == 3) {
                    if (picPath == null || picPath.isEmpty()) {
                        showMsg("Please select a picture first");
                        return;
                    } else {
                        path = picPath;
                    }
                } else {
                    showMsg("please click \"" + getString(R.string.switch_emulation) + "\" button to select PDF or IMG simulation");
                    return;
                }
                showMsg("Start processing data");
                getPrintFun().setCopies(copies).sendFile(path).result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        showMsg(getString(R.string.print_result, (result.ok() ? getString(R.string.success) : getString(R.string.failure))));
                    }
                });
            }
        });

    }

    /**
     * Returns the field as a float, or the default when it is blank or unparsable: blank or abc
     * give the default, 2.5 gives 2.5. Parse failures are logged, never thrown.
     */
    private float stringToFloat(EditText et, float defaultValue) {
        String s = et.getText().toString();
        if (s.length() == 0) {
            return defaultValue;
        } else {
            try {
                return Float.parseFloat(s);
            } catch (Exception e) {
                Logger.e(TAG, e);
                return defaultValue;
            }
        }
    }

    /**
     * Integer counterpart of stringToFloat: 7 gives 7, while 7.5, abc, blank or a value beyond int
     * range give the default.
     */
    private int stringToInt(EditText et, int defaultValue) {
        String s = et.getText().toString();
        if (s.length() == 0) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                Logger.e(TAG, e);
                return defaultValue;
            }
        }
    }

    /**
     * Writes to the status label from any thread by posting to the UI thread; the executor jobs
     * and result callbacks rely on this.
     */
    private void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvState.setText(msg);
            }
        });
    }

    /**
     * Connection-label counterpart of showMsg, also posted to the UI thread.
     */
    private void showLink(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvLink.setText(msg);
            }
        });
    }

    /**
     * Posts the toast to the UI thread, so executor and callback code can call it directly.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resource-id variant of the posted toast helper.
     */
    private void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves the threshold on every non-empty edit. Clearing the field leaves the last saved value
     * in preferences, while the print actions then use 195.
     */
    private class ThresholdTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                sharedPreferences.edit().putString("threshold", s.toString()).apply();
            }
        }
    }

    /**
     * Keeps copies in step with the copies field and saves it. A value that does not parse as an
     * int, such as one beyond Integer.MAX_VALUE, is replaced by Integer.MAX_VALUE.
     */
    private class CopiesTextWatcher implements TextWatcher {

        /**
         * Held so a failed parse can rewrite the very field it watches.
         */
        private TextView et_copies;

        private CopiesTextWatcher(TextView et_copies) {
            this.et_copies = et_copies;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is skipped, so clearing the field keeps the previous copy count.
            if (s.length() > 0) {
                try {
                    copies = Integer.parseInt(s.toString());
                    sharedPreferences.edit().putInt("print_copies", copies).apply();
                } catch (Exception e) {
                    Logger.e(TAG, e);
                    showMsg("copies must be between " + Integer.MIN_VALUE + " and " + Integer.MAX_VALUE);
                    // Rewriting the text re-enters afterTextChanged, which then parses
                    // Integer.MAX_VALUE and stores it as the copy count.
                    et_copies.setText(Integer.toString(Integer.MAX_VALUE));
                }
            }
        }
    }

    /**
     * Persists the printer-type index that DSConnect and connect branch on: 0 Bluetooth, 1 Wi-Fi,
     * otherwise USB.
     */
    private class PrinterTypeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            sharedPreferences.edit().putInt("printer_type", position).apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Persists the paper index and recomputes paperWidthInch from the first character of the selected entry;
     * an entry starting with 3 gives width 3.
     */
    private class PaperSizeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d(TAG, "onItemSelected: " + position);
            sharedPreferences.edit().putInt("paper_size_index", position).apply();
            paperWidthInch = Integer.parseInt(getResources().getStringArray(R.array.paper_size)[spPaperSize.getSelectedItemPosition()].substring(0, 1));
            Log.d(TAG, "onItemSelected: " + paperWidthInch);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Only logs Bluetooth link and adapter-state changes; it never touches connection.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("receive", intent.getAction());
            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        Logger.i("btReceiver", "receiver:Bluetooth connected");
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        Logger.i("btReceiver", "receiver:Bluetooth disconnected");
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // -1 is the fallback when the broadcast carries no state extra.
                        Logger.i("btReceiver", "state:" + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                        break;
                }
            }
        }
    };

    /**
     * These decide how DSPrintFile and directSendFile treat the selected file. Matching covers the
     * whole path and accepts only all-lower or all-upper extensions.
     */
    private final Pattern txtFilter = Pattern.compile(".*\\.(txt|TXT)$");
    private final Pattern pdfFilter = Pattern.compile(".*\\.(PDF|pdf)$");

    /**
     * Registered as a field initializer, because activity-result launchers must be registered
     * before the activity starts. A picked file's path is read from the result_file_path extra,
     * shown and saved; a cancel shows a toast.
     */
    private final ActivityResultLauncher<Intent> startForResultFiles = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                // A RESULT_OK without data is ignored, leaving the previous file path.
                if (result.getData() != null) {
                    filePath = result.getData().getStringExtra("result_file_path");
                    tvFilePath.setText(filePath);
                    sharedPreferences.edit().putString("file_path", filePath).apply();
                }
            } else {
                showToast(R.string.nothing_has_chose);
            }
        }
    });

    /**
     * Ignores the result code and acts on any returned data: the result_file_path extra is shown
     * and saved as the picture path only when DSFileUtils finds a suffix.
     */
    private final ActivityResultLauncher<Intent> actRsLauncherPickImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Intent data = result.getData();
        if (data != null) {
            String pickedPath = data.getStringExtra("result_file_path");
            picPath = pickedPath;
            if (TextUtils.isEmpty(DSFileUtils.getFileSuffix(pickedPath))) {
                return;
            }
            picPath = pickedPath;
            tvPicPath.setText(pickedPath);
            sharedPreferences.edit().putString("pic_path", picPath).apply();
        }
    });
}
