/*
 * Lets the user pick a watched folder, a file type, a printer and print options, and starts or
 * stops FileObserverService. Every choice is written at once to the private preferences file
 * "file_observer_data", and onCreate restores each control from that file before attaching a
 * listener that writes changes back. The public methods that take a View (selectFolder,
 * selectFileType, selectPrinter, startService, stopService) act as click handlers. Status codes
 * arrive as the "error_code" extra, either through a non-exported broadcast receiver, the launch
 * intent or onNewIntent. All of them go to handlerError, which calls switchEnable to lock the
 * settings while the service runs and unlock them when it stops.
 */
package com.fendario.demo.fileobserver;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fendario.demo.ListDialog;
import com.fendario.demo.Logger;
import com.fendario.demo.MyClickableSpan;
import com.fendario.demo.R;
import com.fendario.demo.util.AppPermission;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.HashMap;
import java.util.Set;

public class FileObserverActivity extends AppCompatActivity{
    private static final String TAG = FileObserverActivity.class.getSimpleName();

    private TextView folderPath;
    private TextView fileType;
    private Spinner imgPrintMode;
    /**
     * Labels from R.array.file_type. The stored "file_type" preference is an index into this
     * array, and the entry at index 4 is the one that hides the image mode spinner.
     */
    private String[] arrayFileType;
    /**
     * Set to 1 when the user cancels the battery-optimization dialog, so the next start skips that
     * check. startService resets it to 0 once the check is passed, so the skip covers one start
     * only.
     */
    private int flagBattery;
    private TextView printerName;
    private Spinner printerType;
    private Button start;
    private Button stop;
    /**
     * Settings controls that switchEnable disables while the service runs and enables when it
     * stops. Every id must exist in the activity layout, because findViewById is called on each
     * without a null check.
     */
    private final int[] ids = new int[]{
            R.id.bt_select_folder,
            R.id.bt_file_type,
            R.id.bt_printer,
            R.id.auto_start,
            R.id.auto_reconnect,
            R.id.delete_file,
            R.id.printer_type,
            R.id.spinner_paper_size,
            R.id.img_print_mode,
            R.id.send_files_directly,
            R.id.simulation_type,
            R.id.switch_black_mark_paper,
            R.id.et_black_mark_paper_width,
            R.id.et_black_mark_paper_height,
            R.id.et_black_mark_paper_x,
            R.id.et_black_mark_paper_y,
    };
    /**
     * Registered in onCreate and removed in onDestroy. An intent without "error_code" yields -1,
     * which handlerError ignores.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int error = intent.getIntExtra("error_code", -1);
            handlerError(error);
        }
    };
    /**
     * Maps a status code to UI state. Code 0 locks the settings as running. Codes 1, 2 and 3
     * unlock them; 1 and 2 also show a toast, and 1 requests all permissions again. Any other
     * value, including -1 for an absent extra, changes nothing.
     */
    private void handlerError(int error) {
        switch (error) {
            case FileObserverConstants.ERR_OK: {
                Logger.i(TAG, "ERR_OK");
                switchEnable(true);
                break;
            }
            case FileObserverConstants.ERR_STOP: {
                Logger.i(TAG, "ERR_STOP");
                switchEnable(false);
                break;
            }
            case FileObserverConstants.ERR_PARA: {
                Logger.i(TAG, "No folder or printer selected");
                Toast.makeText(this, "No folder or printer selected", Toast.LENGTH_LONG).show();
                switchEnable(false);
                break;
            }
            case FileObserverConstants.ERR_NO_PERMISSION: {
                Logger.i(TAG, "No Permission");
                Toast.makeText(this, "NO Permission", Toast.LENGTH_LONG).show();
                switchEnable(false);
                AppPermission.all(this, null);
                break;
            }
        }
    }

    private SharedPreferences sharedPreferences;

    @Override
    protected void onDestroy() {
        // Pairs with the single registration in onCreate. The receiver must be registered exactly
        // once, or unregisterReceiver throws.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Status codes sent to an instance that is already running arrive here. getIntent() still
        // returns the original launch intent, so the new intent's code must be read from the
        // argument.
        super.onNewIntent(intent);
        int error = intent.getIntExtra("error_code", -1);
        handlerError(error);
    }

    @SuppressLint("SdCardPath")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_observer);
        // The receiver is registered before the broadcast below is sent, so a reply on the
        // response action that comes back at once can still be caught. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app and the system.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.fendario.response"), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.sendBroadcast(new Intent("com.fendario.active"));
        //Auto Start Setting
        TextView tvGoToSetting = this.findViewById(R.id.tv_go_to_auto_start_setting);
        // The hint is built from three strings, and only the middle one is clickable.
        // LinkMovementMethod is required, or the span never receives clicks.
        tvGoToSetting.append(getString(R.string.go_to_setting_1));
        String s = getString(R.string.go_to_setting_2);
        SpannableString spannableString = new SpannableString(s);
        ClickableSpan clickableSpan = new MyClickableSpan(this);
        spannableString.setSpan(clickableSpan, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvGoToSetting.append(spannableString);
        tvGoToSetting.append(getString(R.string.go_to_setting_3));
        tvGoToSetting.setMovementMethod(LinkMovementMethod.getInstance());
        //start and stop Button
        start = this.findViewById(R.id.bt_start);
        stop = this.findViewById(R.id.bt_stop);
        arrayFileType = this.getResources().getStringArray(R.array.file_type);
        //get data from spf
        sharedPreferences = getSharedPreferences("file_observer_data", Context.MODE_PRIVATE);
        //Folder Path
        folderPath = this.findViewById(R.id.tv_folder_path);
        // With no stored path the view stays empty, and startService then rejects the start with
        // "Folder is NULL".
        folderPath.setText(sharedPreferences.getString("folder_path", null));
        //select img mode
        imgPrintMode = this.findViewById(R.id.img_print_mode);
        // The stored selection is restored before the listener is attached. If the spinner still
        // reports the item once it is laid out, the listener only rewrites the same index.
        int selection = sharedPreferences.getInt("img_print_mode", 0);
        imgPrintMode.setSelection(selection);
        imgPrintMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt("img_print_mode",position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //File Type
        fileType = this.findViewById(R.id.tv_file_type);
        // The watcher is attached before the stored type is set further down, so showHideImgMode
        // also runs for the restored value. imgPrintMode must already be assigned above, because
        // the watcher reads it.
        fileType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                showHideImgMode();
            }
        });
        // The index defaults to 0 and must stay within R.array.file_type, since it is used
        // directly as an array index.
        int index = sharedPreferences.getInt("file_type", 0);
        fileType.setText(arrayFileType[index]);
        //Printer
        printerName = this.findViewById(R.id.tv_printer);
        // This is only the label. selectPrinter stores the connection address under "printer_addr"
        // together with it.
        printerName.setText(sharedPreferences.getString("printer_name", null));
        printerType = this.findViewById(R.id.printer_type);
        // Positions 0, 1 and 2 select the Bluetooth, network-address and USB branches of
        // selectPrinter.
        printerType.setSelection(sharedPreferences.getInt("printer_type", 0));
        printerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt("printer_type", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        //Auto Start
        SwitchMaterial autoStart = this.findViewById(R.id.auto_start);
        // Each switch writes its own boolean key on every toggle, and false is the default when
        // nothing is stored yet.
        autoStart.setChecked(sharedPreferences.getBoolean("is_auto_start", false));
        autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("is_auto_start", isChecked).apply();
            }
        });
        //Auto Reconnect
        SwitchMaterial autoReconnect = this.findViewById(R.id.auto_reconnect);
        autoReconnect.setChecked(sharedPreferences.getBoolean("is_auto_reconnect", false));
        autoReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("is_auto_reconnect", isChecked).apply();
            }
        });
        //Delete File
        SwitchMaterial deleteFile = this.findViewById(R.id.delete_file);
        deleteFile.setChecked(sharedPreferences.getBoolean("is_delete_file", false));
        deleteFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("is_delete_file", isChecked).apply();
            }
        });

        //send files directly
        SwitchMaterial sendFilesDirectly = this.findViewById(R.id.send_files_directly);
        sendFilesDirectly.setChecked(sharedPreferences.getBoolean("send_files_directly", false));
        sendFilesDirectly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("send_files_directly", isChecked).apply();
            }
        });
        //Paper Size:
        Spinner sp = findViewById(R.id.spinner_paper_size);
        // The default index 1 matches the fallback value 4 used in the listener below.
        sp.setSelection(sharedPreferences.getInt("paper_size_index", 1));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Two values are stored: the spinner index, used to restore the selection, and a
                // derived value. Positions 0 to 3 give 3, 4, 5 and 8, and any other position keeps
                // 4. For example, choosing position 3 writes paper_size 8 and paper_size_index 3.
                int paperSize = 4;
                switch (position){
                    case 0:
                        paperSize = 3;
                        break;
                    case 1:
                        paperSize = 4;
                        break;

                    case 2:
                        paperSize = 5;
                        break;
                    case 3:
                        paperSize = 8;
                        break;
                }
                sharedPreferences.edit().putInt("paper_size", paperSize)
                        .putInt("paper_size_index", position)
                        .apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each black mark field shows its stored float, with defaults 0, 0, 8.5 and 11 for x, y,
        // width and height. The watcher is added after setText, so filling the field on start does
        // not write anything back.
        EditText etBlackMarkPaperX = findViewById(R.id.et_black_mark_paper_x);
        etBlackMarkPaperX.setText(String.valueOf(sharedPreferences.getFloat("black_mark_paper_x_fb", 0.0f)));
        etBlackMarkPaperX.addTextChangedListener(new TypeTextWatcher("black_mark_paper_x_fb"));

        EditText etBlackMarkPaperY = findViewById(R.id.et_black_mark_paper_y);
        etBlackMarkPaperY.setText(String.valueOf(sharedPreferences.getFloat("black_mark_paper_y_fb", 0.0f)));
        etBlackMarkPaperY.addTextChangedListener(new TypeTextWatcher("black_mark_paper_y_fb"));

        EditText etBlackMarkPaperWidth = findViewById(R.id.et_black_mark_paper_width);
        etBlackMarkPaperWidth.setText(String.valueOf(sharedPreferences.getFloat("black_mark_paper_width_fb", 8.5f)));
        etBlackMarkPaperWidth.addTextChangedListener(new TypeTextWatcher("black_mark_paper_width_fb"));

        EditText etBlackMarkPaperHeight = findViewById(R.id.et_black_mark_paper_height);
        etBlackMarkPaperHeight.setText(String.valueOf(sharedPreferences.getFloat("black_mark_paper_height_fb", 11f)));
        etBlackMarkPaperHeight.addTextChangedListener(new TypeTextWatcher("black_mark_paper_height_fb"));

        SwitchMaterial useBlackMarkPaper = this.findViewById(R.id.switch_black_mark_paper);
        useBlackMarkPaper.setChecked(sharedPreferences.getBoolean("use_black_mark_paper_fb", false));
        useBlackMarkPaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("use_black_mark_paper_fb", isChecked).apply();
            }
        });

        //Simulation System:
        Spinner spinner = findViewById(R.id.simulation_type);
        // The stored index is restored here and rewritten on each selection, in the same way as
        // the other spinners.
        spinner.setSelection(sharedPreferences.getInt("simulation_type", 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt("simulation_type", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Applies a status code delivered with the launch intent. This runs last, after start,
        // stop and every id used by switchEnable have been found.
        int error = getIntent().getIntExtra("error_code", -1);
        handlerError(error);
    }

    /**
     * Compares the shown label, not the stored index, with the fifth entry of the file type array.
     * Only that entry hides the image mode spinner; every other label shows it.
     */
    private void showHideImgMode(){
        String stype = fileType.getText().toString();
        if(!arrayFileType[4].equals(stype)){
            imgPrintMode.setVisibility(View.VISIBLE);
        }else{
            imgPrintMode.setVisibility(View.GONE);
        }
    }

    /**
     * Makes onResume request storage permission only on the first resume of this instance. A
     * recreated activity starts with false and asks again.
     */
    private boolean askOnce = false;
    @Override
    protected void onResume() {
        super.onResume();
        if(!askOnce){
            askOnce = true;
            // When the second callback flag is true, Logger becomes the default uncaught exception
            // handler, unless Logger.isOpen() already reports true.
            AppPermission.storage(this, (btGranted, storageGranted) -> {
                if(storageGranted){
                    if(!Logger.isOpen()){
                        Thread.setDefaultUncaughtExceptionHandler(new Logger(getApplicationContext()));
                    }
                }
            });
        }
    }
    /**
     * Without storage permission the method requests it and calls itself again only on a grant. A
     * denial therefore ends here and no picker is shown.
     */
    public void selectFolder(View view){
        boolean hasPermission = AppPermission.checkStorage(this);
        if(!hasPermission){
            AppPermission.storage(this, (btGranted, storageGranted) -> {
                if(storageGranted){
                    selectFolder(view);
                }
            });
            return;
        }
        // The picker is sized to 95% of the display width and wraps its content in height. For
        // example, a width of 1080 pixels gives 1026.
        Display display = getWindowManager().getDefaultDisplay();
        Rect bounds = new Rect();
        display.getRectSize(bounds);
        int width = (int) (bounds.width() * 0.95);
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        // Only one directory can be chosen, starting from the external storage root.
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        properties.extensions = null;
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(R.string.select_folder);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] strings) {
                // An empty result leaves the previous folder unchanged, and only the first
                // returned path is used.
                if(strings.length > 0){
                    folderPath.setText(strings[0]);
                    sharedPreferences.edit().putString("folder_path", strings[0]).apply();
                }
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog preselects the stored index. Choosing an item first updates the label, which
     * triggers showHideImgMode through the watcher, then stores the index and closes the dialog.
     */
    public void selectFileType(View view){
        new AlertDialog.Builder(this).setTitle(R.string.select_file_type)
                .setSingleChoiceItems(R.array.file_type, sharedPreferences.getInt("file_type", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fileType.setText(arrayFileType[which]);
                        sharedPreferences.edit().putInt("file_type", which).apply();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel,null).show();
    }
    @SuppressLint("InlinedApi")
    public void selectPrinter(View view){
        // Branches on the printer type spinner. Any position other than 0, 1 or 2 does nothing.
        int selectedItemPosition = printerType.getSelectedItemPosition();
        if (selectedItemPosition == 0) {
            boolean enable = BluetoothUtils.isEnable();
            if(!enable){
                // When Bluetooth is off, the method asks to turn it on and reruns itself only if
                // the state callback reports true. The view argument is never read, so null is
                // passed.
                BluetoothUtils.openBluetooth(this, new BluetoothUtils.StateChangeListener() {
                    @Override
                    public void state(boolean b) {
                        if(b){
                            selectPrinter(null);
                        }
                    }
                });
                return;
            }
            Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
            // A null device set is reported as Bluetooth not available. An empty set still opens
            // an empty list.
            if(bondedDevices == null){
                Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            // If Bluetooth permission is missing, a request is made and the method returns. The
            // user has to tap again after granting.
            boolean hasBtPermission = AppPermission.checkBt(this);
            if(!hasBtPermission) {
                AppPermission.bt(this, null);
                return;
            }
            String[] names = new String[bondedDevices.size()];
            int index = 0;
            for (BluetoothDevice device : bondedDevices) {
                // Each entry joins name and address with a newline. The click handler splits on
                // that newline to store printer_name and printer_addr separately.
                names[index++] = device.getName() + "\n" + device.getAddress();
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            arrayAdapter.addAll(names);
            ListDialog<String> dialog = new ListDialog<>();
            dialog.setAdapter(arrayAdapter).setTitle(R.string.dialog_bt)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, Adapter adapter) {
                            Logger.i(TAG, "onClick: " + adapter.getItem(which));
                            String[] info = ((String) adapter.getItem(which)).split("\n");
                            sharedPreferences.edit().putString("printer_name", info[0])
                                    .putString("printer_addr", info[1]).apply();
                            printerName.setText(info[0]);
                            dialog.dismiss();
                        }
                    }).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");
        }else if(selectedItemPosition == 1){
            // The fields are prefilled with the last typed name and address. These may be invalid,
            // because both are saved on every OK tap.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_wifi_addr, null, false);
            EditText etAddr = dialogView.findViewById(R.id.et_wifi_addr);
            EditText etName = dialogView.findViewById(R.id.et_wifi_name);
            String name = sharedPreferences.getString("dialog_wifi_name", null);
            String addr = sharedPreferences.getString("dialog_wifi_addr", null);
            if(name != null){
                etName.setText(name);
            }
            if(addr != null){
                etAddr.setText(addr);
            }
            // Posted so that the keyboard request runs only after the field is attached to a
            // window.
            etName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(etName, 0);
                    }
                }
            });
            AlertDialog alertDialog = builder.setTitle(R.string.input_ip_addr)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // The OK listener is replaced after show(), once getButton no longer returns null. A
            // tap then runs the checks below instead of the builder's default dismissal, so the
            // dialog stays open on invalid input.
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                // Matches four dot-separated decimal octets from 0 to 255 with no leading zeros.
                // For example, 256 or 01 in any octet fails. matches() requires the whole host
                // part to fit the pattern.
                final String ipRegex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}" +
                        "(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
                @Override
                public void onClick(View v) {
                    String wname = etName.getText().toString();
                    boolean valid = true;
                    View err = null;
                    if(wname.isEmpty()){
                        etName.setError(getString(R.string.input_not_null));
                        valid = false;
                        err = etName;
                    }
                    String waddr = etAddr.getText().toString();
                    // The text before the first colon is the host. With exactly one colon the rest
                    // is the port; otherwise 8023 is used, so an input with two colons keeps only
                    // the host and the default port. Empty input splits to a single empty string,
                    // which fails the pattern.
                    String[] split = waddr.split(":");
                    if(!split[0].matches(ipRegex)){
                        etAddr.setError(getString(R.string.ip_addr_error));
                        valid = false;
                        if(err == null){
                            err = etAddr;
                        }
                    }
                    String port = split.length == 2 ? split[1] : "8023";
                    // The typed name and address are saved whether or not they are valid.
                    // printer_name and printer_addr (host:port) change only when both checks pass.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("dialog_wifi_name", wname);
                    editor.putString("dialog_wifi_addr", etAddr.getText().toString());
                    if(valid){
                        Logger.i(TAG, "onClick: "+wname+":"+split[0]+":"+port);
                        editor.putString("printer_name", wname)
                                .putString("printer_addr", split[0]+":"+port);
                        printerName.setText(wname);
                        alertDialog.dismiss();
                    }else {
                        // Focus goes to the first invalid field, the name before the address. err
                        // is never null here, because each failed check sets it before valid
                        // becomes false.
                        err.requestFocus();
                    }
                    editor.apply();
                }
            });
        }else if(selectedItemPosition == 2){
            // Each entry joins the product name and the device name with a newline. The click
            // stores them only when the split yields exactly two parts; otherwise the dialog just
            // closes.
            HashMap<String, UsbDevice> devices = UsbUtils.getDevices(this);
            String[] names = new String[devices.size()];
            int index = 0;
            for (UsbDevice value : devices.values()) {
                names[index++] = value.getProductName() + "\n" + value.getDeviceName();
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            arrayAdapter.addAll(names);
            ListDialog<String> dialog = new ListDialog<>();
            dialog.setAdapter(arrayAdapter).setTitle(R.string.dialog_usb)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, Adapter adapter) {
                            String[] info = ((String) adapter.getItem(which)).split("\n");
                            if(info.length == 2){
                                sharedPreferences.edit().putString("printer_name", info[0])
                                        .putString("printer_addr", info[1]).apply();
                                printerName.setText(info[0]);
                            }
                            dialog.dismiss();
                        }
                    }).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The checks run in a fixed order: folder, printer, all permissions, battery optimization,
     * then notification permission. Each failure shows a message or a request and returns, so the
     * user taps Start again after resolving it.
     */
    public void startService(View view){
        if(TextUtils.isEmpty(folderPath.getText())){
            Toast.makeText(this, "Folder is NULL", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(printerName.getText())){
            Toast.makeText(this, "Please select a printer first", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean hasAll = AppPermission.checkAll(this);
        if(!hasAll){
            AppPermission.all(this, null);
            return;
        }
        boolean ignore = flagBattery == 1;
        // The dialog's OK opens the battery setting and shows a toast if that fails. Cancel sets
        // flagBattery, so the next tap passes this step.
        if(!ignore && !AppPermission.checkBattery(this)){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ignore_battery_optimization_title))
                    .setMessage(getString(R.string.ignore_battery_optimization_message))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        if(!AppPermission.battery(this)){
                            Toast.makeText(this, "Failed to jump to ignore battery optimization", Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                        flagBattery = 1;
                    }).show();
            return;
        }
        // Cleared here, so a skip from a cancelled dialog covers only this start.
        flagBattery = 0;
        boolean notify = AppPermission.checkNotify(this);
        if(!notify){
            AppPermission.notify(this);
            return;
        }
        // The settings are locked before the service starts. The intent carries from_activity set
        // to true, and on API 26 and above startForegroundService is used instead of startService.
        switchEnable(true);
        Intent intent = new Intent(this, FileObserverService.class);
        intent.putExtra("from_activity", true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getApplication().startForegroundService(intent);
        }else{
            getApplication().startService(intent);
        }
    }

    public void stopService(View view){
        // The settings are unlocked first, then the service is stopped. The stop request is sent
        // whether or not the service is running.
        switchEnable(false);
        getApplication().stopService(new Intent(this, FileObserverService.class));
    }

    /**
     * true means running: every id and Start are disabled and Stop is enabled; false is the
     * reverse. start and stop must be assigned first, which onCreate does before any call.
     */
    private void switchEnable(boolean running){
        for (int id : ids) {
            findViewById(id).setEnabled(!running);
        }
        start.setEnabled(!running);
        stop.setEnabled(running);
    }

    /**
     * Saves a field's text as a float under the given preference key after each edit.
     */
    class TypeTextWatcher implements TextWatcher {
        private final String key;
        public TypeTextWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text stores nothing, so clearing a field keeps the last saved value. Text that
            // fails to parse is skipped in the same way, while "8." parses and saves 8.0.
            if(s.length() > 0){
                try {
                    sharedPreferences.edit().putFloat(key, Float.parseFloat(s.toString())).apply();
                } catch (NumberFormatException e) {
                    // partial input such as "." or "-" is not a number yet
                }
            }
        }
    }
}
