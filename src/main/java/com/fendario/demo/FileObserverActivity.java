/*
 * Settings screen for a folder-watching print service. Each choice (folder, file type, printer,
 * paper size, black mark paper, switches, spinners) is loaded from the private
 * "file_observer_data" preferences and written back the moment it changes, so there is no save
 * step. Start and Stop check the folder, printer and permissions, then start or stop
 * FileObserverService, with a foreground start on Android 8.0 and later. Status arrives as an
 * integer error_code, either in a broadcast reply or in a launch intent. handlerError maps that
 * code to a toast, a permission request and the enabled state of the controls.
 */
package com.fendario.demo;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fendario.demo.service.FileObserverService;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.util.HashMap;
import java.util.Set;

public class FileObserverActivity extends AppCompatActivity {

    private static String TAG = "FileObserverActivity";
    /**
     * These are requested as one batch, but the checks before a request look only at storage write
     * and coarse location.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private SharedPreferences sharedPreferences;
    private TextView folderPath;
    private TextView fileType;
    private TextView printerName;
    private String[] arrayFileType;
    private Spinner printerType;
    /**
     * These controls are disabled by switchEnable while the service is treated as running, so
     * settings cannot change under it; a new settings control must be added here to be locked too.
     */
    private int[] ids = {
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
    };

    /**
     * Start and Stop are always set to opposite enabled states by switchEnable.
     */
    private Button start;
    private Button stop;
    private Spinner imgPrintMode;

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy. A reply without an
     * "error_code" extra yields -1, which matches no case in handlerError and changes nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlerError(intent.getIntExtra("error_code", -1));
        }
    };

    // 0: ok, 1: no permission, 2: no folder or printer selected, 3: stopped
    private void handlerError(int errorCode) {
        // Codes outside 0 to 3, including the -1 default, fall through every case, so the controls
        // keep their current state. For example, code 2 shows a toast and re-enables the settings
        // so the user can pick the missing folder or printer.
        switch (errorCode) {
            case 0:
                Logger.i(TAG, "ERR_OK");
                switchEnable(true);
                break;
            case 1:
                Logger.i(TAG, "No Permission");
                Toast.makeText(this, "NO Permission", Toast.LENGTH_LONG).show();
                switchEnable(false);
                // A permission request is made only if a check still fails, so a repeated code 1
                // does not prompt again once both permissions are granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                }
                break;
            case 2:
                Logger.i(TAG, "No folder or printer selected");
                Toast.makeText(this, "No folder or printer selected", Toast.LENGTH_LONG).show();
                switchEnable(false);
                break;
            case 3:
                Logger.i(TAG, "ERR_STOP");
                switchEnable(false);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registerReceiver call in onCreate; without it the receiver would
        // outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch intent that reaches an existing instance is handled the same way as the
        // broadcast reply.
        handlerError(intent.getIntExtra("error_code", -1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_observer);
        // The receiver is registered before "com.fendario.active" is sent, so a reply on
        // "com.fendario.response" is not missed.
        registerReceiver(receiver, new IntentFilter("com.fendario.response"));
        sendBroadcast(new Intent("com.fendario.active"));
        // The hint is built from three strings, and only the middle one carries the click span.
        // LinkMovementMethod is required for the TextView to pass taps to that span.
        TextView goToAutoStart = findViewById(R.id.tv_go_to_auto_start_setting);
        goToAutoStart.append(getString(R.string.go_to_setting_1));
        String autoStart = getString(R.string.go_to_setting_2);
        SpannableString spannableString = new SpannableString(autoStart);
        spannableString.setSpan(new MyClickableSpan(this), 0, autoStart.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        goToAutoStart.append(spannableString);
        goToAutoStart.append(getString(R.string.go_to_setting_3));
        goToAutoStart.setMovementMethod(LinkMovementMethod.getInstance());

        start = findViewById(R.id.bt_start);
        stop = findViewById(R.id.bt_stop);
        // file type
        arrayFileType = getResources().getStringArray(R.array.file_type);

        // Every setting on this screen uses this one private preferences file. The keys read below
        // are the same keys the listeners write.
        sharedPreferences = getSharedPreferences("file_observer_data", MODE_PRIVATE);
        folderPath = findViewById(R.id.tv_folder_path);
        folderPath.setText(sharedPreferences.getString("folder_path", null));
        // imgPrintMode must be assigned before fileType.setText runs further down, because that
        // text change calls showHideImgMode, which uses it.
        imgPrintMode = findViewById(R.id.img_print_mode);
        // The saved position is restored before the listener is attached. Later selections
        // overwrite "img_print_mode" with the new position.
        imgPrintMode.setSelection(sharedPreferences.getInt("img_print_mode", 0));
        imgPrintMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt("img_print_mode", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        fileType = findViewById(R.id.tv_file_type);
        // The watcher keeps the image print mode spinner's visibility tied to the displayed file
        // type. That covers both the initial setText below and later picks in selectFileType.
        fileType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                showHideImgMode();
            }
        });
        // "file_type" stores an index into the file_type array, not the text. With nothing saved,
        // index 0 is shown.
        fileType.setText(arrayFileType[sharedPreferences.getInt("file_type", 0)]);
        printerName = findViewById(R.id.tv_printer);
        printerName.setText(sharedPreferences.getString("printer_name", null));

        printerType = findViewById(R.id.printer_type);
        printerType.setSelection(sharedPreferences.getInt("printer_type", 0));
        printerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt("printer_type", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Each switch here follows the same pattern: restore the saved boolean, default false,
        // then store every toggle at once.
        Switch autoStartService = findViewById(R.id.auto_start);
        autoStartService.setChecked(sharedPreferences.getBoolean("is_auto_start", false));
        autoStartService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("is_auto_start", isChecked).apply();
            }
        });
        Switch reconnect = findViewById(R.id.auto_reconnect);
        reconnect.setChecked(sharedPreferences.getBoolean("is_auto_reconnect", false));
        reconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("is_auto_reconnect", isChecked).apply();
            }
        });
        Switch deleteEnable = findViewById(R.id.delete_file);
        deleteEnable.setChecked(sharedPreferences.getBoolean("is_delete_file", false));
        deleteEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("is_delete_file", isChecked).apply();
            }
        });
        // 直接发送打印文件
        Switch sendFileDirectly = findViewById(R.id.send_files_directly);
        sendFileDirectly.setChecked(sharedPreferences.getBoolean("send_files_directly", false));
        sendFileDirectly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("send_files_directly", isChecked).apply();
            }
        });
        // 纸张大小
        Spinner paperSize = findViewById(R.id.spinner_paper_size);
        // The default index 1 falls to the default branch below and maps to INCH_4.
        paperSize.setSelection(sharedPreferences.getInt("paper_size_index", 1));
        paperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Two keys are saved: the Constant size used by the rest of the program and the
                // spinner index used to restore the selection. For example, position 3 stores
                // INCH_8 with index 3, and any position other than 0, 2 or 3 stores INCH_4.
                int size;
                switch (position) {
                    case 0:
                        size = Constant.INCH_3;
                        break;
                    case 2:
                        size = Constant.INCH_5;
                        break;
                    case 3:
                        size = Constant.INCH_8;
                        break;
                    default:
                        size = Constant.INCH_4;
                        break;
                }
                sharedPreferences.edit().putInt("paper_size", size).putInt("paper_size_index", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // 黑标纸-宽
        EditText etBmpWidth = findViewById(R.id.et_black_mark_paper_width);
        // With nothing stored, 8.5 and 11.0 are shown. The stored float only changes when
        // TypeTextWatcher can parse the edited text.
        etBmpWidth.setText(String.valueOf(sharedPreferences.getFloat("black_mark_paper_width_fb", 8.5F)));
        etBmpWidth.addTextChangedListener(new TypeTextWatcher("black_mark_paper_width_fb"));
        // 黑标纸-高
        EditText etBmpHeight = findViewById(R.id.et_black_mark_paper_height);
        etBmpHeight.setText(String.valueOf(sharedPreferences.getFloat("black_mark_paper_height_fb", 11.0F)));
        etBmpHeight.addTextChangedListener(new TypeTextWatcher("black_mark_paper_height_fb"));
        // 黑标纸-开关
        Switch useBmp = findViewById(R.id.switch_black_mark_paper);
        useBmp.setChecked(sharedPreferences.getBoolean("use_black_mark_paper_fb", false));
        useBmp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("use_black_mark_paper_fb", isChecked).apply();
            }
        });
        // 模拟类型
        Spinner simulationType = findViewById(R.id.simulation_type);
        // Only the position is stored; what each simulation type means is decided by whatever
        // reads "simulation_type".
        simulationType.setSelection(sharedPreferences.getInt("simulation_type", 0));
        simulationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt("simulation_type", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A launch with no "error_code" gives -1, which leaves the controls in their XML state.
        Intent intent = getIntent();
        int errorCode = intent.getIntExtra("error_code", -1);
        handlerError(errorCode);
    }

    /**
     * Each instance writes the parsed float under the preference key it was built with, so one
     * class serves both black mark paper fields.
     */
    class TypeTextWatcher implements TextWatcher {
        private String key;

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
            // Clearing the field stores nothing, so the last valid value stays saved. Text such as
            // "8." parses as 8.0 and is saved.
            if (s.length() > 0) {
                float value;
                try {
                    value = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    // incomplete input such as "." is not saved
                    return;
                }
                sharedPreferences.edit().putFloat(key, value).apply();
            }
        }
    }

    /**
     * The spinner is hidden only when the shown type equals the fifth entry of the file_type
     * array, so that array must have at least five entries.
     */
    private void showHideImgMode() {
        String type = fileType.getText().toString();
        if (!arrayFileType[4].equals(type)) {
            imgPrintMode.setVisibility(View.VISIBLE);
        } else {
            imgPrintMode.setVisibility(View.GONE);
        }
    }

    /**
     * The picker allows one directory under external storage. The chosen path is shown and saved;
     * startService checks the shown text, not the preference.
     */
    public void selectFolder(View v) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        properties.extensions = null;
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(R.string.select_folder);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(final String[] files) {
                // An empty selection leaves the previous folder shown and saved.
                if (files.length > 0) {
                    folderPath.setText(files[0]);
                    sharedPreferences.edit().putString("folder_path", files[0]).apply();
                }
            }
        });
        dialog.show();
    }

    /**
     * The saved index is preselected. A tap saves and closes at once; Cancel leaves the type
     * unchanged.
     */
    public void selectFileType(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_file_type)
                .setSingleChoiceItems(R.array.file_type, sharedPreferences.getInt("file_type", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fileType.setText(arrayFileType[which]);
                        sharedPreferences.edit().putInt("file_type", which).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // 选择打印机
    public void selectPrinter(View v) {
        // The spinner position is compared directly with the Constant printer type values, so the
        // spinner entries must follow the same order.
        int type = printerType.getSelectedItemPosition();
        if (type == Constant.BLUETOOTH) {
            if (!BluetoothUtils.isEnable()) {
                // If Bluetooth is off, the method returns after asking to enable it. The callback
                // re-enters selectPrinter once Bluetooth is on, so the bonded list opens without a
                // second tap.
                BluetoothUtils.openBluetooth(this, new BluetoothUtils.StateChangeListener() {
                    @Override
                    public void state(boolean enable) {
                        if (enable) {
                            selectPrinter(null);
                        }
                    }
                });
                return;
            }
            Set<BluetoothDevice> devices = BluetoothUtils.getBondedDevices();
            // A null set is reported as Bluetooth not available. An empty set still opens an empty
            // list.
            if (devices == null) {
                Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            // Each item is the name and address joined by a newline. The click handler splits on
            // that newline to get both back.
            String[] item = new String[devices.size()];
            int i = 0;
            for (BluetoothDevice device : devices) {
                item[i] = device.getName() + "\n" + device.getAddress();
                i++;
            }

            ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1);
            listAdapter.addAll(item);

            new ListDialog<String>()
                    .setAdapter(listAdapter)
                    .setTitle(R.string.dialog_bt)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, Adapter adapter) {
                            Logger.i(TAG, "onClick: " + adapter.getItem(which));
                            // parts[0] becomes the shown printer name, and parts[1] becomes
                            // "printer_addr".
                            String[] parts = ((String) adapter.getItem(which)).split("\n");
                            sharedPreferences.edit()
                                    .putString("printer_name", parts[0])
                                    .putString("printer_addr", parts[1])
                                    .apply();
                            printerName.setText(parts[0]);
                            dialog.dismiss();
                        }
                    })
                    .setAdjust(true)
                    .setNegativeButtonText(R.string.cancel)
                    .show(getSupportFragmentManager(), "dialog");

        } else if (type == Constant.WIFI) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.layout_wifi_addr, null, false);
            EditText etAddr = dialogView.findViewById(R.id.et_wifi_addr);
            EditText etName = dialogView.findViewById(R.id.et_wifi_name);
            // The last name and address typed are saved on every OK press, even a failed one, so
            // the dialog reopens with them.
            String dName = sharedPreferences.getString("dialog_wifi_name", null);
            String dAddr = sharedPreferences.getString("dialog_wifi_addr", null);
            if (dName != null) {
                etName.setText(dName);
            }
            if (dAddr != null) {
                etAddr.setText(dAddr);
            }
            // The keyboard request is posted so it runs after the view is attached; asking for it
            // earlier may show nothing.
            etName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (manager != null) {
                        manager.showSoftInput(etName, 0);
                    }
                }
            });
            final AlertDialog alertDialog = builder.setTitle(R.string.input_ip_addr)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // Blocking dismissal by an outside tap means the dialog closes only through OK on
            // valid input or through Cancel.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // The OK listener is replaced after show(), because getButton returns the button only
            // once the dialog is shown. Replacing it also stops the default auto-dismiss, so
            // invalid input keeps the dialog open.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                // This matches a dotted IPv4 address of four parts, each 0 to 255, with no leading
                // zeros. matches() requires the whole string to fit.
                String ipRegex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";

                @Override
                public void onClick(View v) {
                    boolean result = true;
                    EditText focusEt = null;
                    String name = etName.getText().toString();
                    if (name.length() == 0) {
                        result = false;
                        focusEt = etName;
                        etName.setError(getString(R.string.input_not_null));
                    }
                    String addrPort = etAddr.getText().toString();
                    String[] ipPort = addrPort.split(":");
                    if (!ipPort[0].matches(ipRegex)) {
                        result = false;
                        if (focusEt == null) {
                            focusEt = etAddr;
                        }
                        etAddr.setError(getString(R.string.ip_addr_error));
                    }
                    String port;
                    // Only an exact "address:port" pair keeps the typed port. Any other split,
                    // such as a single part or three parts, uses 8023.
                    if (ipPort.length == 2) {
                        port = ipPort[1];
                    } else {
                        port = "8023";
                    }
                    // The raw field text is stored before the validity check, so bad input is also
                    // kept for the next time the dialog opens.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("dialog_wifi_name", name);
                    editor.putString("dialog_wifi_addr", etAddr.getText().toString());
                    // The first invalid field, name before address, gets focus. Both fields can
                    // show errors at once.
                    if (result) {
                        Logger.i(TAG, "onClick: " + name + ":" + ipPort[0] + ":" + port);
                        editor.putString("printer_name", name)
                                .putString("printer_addr", ipPort[0] + ":" + port);
                        printerName.setText(name);
                        alertDialog.dismiss();
                    } else {
                        focusEt.requestFocus();
                    }
                    // One apply writes the dialog fields and, when valid, the printer name and
                    // address together.
                    editor.apply();
                }
            });

        } else if (type == Constant.USB) {
            // Each item is the product name and device name joined by a newline, split back apart
            // on click.
            HashMap<String, UsbDevice> usbDevices = UsbUtils.getDevices(this);
            String[] item = new String[usbDevices.size()];
            int i = 0;
            for (UsbDevice device : usbDevices.values()) {
                item[i] = device.getProductName() + "\n" + device.getDeviceName();
                i++;
            }

            ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1);
            listAdapter.addAll(item);

            new ListDialog<String>()
                    .setAdapter(listAdapter)
                    .setTitle(R.string.dialog_usb)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, Adapter adapter) {
                            String[] parts = ((String) adapter.getItem(which)).split("\n");
                            // The selection is saved only when the text splits into exactly two
                            // parts; otherwise the dialog just closes and the old printer stays.
                            if (parts.length == 2) {
                                sharedPreferences.edit()
                                        .putString("printer_name", parts[0])
                                        .putString("printer_addr", parts[1])
                                        .apply();
                                printerName.setText(parts[0]);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setAdjust(true)
                    .setNegativeButtonText(R.string.cancel)
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The checks run in this order, and any failure returns before the service starts.
     */
    public void startService(View v) {
        if (TextUtils.isEmpty(folderPath.getText())) {
            Toast.makeText(this, "Folder is NULL", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(printerName.getText())) {
            Toast.makeText(this, "Please select a printer first", Toast.LENGTH_SHORT).show();
            return;
        }

        // When a permission is missing, the request is made and the method returns. The user has
        // to press Start again after granting it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            return;
        }
        // The controls lock before the service starts. A later code 1, 2 or 3 from the service
        // unlocks them again.
        switchEnable(true);
        Intent intent = new Intent(this, FileObserverService.class);
        intent.putExtra("from_activity", true);
        // Android 8.0 and later need startForegroundService for a service started in the
        // background. "from_activity" marks the start as coming from this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplication().startForegroundService(intent);
        } else {
            getApplication().startService(intent);
        }
    }

    /**
     * The controls unlock at once, without waiting for a code 3 reply.
     */
    public void stopService(View v) {
        switchEnable(false);
        getApplication().stopService(new Intent(this, FileObserverService.class));
    }

    /**
     * enable=true means the service is treated as running: every listed setting and Start are
     * disabled, and Stop is enabled. false reverses all of them.
     */
    private void switchEnable(boolean enable) {
        for (int id : ids) {
            findViewById(id).setEnabled(!enable);
        }
        start.setEnabled(!enable);
        stop.setEnabled(enable);
    }
}
