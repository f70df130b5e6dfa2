/*
 * Starts FileObserverService once the device finishes booting, but only when auto start has been
 * switched on in the saved settings.
 */
package com.fendario.demo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fendario.demo.Logger;
import com.fendario.demo.fileobserver.FileObserverConstants;
import com.fendario.demo.fileobserver.FileObserverService;

/**
 * @description 开机广播接受者
 **/
public class BootBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "BootBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivered action is logged, including those ignored below.
        Logger.i(TAG, "onReceive: " + intent.getAction());
        // 接收手机启动广播
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences sp = context.getSharedPreferences(FileObserverConstants.SP_NAME, Context.MODE_PRIVATE);
            // A missing key defaults to false, so the service never starts at boot until the flag
            // has been saved as true.
            boolean isAutoTurnOn = sp.getBoolean(FileObserverConstants.IS_AUTO_START, false);
            if (isAutoTurnOn) {
                // From Android O a background start must use startForegroundService, and the
                // service must then promote itself to the foreground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, FileObserverService.class));
                } else {
                    context.startService(new Intent(context, FileObserverService.class));
                }
            }
        }
    }
}
