/*
 * Lists attached USB devices filtered by vendor ID, asks the user for permission on one device,
 * and opens a connection to it. requestPermission stores the callback in a static field and
 * registers usbReceiver. When the permission broadcast arrives, the receiver reports the result,
 * unregisters itself and clears the callback. A second request made before the first reply
 * replaces the stored callback.
 */
package com.fendario.print.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class UsbUtils {
    private static UsbCallback mCallBack;

    private static UsbManager getUsbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * 获取设备列表
     */
    public static HashMap<String, UsbDevice> getDevices(Context context) {
        Context appContext = getAppContext(context);
        UsbManager usbManager = getUsbManager(appContext);
        HashMap<String, UsbDevice> usbList = usbManager.getDeviceList();
        HashMap<String, UsbDevice> filterDevices = new HashMap<>();
        for (Map.Entry<String, UsbDevice> entry : usbList.entrySet()) {
            UsbDevice device = entry.getValue();
            int deviceVID = device.getVendorId();
            if (deviceVID == 0x2867 || deviceVID == 0x08BD || deviceVID == 0x2A82) {//2867、08BD 和 2A82
                filterDevices.put(entry.getKey(), device);
            }
        }
        return filterDevices;
    }

    public static final String USB_PERMISSION = "com.fendario.usb.permission";
    /**
     * Marked volatile so that the value written in requestPermission is seen by onReceive, which
     * may run on another thread.
     */
    private static volatile UsbCallback callback = null;

    /**
     * 申请指定设备权限
     *
     * @param context 上下文
     * @param device  要进行通信的 USB 外设
     */
    public static void requestPermission(Context context, UsbDevice device, UsbCallback cb) {
        Context appContext = getAppContext(context);
        UsbManager usbManager = getUsbManager(appContext);
        Intent permissionIntent = new Intent(USB_PERMISSION);
        // The intent is limited to this app's package and carries the action the receiver filters
        // on, so the system's reply reaches usbReceiver.
        permissionIntent.setPackage(context.getPackageName());
        // 通过全局变量共享回调引用
        callback = cb;
        // FLAG_MUTABLE lets the system add the device and granted extras. FLAG_UPDATE_CURRENT
        // updates an existing pending intent with request code 0 instead of keeping its old
        // extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, permissionIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 33 a runtime receiver must declare whether it is exported; RECEIVER_EXPORTED is
        // passed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(usbReceiver, new IntentFilter(UsbUtils.USB_PERMISSION), Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(usbReceiver, new IntentFilter(UsbUtils.USB_PERMISSION));
        }
        // The receiver is registered before the request, so the reply cannot arrive while nothing
        // is listening.
        usbManager.requestPermission(device, pendingIntent);
    }

    private static BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The permission flag defaults to false when the extra is missing. The receiver
            // unregisters even when no callback is set, so each registration serves one reply.
            if (USB_PERMISSION.equals(action)) {
                if (callback != null) {
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // 通过共享引用实现回调
                    callback.result(device, permission);
                }
                getAppContext(context).unregisterReceiver(usbReceiver);
                callback = null;
            }
        }
    };

    /**
     * 查询当前应用程序是否具有指定Usb设备的权限
     */
    public static boolean hasPermission(Context context, UsbDevice device) {
        Context appContext = getAppContext(context);
        UsbManager usbManager = getUsbManager(appContext);
        return usbManager.hasPermission(device);
    }

    /**
     * 打开指定USB设备
     *
     * @return 当前已经打开的设备链接，如果为null则表示失败
     */
    public static UsbDeviceConnection openDevice(Context context, UsbDevice device) {
        Context appContext = getAppContext(context);
        UsbManager usbManager = getUsbManager(appContext);
        return usbManager.openDevice(device);
    }

    public interface UsbCallback {
        void result(UsbDevice device, boolean success);
    }
}
