/*
 * Keeps a list of printers saved on the device and lets the user add Bluetooth, Wi‑Fi and USB
 * printers or delete them. Records live as a string set under "printer_set" in the "printers"
 * preferences; refreshList reads that set, shows the name part of each record, and toggles between
 * the list and an empty-state text. Each add path picks or types a device, test-connects on a
 * single background thread, and on success calls addPrinter, which rewrites the stored set and
 * refreshes the list. Toasts from background work go through showToastUI so they always reach the
 * UI thread.
 */
package com.fendario.printservice.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fendario.print.DLog;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.fendario.printservice.ListDialog;
import com.fendario.printservice.R;
import com.fendario.printservice.fragment.BTListDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterActivity extends AppCompatActivity
{
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Backs the visible printer list; it holds only the name field of each stored record, in the
     * order the set's array gives them.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Last set read from preferences by refreshList; addPrinter and the delete action edit this
     * set in place and then write it back.
     */
    private Set<String> devices;

    /**
     * Assigned only inside the Runnable posted in onCreate, so code that reads it must run after
     * that post has executed.
     */
    private SharedPreferences sp;

    private ListView listView;

    /**
     * Single-thread executor, so connection tests run one at a time and never block the UI thread;
     * it is shut down in onDestroy.
     */
    private ExecutorService executorService;

    /**
     * Devices found during the current Bluetooth discovery, kept with their addresses so repeat
     * reports replace an entry instead of adding a second row.
     */
    private ArrayList<BluetoothDevice> arrayDevice;

    public PrinterActivity()
    {
        arrayDevice = new ArrayList<>(50);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        executorService = Executors.newSingleThreadExecutor();
        setContentView(R.layout.printer_activity);
        adapter = new ArrayAdapter<>(this, R.layout.printer_item);
        listView = findViewById(R.id.lv_printer);
        listView.setAdapter(adapter);
        // Preferences are loaded and the list filled in a post to the content view, which runs on
        // the UI thread after the current layout pass.
        findViewById(R.id.fl_content).post(new Runnable()
        {
            @Override
            public void run()
            {
                sp = getApplication().
                  getSharedPreferences("printers", MODE_PRIVATE);
                refreshList();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Stops any Bluetooth discovery started from the list dialog before the activity goes
        // away.
        BluetoothUtils.cancelDiscoveryAndClear();
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Rebuilds the shown names from the stored records; it runs on the UI thread, since it
     * replaces the set the delete action edits and clears the list's checked rows.
     */
    protected void refreshList()
    {
        // A missing key gives an empty set, which takes the empty branch below and shows the
        // no-printer text.
        devices = sp.getStringSet("printer_set", new HashSet<String>());
        listView.clearChoices();
        String[] allDevices = devices.toArray(new String[0]);
        final String[] printers = new String[allDevices.length];
        for (int i = 0; i < allDevices.length; i++)
        {
            printers[i] = allDevices[i].split("#")[1];
        }
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The visibility checks only swap views when the state actually changes; the
                // adapter is refilled only when there is at least one record.
                if (devices.size() > 0)
                {
                    if (listView.getVisibility() == View.GONE)
                    {
                        listView.setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_no_printer).setVisibility(View.GONE);
                    }
                    adapter.clear();
                    adapter.addAll(printers);
                    adapter.notifyDataSetChanged();
                } else
                {
                    if (listView.getVisibility() == View.VISIBLE)
                    {
                        listView.setVisibility(View.GONE);
                        findViewById(R.id.tv_no_printer).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.printer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.bluetooth)
        {
            // Each add action is posted to the list view instead of being run straight from the
            // menu callback.
            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    addBTDevice();
                }
            });
            return true;
        }

        if (id == R.id.wifi)
        {
            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    addWifiDevice();
                }
            });
            return true;
        }

        if (id == R.id.usb)
        {
            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    addUsbDevice();
                }
            });
        } else if (id == R.id.action_delete)
        {
            // Checked positions index the adapter, so each checked row maps back to the name shown
            // at that position.
            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            int len = checkedPositions.size();
            for (int i = 0; i < len; i++)
            {
                if (checkedPositions.valueAt(i))
                {
                    int key = checkedPositions.keyAt(i);
                    String name = adapter.getItem(key);
                    // Removes the first stored record whose name field is the name.
                    remove(devices, name);
                }
            }
            // The key is removed and committed before the edited set is put back, and the same
            // sequence is used in addPrinter.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("printer_set");
            editor.commit();
            editor.putStringSet("printer_set", devices);
            editor.commit();
            refreshList();
            return true;
        } else if (id == R.id.setting)
        {
            startActivity(new Intent(this, SettingActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops after the first match, so only one record is removed per checked row.
     */
    private void remove(Set<String> devices, String name)
    {
        Iterator<String> iterator = devices.iterator();
        while (iterator.hasNext())
        {
            String device = iterator.next();
            if (device.split("#")[1].equals(name))
            {
                iterator.remove();
                break;
            }
        }
    }

    // Stored record format: hash#name#address#type#FENDARIO
    protected String generateString(String name, String addr, String type)
    {
        return (name + addr).hashCode() + "#" + name + "#" + addr + "#" + type + "#" + "FENDARIO";
    }

    /**
     * Drops every stored record with key as its name or address field, adds the new record, then
     * persists and refreshes; it runs on the UI thread, posted from the executor thread or in a USB
     * permission callback, so the set and the list are only touched there.
     */
    private void addPrinter(String key, String printer)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("printer_set");
        editor.commit();
        Iterator<String> iterator = devices.iterator();
        while (iterator.hasNext())
        {
            String next = iterator.next();
            if (next.contains("#" + key + "#"))
            {
                iterator.remove();
            }
        }
        devices.add(printer);
        editor.putStringSet("printer_set", devices);
        editor.commit();
        refreshList();
    }

    private void addUsbDevice()
    {
        // The dialog lists the names of the USB devices attached at the moment the menu item was
        // chosen.
        HashMap<String, UsbDevice> usbDevices = UsbUtils.getDevices(this);
        String[] datas = new String[usbDevices.size()];
        int i = 0;
        Iterator<UsbDevice> iterator = usbDevices.values().iterator();
        while (iterator.hasNext())
        {
            UsbDevice device = iterator.next();
            datas[i++] = device.getDeviceName();
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        adapter.addAll(datas);
        final ListDialog<String> listDialog = new ListDialog<String>();
        listDialog.setAdapter(adapter).setTitle(R.string.dialog_usb_title)
                .setItemClickListener(new ListDialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int which, final Adapter adapter)
                    {
                        executorService.submit(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The adapter here is the one passed into the click callback, not
                                // the activity's printer-list adapter.
                                final String data = (String) adapter.getItem(which);
                                DLog.i(TAG, "onClick: " + data);
                                // The chosen name is looked up again in a fresh device map, so a
                                // device removed meanwhile gives null and nothing further happens.
                                final UsbDevice device = UsbUtils.getDevices(PrinterActivity.this).get(data);
                                if (device != null)
                                {
                                    // The result callback does not check the permission flag; it
                                    // always tries to connect, and for USB the stored name and
                                    // address are both the device name.
                                    UsbUtils.requestPermission(PrinterActivity.this, device, new UsbUtils.UsbCallback()
                                    {
                                        @Override
                                        public void result(UsbDevice usbDevice, boolean permission)
                                        {
                                            UsbConnection usbConnection = new UsbConnection(PrinterActivity.this, usbDevice);
                                            if (usbConnection.connect())
                                            {
                                                showToastUI(getString(R.string.connected, data));
                                                addPrinter(data, generateString(data, data, "U"));
                                                usbConnection.disconnect();
                                            } else
                                            {
                                                showToastUI(getString(R.string.connect_failed, data));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // The dialog closes right away while the lookup and connect continue on
                        // the executor.
                        dialog.dismiss();
                    }
                }).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");


    }

    private void addBTDevice()
    {
        // Both location permissions are checked before Bluetooth listing or discovery; if either
        // is missing the request is made and this call returns without listing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    10101);
            return;
        }
        // When Bluetooth is off, the listener opens the list only if the radio reports it turned
        // on.
        if (BluetoothUtils.isEnable())
        {
            listBTDevice();
        } else
        {
            BluetoothUtils.openBluetooth(this, new BluetoothUtils.StateChangeListener()
            {
                @Override
                public void state(boolean opened)
                {
                    if (opened)
                    {
                        listBTDevice();
                    }
                }
            });
        }
    }

    private void listBTDevice()
    {
        // A null set is treated as Bluetooth being unavailable; an empty set still opens the
        // dialog with no rows.
        Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
        if (bondedDevices == null)
        {
            showToastUI(getString(R.string.bt_not_available));
            return;
        }
        String[] devices = new String[bondedDevices.size()];
        int i = 0;
        for (BluetoothDevice device : bondedDevices)
        {
            // Each row is name, newline, address; the item click splits on that newline to get the
            // two parts back.
            devices[i++] = device.getName() + "\n" + device.getAddress();
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.bt_item);
        adapter.clear();
        adapter.addAll(devices);
        final BTListDialog btListDialog = new BTListDialog();
        btListDialog.setAdapter(adapter);
        // The dialog's button toggles discovery: it cancels a running scan or starts a new one.
        btListDialog.setClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                btListDialog.checkShowList();
                if (BluetoothUtils.isDiscovering())
                {
                    BluetoothUtils.cancelDiscovery();
                } else
                {
                    BluetoothUtils.startDiscovery(PrinterActivity.this, new BluetoothUtils.DiscoveryListener()
                    {
                        @Override
                        public void onStart()
                        {
                            ((Button) v).setText(R.string.stop_search);
                            // A new scan clears the shown bonded devices and the dedupe list, so
                            // only devices found by this scan are shown.
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            arrayDevice.clear();
                        }

                        @Override
                        public void onDiscovery(BluetoothDevice btDevice)
                        {
                            boolean isFind = false;
                            for (int i = 0; i < arrayDevice.size(); i++)
                            {
                                // When an address is seen again its entry is replaced and the
                                // whole row list rebuilt, e.g. a device first reported with a null
                                // name and later with "Desk" ends up as one row showing "Desk".
                                if (btDevice.getAddress().equals(arrayDevice.get(i).getAddress()))
                                {
                                    isFind = true;
                                    arrayDevice.set(i, btDevice);
                                    adapter.clear();
                                    String[] data = new String[arrayDevice.size()];
                                    for (int j = 0; j < arrayDevice.size(); j++)
                                    {
                                        BluetoothDevice device = arrayDevice.get(j);
                                        data[j] = device.getName() + "\n" + device.getAddress();
                                    }
                                    adapter.addAll(data);
                                    break;
                                }
                            }
                            if (!isFind)
                            {
                                // A new address is appended to both the dedupe list and the
                                // adapter, so their positions stay aligned.
                                arrayDevice.add(btDevice);
                                adapter.add(btDevice.getName() + "\n" + btDevice.getAddress());
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFinish()
                        {
                            ((Button) v).setText(R.string.search);
                        }
                    });
                }
            }
        });
        btListDialog.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View parentView, int position, long id)
            {
                // The row view is read as a TextView, so this depends on the item layout's root
                // being a TextView.
                final String[] datas = ((TextView) parentView).getText().toString().split("\n");
                showToastUI(getString(R.string.connecting, datas[0]));
                executorService.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The device is looked up by address alone; the record stored on success
                        // uses the address as the key passed to addPrinter.
                        BluetoothDevice device = BluetoothUtils.getBluetoothDevice(datas[1]);
                        BluetoothConnection bluetoothConnection = new BluetoothConnection(device, false);
                        if (bluetoothConnection.connect())
                        {
                            DLog.e(TAG, generateString(datas[0], datas[1], "B") + ":" + datas[1]);
                            runOnUiThread(() -> addPrinter(datas[1], generateString(datas[0], datas[1], "B")));
                            showToastUI(getString(R.string.connected, datas[0]));
                            bluetoothConnection.disconnect();
                        } else
                        {
                            showToastUI(getString(R.string.connect_failed, datas[0]));
                        }
                    }
                });
                // The dialog is dismissed right away, which also cancels any running discovery
                // through the dismiss listener below.
                btListDialog.dismiss();
            }
        });
        btListDialog.setDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (BluetoothUtils.isDiscovering())
                {
                    BluetoothUtils.cancelDiscovery();
                }
            }
        });
        btListDialog.show(getFragmentManager(), "BTListDialog");
    }

    private void addWifiDevice()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.input_wifi_addr, null, false);
        final EditText etAddr = view.findViewById(R.id.et_wifi_addr);
        final EditText etName = view.findViewById(R.id.et_wifi_name);
        etName.post(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.showSoftInput(etName, 0);
                }
            }
        });
        // The positive button gets a null listener here and a real one after show, because
        // getButton returns null before the dialog is shown and a listener set through the builder
        // would close the dialog even on invalid input.
        final AlertDialog inputDialog = builder.setTitle(R.string.input_ip_addr)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        inputDialog.setCanceledOnTouchOutside(false);
        inputDialog.show();
        Button button = inputDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener()
        {
            // IPv4 address in dotted decimal form
            String regex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";

            @Override
            public void onClick(View v)
            {
                View focusView = null;
                boolean cancel = false;
                // Both fields are checked before bailing out, so both errors can show at once
                // while focus goes to the first bad field.
                if (etName.getText().toString().length() == 0)
                {
                    etName.setError(getString(R.string.input_not_null));
                    focusView = etName;
                    cancel = true;
                }
                if (!etAddr.getText().toString().matches(regex))
                {
                    etAddr.setError(getString(R.string.ip_addr_error));
                    if (focusView == null)
                    {
                        focusView = etAddr;
                    }
                    cancel = true;
                }
                if (!cancel)
                {
                    final String ip = etAddr.getText().toString();
                    final String name = etName.getText().toString();
                    showToastUI(getString(R.string.connecting, name));
                    executorService.submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The typed address is passed to WifiConnection with port 8023 and
                            // 5000 as the third argument; the name typed by the user is the key
                            // passed to addPrinter.
                            final WifiConnection wifiConnection = new WifiConnection(ip, 8023, 5000, false);
                            if (wifiConnection.connect())
                            {
                                // The printer is saved before the connected toast is posted, and
                                // the test connection is closed afterwards.
                                runOnUiThread(() -> addPrinter(name, generateString(name, ip, "W")));
                                showToastUI(getString(R.string.connected, name));
                                wifiConnection.disconnect();
                            } else
                            {
                                showToastUI(getString(R.string.connect_failed, name));
                            }
                        }
                    });
                    inputDialog.dismiss();
                } else
                {
                    focusView.requestFocus();
                }
            }
        });
    }

    /**
     * Callable from any thread; the text is built by the caller and only the toast itself is
     * posted to the UI thread.
     */
    private void showToastUI(final String content)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(PrinterActivity.this, content, Toast.LENGTH_LONG).show();
            }
        });
    }
}
