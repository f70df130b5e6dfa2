/*
 * Static helpers around the default Bluetooth adapter: querying and switching its power state,
 * listing bonded devices, running device discovery with a callback, and pairing with a device by
 * address. Two receiver instances live in static fields alongside their listeners, and each keeps
 * a weak reference to the Context it was registered on so it can unregister itself when its
 * broadcasts end. Discovery flows from startDiscovery through BTBroadReceiver, which forwards
 * found devices, reports the start once and tears itself down on finish; cancelDiscoveryAndClear
 * performs that teardown early. bondDevice blocks a worker thread on the class monitor until a
 * bond broadcast arrives, then reports the final bond state.
 */
package com.fendario.print.utils;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    public static UUID uuid=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "BluetoothUtils";

    /**
     * Returns null on hardware without Bluetooth, which is why every caller of this method checks
     * it.
     */
    private static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static StateReceiver stateReceiver = new StateReceiver();
    private static StateChangeListener stateChangeListener;

    /**
     * True once onStart has been reported for the current discovery, so repeated DISCOVERY_STARTED
     * broadcasts do not call it again; it is cleared when a discovery is started and when it
     * finishes.
     */
    private static boolean isStrat = false;

    /**
     * Reports only whether an adapter exists, so a switched-off adapter still gives true; isEnable
     * also requires the adapter to be on.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;

    }


    public interface StateChangeListener {
        void state(boolean state);
    }

    /**
     * 跳转到蓝牙设置界面
     */
    public static void jumpToBluetoothSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * @return true:打开蓝牙 false:失败
     */
    public static boolean openBluetooth() {
        // Also returns false when Bluetooth is already on or no adapter exists; true means
        // enable() accepted the request, and the adapter turns on afterwards.
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            if (!adapter.isEnabled()) {
                return adapter.enable();
            }
        }
        return false;
    }

    /**
     * 打开蓝牙并监听开关状态变化
     */
    public static void openBluetooth(Context context, StateChangeListener changeListener) {
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            // The receiver and listener are set up only when enable() is actually called, so the
            // listener is never called if Bluetooth is already on. Each call replaces the static
            // listener.
            if (!adapter.isEnabled()) {
                adapter.enable();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(stateReceiver, filter);
                stateReceiver.setContext(context);
                stateChangeListener = changeListener;
            }
        }
    }

    /**
     * 取消监听
     */
    public static void cancelStateListener() {
        // Unregisters only while the weak Context is still alive, and clearing it makes a second
        // call do nothing. The static listener is left in place.
        WeakReference<Context> reference = stateReceiver.reference;
        if (null != reference) {
            Context mContext = reference.get();
            if (null != mContext) {
                mContext.unregisterReceiver(stateReceiver);
                reference.clear();
            }
        }
    }

    /**
     * @return 蓝牙状态，无蓝牙适配器时为 -1
     */
    public static int getBluetoothState() {
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            return adapter.getState();
        }
        return -1;
    }

    /**
     * 请求用户打开蓝牙
     */
    public static void openBluetooth(Activity activity, int request) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system asks the user, and the answer comes back to the caller's onActivityResult
        // with this request code.
        activity.startActivityForResult(intent, request);
    }

    /**
     * 请求用户打开蓝牙
     */
    public static void openBluetooth(Fragment fragment, int request) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        fragment.startActivityForResult(intent, request);
    }

    /**
     * @return true:蓝牙已经打开 false:未打开
     */
    public static boolean isEnable() {
        BluetoothAdapter adapter = getAdapter();
        return null != adapter && adapter.isEnabled();
    }

    /**
     * 获取已经配对的设备
     */
    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            // Returns null, not an empty set, when there is no adapter.
            return adapter.getBondedDevices();
        }
        return null;
    }

    /**
     * 关闭蓝牙
     */
    public boolean closeBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        // Returns false when there is no adapter or disable() refuses the request.
        return null != adapter && adapter.disable();
    }

    public static void startDiscovery(Context context, DiscoveryListener discoveryListener) {
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            // A discovery already running is left alone and the new listener is not stored, so the
            // first caller's listener keeps receiving events.
            if (adapter.isDiscovering()) return;
            // The listener is set before registering because every receiver branch ignores
            // broadcasts while it is null.
            listener = discoveryListener;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            receiver.setContext(context);
            // Discovery that does not start sends no finish broadcast to unregister the receiver.
            if (!adapter.startDiscovery()) {
                cancelDiscoveryAndClear();
            }
            // Reset here so the next DISCOVERY_STARTED broadcast reports onStart.
            isStrat = false;
        }
    }

    public static BluetoothDevice getBluetoothDevice(String mac) {
        BluetoothAdapter adapter = getAdapter();
        // checkBluetoothAddress accepts only uppercase hex, so aa:bb:cc:dd:ee:ff becomes
        // AA:BB:CC:DD:EE:FF first. A null mac throws NullPointerException here, and an invalid
        // address returns null.
        String s = mac.toUpperCase();
        if (null != adapter && BluetoothAdapter.checkBluetoothAddress(s)) {
            return adapter.getRemoteDevice(s);
        }
        return null;
    }

    /**
     * onDiscovery runs once per found device, onStart once per discovery, and onFinish when
     * discovery ends, after which the listener is dropped.
     */
    public interface DiscoveryListener {

        void onDiscovery(BluetoothDevice device);

        void onStart();

        void onFinish();
    }

    /**
     * Non-null while a discovery started here is running; cancelDiscoveryAndClear unregisters the
     * receiver only in that case.
     */
    private static DiscoveryListener listener;

    private static BTBroadReceiver receiver = new BTBroadReceiver();

    public static void cancelDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            // The receiver stays registered, so the DISCOVERY_FINISHED broadcast that follows
            // still calls onFinish and unregisters it.
            adapter.cancelDiscovery();
        }

    }

    public static void cancelDiscoveryAndClear() {
        BluetoothAdapter adapter = getAdapter();
        if (null != adapter) {
            adapter.cancelDiscovery();
        }
        // Unregistering and nulling the listener now means a later finish broadcast reaches
        // nobody, so onFinish is not called on this path.
        if (null != listener) {
            WeakReference<Context> reference = receiver.reference;
            if (null != reference) {
                Context context = reference.get();
                if (null != context) {
                    context.unregisterReceiver(receiver);
                    reference.clear();
                }
            }
            listener = null;
        }
    }


    public static boolean isDiscovering() {
        BluetoothAdapter adapter = getAdapter();
        return null != adapter && adapter.isDiscovering();
    }

    private static class StateReceiver extends BroadcastReceiver {
        private WeakReference<Context> reference;

        public void setContext(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == stateChangeListener) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Intermediate states such as turning on or off match neither branch. Only the final
            // ON or OFF state is reported, after which the receiver unregisters itself, so it
            // serves one change.
            if (state == BluetoothAdapter.STATE_ON) {
                stateChangeListener.state(true);
                Context mContext = reference.get();
                if (null != mContext) {
                    mContext.unregisterReceiver(this);
                    reference.clear();
                }
            } else if (state == BluetoothAdapter.STATE_OFF) {
                stateChangeListener.state(false);
                Context mContext = reference.get();
                if (null != mContext) {
                    mContext.unregisterReceiver(this);
                    reference.clear();
                }
            }
        }
    }

    private static class BTBroadReceiver extends BroadcastReceiver {
        private WeakReference<Context> reference;

        public void setContext(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch needs a listener, so broadcasts that arrive after teardown are ignored.
            if (BluetoothDevice.ACTION_FOUND.equals(action) && null != listener) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                listener.onDiscovery(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && null != listener) {
                // onFinish runs before teardown so the listener can still react; afterwards the
                // receiver is unregistered and all discovery state is reset for the next
                // startDiscovery.
                listener.onFinish();

                if (null != reference) {
                    Context context1 = reference.get();
                    if (null != context1) {
                        context1.unregisterReceiver(this);
                        reference.clear();
                    }
                }
                listener = null;
                isStrat = false;
                reference = null;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) && null != listener) {
                if (!isStrat) {
                    listener.onStart();
                }
                isStrat = true;
            }
        }
    }


    /**
     * 绑定设备，主线程调用时在新线程中执行
     */
    public static void bondDevice(final Context context, final String mac, final BondCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bda = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice throws IllegalArgumentException for an invalid address, and on
                // hardware without Bluetooth bda is null and this throws NullPointerException;
                // both fail before any callback.
                BluetoothDevice device = bda.getRemoteDevice(mac);
                // Only an unpaired device is paired. A device already bonded reports 0 at once,
                // and one still bonding is not waited for, so it reports 1 unless bonding ended in
                // the meantime.
                if (BluetoothDevice.BOND_NONE == device.getBondState()) {
                    // Set by the receiver, so a result that comes before the wait is not lost.
                    final boolean[] finished = new boolean[1];
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, final Intent intent) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device == null) {
                                return;
                            }
                            String action = intent.getAction();
                            if (action == null) {
                                return;
                            }
                            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                                Log.i(TAG, "BluetoothDevice.ACTION_PAIRING_REQUEST: " + intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0));
                            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                                // A missing extra defaults to BOND_NONE, which ends the wait the
                                // same way as a failed bond.
                                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                                String result = "";
                                switch (bondState) {
                                    case BluetoothDevice.BOND_BONDED:
                                        result = "BOND_BONDED";
                                        // 绑定结束，唤醒等待线程
                                        synchronized (BluetoothUtils.class) {
                                            finished[0] = true;
                                            BluetoothUtils.class.notifyAll();
                                        }
                                        break;
                                    case BluetoothDevice.BOND_BONDING:
                                        result = "BOND_BONDING";
                                        break;
                                    case BluetoothDevice.BOND_NONE:
                                        result = "BOND_NONE";
                                        // 绑定结束，唤醒等待线程
                                        synchronized (BluetoothUtils.class) {
                                            finished[0] = true;
                                            BluetoothUtils.class.notifyAll();
                                        }
                                        break;
                                }
                                Log.i(TAG, "onReceive ACTION_BOND_STATE_CHANGED result: " + result);
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    context.registerReceiver(receiver, filter);

                    // A bond that does not start sends no result to wait for.
                    boolean started = device.createBond();
                    // The loop rechecks the flag under the same lock the receiver uses, so neither
                    // a result that arrives before wait() nor a spurious wakeup can leave it
                    // stuck. An interrupt ends the wait early, and the method goes on to report
                    // the current state.
                    synchronized (BluetoothUtils.class) {
                        try {
                            // 等待绑定结果
                            while (started && !finished[0]) {
                                BluetoothUtils.class.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The receiver is unregistered on every path after createBond, including an
                    // interrupted wait.
                    context.unregisterReceiver(receiver);
                    Log.e(TAG, "bond finish");
                }
                if (null != callback) {
                    // The bond state is read again after the wait, giving 0 for bonded and 1
                    // otherwise; the callback runs on the worker or calling thread, not the main
                    // thread.
                    int bondState = device.getBondState();
                    if (BluetoothDevice.BOND_BONDED == bondState) {
                        callback.onResult(0);
                    } else {
                        callback.onResult(1);
                    }
                }
            }
        };
        // Broadcasts registered without a Handler are delivered on the main thread, so blocking
        // that thread would stop the result from arriving. A main-thread caller therefore gets a
        // new thread, and any other caller runs the blocking sequence itself.
        Looper mainLooper = Looper.getMainLooper();
        Thread thread = mainLooper.getThread();
        if (Thread.currentThread() == thread) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Receives 0 when the device ends up bonded and 1 in every other case.
     */
    public interface BondCallback {
        void onResult(int result);
    }
}
