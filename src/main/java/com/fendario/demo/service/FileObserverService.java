/*
 * Runs as a foreground service that watches one folder taken from shared preferences and sends
 * each finished file of the configured type to a printer over Bluetooth, Wi-Fi or USB.
 * onStartCommand refuses to run without storage and location permission, or without a saved folder
 * and printer. Otherwise it starts a one-time setup thread that builds a HandlerThread with
 * MyHandler, snapshots the settings into Properties and starts a folder watcher. The watcher's
 * listener filters paths by extension and posts IMG, PDF or TXT messages. MyHandler connects on
 * demand, prints, may delete the file and schedules a disconnect four seconds later. onDestroy
 * sets isShutDown, waits for setup and tears everything down, while results reach callers as
 * broadcasts and notifications.
 */
package com.fendario.demo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import com.fendario.demo.DSFileObserver;
import com.fendario.demo.FileObserverActivity;
import com.fendario.demo.Logger;
import com.fendario.demo.R;
import com.fendario.demo.util.Utils;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * Work is spread over several threads. Lifecycle calls and the "com.fendario.active" receiver run
 * on the main thread, and MyRunnable builds everything on its own thread. Watcher callbacks arrive
 * on the observer or monitor thread. Every connect and print call in this class runs on the
 * handler thread.
 */
public class FileObserverService extends Service {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Message codes for MyHandler: the three file kinds are non-negative, while DISCONNECT and
     * SEND_DIRECTLY are negative, so they can never match a file kind in the switch inside
     * handleMessage.
     */
    private final int IMG = 0;
    private final int PDF = 1;
    private final int TXT = 2;
    private final int DISCONNECT = -1;
    private final int SEND_DIRECTLY = -2;
    /**
     * ID keys the ongoing foreground notification and ID_ERR the status notification; every status
     * message posts under ID_ERR, so a new one replaces the previous one instead of stacking.
     */
    private int ID = 10086, ID_ERR = 10000;

    HandlerThread thread;
    Looper looper;
    Handler handler;
    /**
     * Set once per service instance by onStartCommand; being non-null stops later starts from
     * building a second handler thread and watcher, and onDestroy joins it.
     */
    private Thread setup;

    /**
     * Written by every notification() call. onDestroy removes the ID_ERR notification only when
     * the last call passed true, so "Connecting" and "Connected" vanish with the service while an
     * error such as "Connection failed" stays visible.
     */
    private boolean isClearERR = true;
    private String NAME = "File Observer";
    private String CHANNEL_ID = "com.fendario.notification.fileobserver";

    /**
     * Set on the main thread in onDestroy and read on the watcher and handler threads, hence
     * volatile: listeners drop events and the auto-reconnect loop gives up once it is true.
     */
    private volatile boolean isShutDown = false;
    private SharedPreferences sharedPreferences;
    /**
     * Settings snapshot built once by the setup thread; preference changes made while the service
     * runs take effect only after it is started again.
     */
    Properties properties;
    /**
     * Null whenever no printer link is open; checkConnect replaces it and sureDisconnect clears
     * it, both on the handler thread.
     */
    private IConnection connection;
    private BasePrintFun printFun;
    private DSFileObserver fileObserver;

    FileAlterationMonitor fileMonitor;
    /**
     * Tracks whether the last connect or print step succeeded; a false value makes handleMessage
     * reconnect before the next attempt.
     */
    boolean isConnected = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground before any check, so even a start that is refused below has called
        // startForeground, which a service started with startForegroundService must do on Android
        // 8 and later.
        setForeground();
        Logger.i("FileObserverService", "onStartCommand: " + startId);

        // Each refusal below tells the caller why. Starts carrying "from_activity" get a
        // broadcast; other starts, a sticky restart with a null intent too, get a status
        // notification. Codes are 1 for a missing permission and 2 for no folder or printer.
        // Code 3 is sent later when the printer cannot be reached.
        int result = checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid());
        // checkPermission with this process's own pid and uid reports whether the app itself holds
        // the permission.
        if(result == PackageManager.PERMISSION_DENIED) {
            if (intent != null && intent.getBooleanExtra("from_activity", false)) {
                sendBroadcast(1);
            } else {
                notification(getString(R.string.file_observer), "No Permission", 1, true, false);
            }
            // The service ends, and START_NOT_STICKY keeps the system from recreating it after a
            // refused start.
            this.stopSelf();
            return START_NOT_STICKY;
        }

        result = checkPermission("android.permission.ACCESS_COARSE_LOCATION", Process.myPid(), Process.myUid());
        if(result == PackageManager.PERMISSION_DENIED) {
            if (intent != null && intent.getBooleanExtra("from_activity", false)) {
                sendBroadcast(1);
            } else {
                notification(getString(R.string.file_observer), "No Permission", 1, true, false);
            }
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // Both the folder and the printer name must be saved; the folder is read again by the
        // setup thread, and the printer name is what checkConnect matches for USB and shows in
        // notifications.
        String path = sharedPreferences.getString("folder_path", null);
        if (path == null || sharedPreferences.getString("printer_name", null) == null) {
            if (intent != null && intent.getBooleanExtra("from_activity", false)) {
                sendBroadcast(2);
            } else {
                notification(getString(R.string.file_observer), "No folder or printer selected", 2, true, false);
            }
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // Setup runs off the main thread because HandlerThread.getLooper() blocks until the new
        // thread has prepared its looper. A start while the service already runs keeps the first
        // set-up.
        if (setup == null) {
            // Because onDestroy joins this thread, whatever it creates exists before teardown
            // releases it.
            setup = new Thread(new MyRunnable());
            setup.start();
        }

        // The base implementation returns START_STICKY for apps targeting API 5 or later, so after
        // the process is killed the system may restart the service with a null intent, which the
        // checks above handle.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set first, so that file events arriving during teardown are ignored and a connect loop
        // waiting under auto-reconnect returns.
        isShutDown = true;
        // Waits for a set-up still running, so that what it starts is released below.
        if (setup != null) {
            try {
                // join lets the setup thread finish first; otherwise it could start a watcher or
                // looper after the checks below had seen null.
                setup.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }

        // Only one of fileObserver and fileMonitor is created, chosen by API level in MyRunnable.
        if (fileMonitor != null) {
            try {
                fileMonitor.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The "listening folder" notification goes with the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            this.stopForeground(true);
        }
        if (looper != null) {
            // Quitting drops queued messages, including a pending delayed DISCONNECT, so the open
            // connection is closed directly just below.
            looper.quit();
        }

        // Pairs with the registration in onCreate.
        this.unregisterReceiver(receiver);

        if (connection != null) {
            connection.disconnect();
        }

        if (isClearERR) {
            cancelNotification(ID_ERR);
        }
        Logger.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand, so sharedPreferences is ready for the checks
        // there and for setForeground.
        sharedPreferences = getApplicationContext().getSharedPreferences("file_observer_data", Context.MODE_PRIVATE);

        // Replies to "com.fendario.active" with code 0 on "com.fendario.response", which lets a sender
        // learn the service is alive.
        IntentFilter intentFilter = new IntentFilter("com.fendario.active");
        this.registerReceiver(receiver, intentFilter);

    }

    /**
     * Codes on "com.fendario.response": 0 alive, 1 permission missing, 2 folder or printer not set,
     * 3 printer unreachable.
     */
    public void sendBroadcast(int error_code) {
        // An int argument selects this method rather than Context.sendBroadcast(Intent), which the
        // last line calls with the built intent.
        Intent intent = new Intent("com.fendario.response");
        intent.putExtra("error_code", error_code);
        this.sendBroadcast(intent);
    }

    protected void setForeground() {
        Notification.Builder builder;
        // From Android 8 a notification needs a channel; creating one that already exists is
        // allowed and does not add a second channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("File Observer Service Notification");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setSound(channel.getSound(), channel.getAudioAttributes());
                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // The path shown is read at the time of the call; "NULL" is shown when no folder is saved,
        // as on a start that is then refused.
        String path = sharedPreferences.getString("folder_path", "NULL");
        builder.setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(Utils.getBitmap(this, R.mipmap.ic_launcher_round))
                .setContentTitle(getString(R.string.listening_folder))
                .setContentText(getString(R.string.path, path))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        Intent clickIntent = new Intent(this, FileObserverActivity.class);
        // Request code 0 and the same target activity make this PendingIntent match the one built
        // in notification(), because matching ignores extras; with FLAG_UPDATE_CURRENT the most
        // recent call decides the extras both carry.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Promotes the service to the foreground under ID, the notification that onDestroy removes
        // with stopForeground.
        startForeground(ID, notification);
    }

    protected void notification(String title, String content, int error_code, boolean sound, boolean isClearERR) {
        // Recorded for onDestroy, which uses the value from the last call to decide whether this
        // notification outlives the service.
        this.isClearERR = isClearERR;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("File Observer Service Notification");
                channel.enableLights(true);
                channel.enableVibration(true);
                // On Android 8 and later a channel's sound cannot change once the channel exists,
                // so it keeps the sound it got when setForeground first created it; the flag only
                // matters on a call that creates the channel.
                if (sound) {
                    channel.setSound(channel.getSound(), channel.getAudioAttributes());
                }
                notificationManager.createNotificationChannel(channel);
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setLargeIcon(Utils.getBitmap(this, R.mipmap.ic_launcher_round))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true).setOngoing(false)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis());

            Intent clickIntent = new Intent(this, FileObserverActivity.class);
            // The activity receives the code as "error_code"; errors raised while printing pass
            // -1.
            clickIntent.putExtra("error_code", error_code);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();
            notificationManager.notify(ID_ERR, notification);
        } else {
            // Falls back to a short toast when no notification manager is available.
            Toast.makeText(getApplicationContext(), title + ":" + content, Toast.LENGTH_SHORT).show();
        }
    }

    protected void cancelNotification(int id) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Builds the worker side on the setup thread. The order matters: the looper must exist before
     * MyHandler, and properties must be set before a watcher starts, because the listener reads
     * properties and handler on every event.
     */
    private class MyRunnable implements Runnable {

        @Override
        public void run() {
            // Read again instead of taken from onStartCommand; if the folder is gone by now, setup
            // ends without a handler or watcher.
            String path = sharedPreferences.getString("folder_path", null);
            if (path == null) {
                return;
            }

            thread = new HandlerThread("FileObserverService") {
                @Override
                protected void onLooperPrepared() {
                    // this method is executed right after the thread starts to run
                    // log every time the message queue becomes idle
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            Logger.e(TAG, "IdleHandler");
                            return true;
                        }
                    });
                }
            };
            thread.start();

            looper = thread.getLooper();

            handler = new MyHandler(looper);
            properties = new Properties();

            // The first job on the queue connects to the printer, switches its mode and
            // disconnects, before any file message can arrive; if that connect fails, the service
            // reports code 3 and stops.
            handler.obtainMessage(SEND_DIRECTLY).sendToTarget();

            // API 23-25 poll the folder with commons-io, otherwise watch it with a FileObserver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                FileAlterationObserver fileAlterationObserver = new FileAlterationObserver(path);
                fileAlterationObserver.addListener(new MyFileObserverListener());
                // Polls the folder every 200 milliseconds on a thread from MyDefaultThreadFactory.
                fileMonitor = new FileAlterationMonitor(200, fileAlterationObserver);
                fileMonitor.setThreadFactory(new MyDefaultThreadFactory());
                try {
                    fileMonitor.start();
                } catch (Exception e) {
                    // A monitor that fails to start is reported in a notification and then
                    // rethrown as an unchecked exception on this setup thread.
                    notification("Error", "has a error,when start monitor,", -1, true, false);
                    throw new RuntimeException(e);
                }
            } else {
                // The mask covers writes, moves, creation and deletion, but onChange acts only on
                // MOVED_TO and CLOSE_WRITE, so a file is sent once it is fully written or moved
                // in.
                fileObserver = new DSFileObserver(path, FileObserver.MODIFY | FileObserver.CLOSE_WRITE
                        | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE
                        | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
                fileObserver.setListener(new MyFileObserverListener());
                fileObserver.startWatching();
            }
        }

    }

    /**
     * Feeds both watchers: onChange serves DSFileObserver and onFileChange serves the commons-io
     * monitor. Only onFileChange is overridden from the adaptor, so on the polling path a file is
     * forwarded when the monitor sees it change, not when it first appears.
     */
    private class MyFileObserverListener extends FileAlterationListenerAdaptor implements DSFileObserver.FileObserverListener {
        Pattern txtPattern = Pattern.compile(".*\\.((?i)TXT)$");
        Pattern pdfPattern = Pattern.compile(".*\\.((?i)PDF)$");
        /**
         * The inline (?i) inside the group applies to the rest of that group, so both alternatives
         * ignore case: "a/photo.Jpeg" matches, while "a/photo.jpg.tmp" does not, since matches()
         * needs the whole path to end in the extension.
         */
        Pattern jpgPatter = Pattern.compile(".*\\.((?i)JPG|JPEG)$");
        Pattern bmpPatter = Pattern.compile(".*\\.((?i)BMP)$");
        Pattern pngPatter = Pattern.compile(".*\\.((?i)PNG)$");

        @Override
        public void onChange(int event, String path) {
            // isShutDown makes events that arrive during teardown do nothing.
            if (isShutDown) return;
            if (event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) {
                sendEvent(path);
            }
        }

        @Override
        public void onFileChange(File file) {
            if (isShutDown) return;
            sendEvent(file.getAbsolutePath());
        }

        private void sendEvent(String path) {
            // Only the one kind chosen by properties.fileType is forwarded. With fileType 3, for
            // example, a.pdf is posted as PDF while b.txt is dropped without a log line. Paths
            // reach the handler as message objects and are handled in arrival order.
            if (path == null) return;
            // file type: 0 - JPG, 1 - PNG, 2 - BMP, 3 - PDF, 4 - TXT
            switch (properties.fileType) {
                case 0:
                    if (jpgPatter.matcher(path).matches()) {
                        Message msg = handler.obtainMessage();
                        msg.what = IMG;
                        msg.obj = path;
                        Logger.d(TAG, "JPG: " + path);
                        msg.sendToTarget();
                    }
                    break;
                case 1:
                    if (pngPatter.matcher(path).matches()) {
                        Message msg = handler.obtainMessage();
                        msg.what = IMG;
                        msg.obj = path;
                        Logger.d(TAG, "PNG: " + path);
                        msg.sendToTarget();
                    }
                    break;
                case 2:
                    if (bmpPatter.matcher(path).matches()) {
                        Message msg = handler.obtainMessage();
                        msg.what = IMG;
                        msg.obj = path;
                        Logger.d(TAG, "BMP: " + path);
                        msg.sendToTarget();
                    }
                    break;
                case 3:
                    if (pdfPattern.matcher(path).matches()) {
                        Message msg = handler.obtainMessage();
                        msg.what = PDF;
                        msg.obj = path;
                        Logger.d(TAG, "PDF: " + path + " size: " + new File(path).length());
                        msg.sendToTarget();
                    }
                    break;
                case 4:
                    if (txtPattern.matcher(path).matches()) {
                        Message msg = handler.obtainMessage();
                        msg.what = TXT;
                        msg.obj = path;
                        Logger.d(TAG, "TXT: " + path);
                        msg.sendToTarget();
                    }
                    break;
                // A fileType outside 0 to 4 forwards nothing; each event is only logged.
                default:
                    Logger.d(TAG, "OTHER:" + path);
                    break;
            }
        }
    }

    /**
     * Runs on the handler thread and handles one message at a time, so a slow print delays later
     * files rather than running beside them.
     */
    private class MyHandler extends Handler {
        /**
         * Passed to each new connection's constructor; after every file it takes the result of
         * that print, so a connection made after a failure is built with false.
         */
        private boolean isFromCache = true;
        /**
         * Time of the last disconnect, used by checkConnect to space Wi-Fi reconnects; because it
         * starts at 0, the first connect never waits.
         */
        long time = 0;

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DISCONNECT) {
                sureDisconnect();
                return;
            }

            // A file arriving within the four-second linger cancels the pending disconnect and
            // reuses the open link. Example: files at 0 s and 3 s share one connection; the
            // DISCONNECT due near 4 s is removed, and a new one is set for 3 s plus print time
            // plus 4 s.
            handler.removeMessages(DISCONNECT);

            // Repeats the whole job, including reconnecting, until it completes with the printer
            // still connected. A file that is missing or cannot be read or opened leaves the loop
            // at once.
            do {
                /*################### check connect ################*/
                //if not connected,try to connect
                if (!isConnected) {
                    // checkConnect may block for a long time: on a Wi-Fi spacing sleep, a USB
                    // permission request, or the one-second retry loop under auto-reconnect.
                    isConnected = checkConnect();
                    if (!isConnected) {
                        Logger.i(TAG, "connect failed, checkConnect() return false");
                        /* 3 means can't connect to the printer*/
                        sendBroadcast(3);
                        // A failed connect ends the whole service, not only this job, and the file
                        // that triggered it is not tried again.
                        FileObserverService.this.stopSelf();
                        return;
                    }
                }
                /*################### check connect end ################*/

                /*################### send files directly ################*/
                if (msg.what == SEND_DIRECTLY) {
                    // SEND_DIRECTLY only prepares the printer. Raw sending picks the mode from the
                    // file kind (image kinds 0 to 2, PDF 3, text 4); otherwise the emulation is
                    // chosen by simulation_type.
                    if (properties.isSendFilesDirectly) {
                        int type = properties.fileType;
                        if (type == 0 || type == 1 || type == 2) {
                            printFun.switchToIMG();
                            Logger.i(TAG, "switch to IMG");
                        } else if (type == 3) {
                            printFun.switchToPDF();
                            Logger.i(TAG, "switch to PDF");
                        } else if (type == 4) {
                            printFun.switchToESCPOS();
                            Logger.i(TAG, "switch to ESCPOS");
                        }
                    } else {
                        if (properties.simulation_type == 0) {
                            printFun.switchToESCPOS();
                            Logger.i(TAG, "simulation ESCPOS");
                        } else {
                            printFun.switchToZPL();
                            Logger.i(TAG, "simulation ZPL");
                        }
                    }
                    // Disconnects at once rather than after four seconds, and returns before the
                    // file section, since this message carries no path.
                    handler.sendEmptyMessage(DISCONNECT);
                    return;
                }
                /*################### send files directly end ################*/

                synchronized (connection.getLock()) {
                    if (!new File((String) msg.obj).exists()) {
                        // A missing file is reported and the loop is left; the four-second
                        // disconnect is still scheduled below.
                        notification("Error", msg.obj + " does not exist", -1, true, false);
                        break;
                    }

                    Logger.i(TAG, "start process:" + msg.obj);
                    /*################### send files directly ################*/
                    if (properties.isSendFilesDirectly) {
                        Logger.i(TAG, "start send directly");
                        // Sends the file as raw bytes in 4096-byte chunks; a 10000-byte file goes
                        // out as 4096, 4096 and 1808 bytes. A failed chunk stops the loop, so the
                        // outer do-while reconnects and resends the file from its first byte.
                        try (FileInputStream fileInputStream = new FileInputStream((String) msg.obj)) {
                            byte[] bytes = new byte[4096];
                            int len;
                            while ((len = fileInputStream.read(bytes)) > 0) {
                                isConnected = printFun.printData(bytes, len).ok();
                                if (!isConnected) {
                                    break;
                                }
                            }
                            fileInputStream.close();
                            if (isConnected) {
                                // Ends the raw data with CR LF, only after every chunk went
                                // through.
                                printFun.printData(new byte[]{0x0d, 0x0a}, 2);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The file could not be read: it is skipped and kept, like a missing
                            // one.
                            break;
                        }
                        Logger.i(TAG, "end send directly");
                    } else {
                        try {
                            switch (msg.what) {
                                case IMG:
                                    Logger.i(TAG, "start process IMG");
                                    Bitmap bitmap = BitmapFactory.decodeFile((String) msg.obj);
                                    // Each step returns the same wrapper, and ok() turns the final
                                    // result into the connection flag; a false value sends control
                                    // back through checkConnect by way of the do-while.
                                    isConnected = printFun.setCopies(1)
                                            .setPaperWidthInch(properties.paperWidth)
                                            .setBlackMark(properties.useBlackMarkPaper)
                                            .setGrayscale(190)
                                            .setBlackMarkPaperWidthInch(properties.blackMarkWidth)
                                            .setBlackMarkPaperHeightInch(properties.blackMarkHeight)
                                            .bitmap(bitmap)
                                            .scaleBitmap()
                                            .printBitmap(0f, 0f, properties.imgPrintMode, false)
                                            .ok();

                                    if (!isConnected) {
                                        Logger.i(TAG, "disconnected during IMG processing");
                                        break;
                                    }
                                    Logger.i(TAG, "end process IMG");
                                    break;
                                case PDF:
                                    Logger.i(TAG, "start process PDF");
                                    // printFun.pdf takes the file by path; copies, paper and
                                    // black-mark settings come from the same snapshot that images
                                    // use.
                                    isConnected = printFun.pdf((String) msg.obj)
                                            .setCopies(1)
                                            .setPaperWidthInch(properties.paperWidth)
                                            .setBlackMark(properties.useBlackMarkPaper)
                                            .setGrayscale(190)
                                            .setBlackMarkPaperWidthInch(properties.blackMarkWidth)
                                            .setBlackMarkPaperHeightInch(properties.blackMarkHeight)
                                            .printPDF(0f, 0f, properties.imgPrintMode)
                                            .ok();

                                    if (!isConnected) {
                                        Logger.i(TAG, "disconnected during PDF processing");
                                        break;
                                    }
                                    Logger.i(TAG, "end process PDF");
                                    break;
                                case TXT:
                                    Logger.i(TAG, "start process TXT");
                                    // Text files are passed by path to sendFile instead of being
                                    // read here.
                                    isConnected = printFun.setCopies(1).sendFile((String) msg.obj).ok();
                                    if (!isConnected) {
                                        Logger.i(TAG, "disconnected during TXT processing");
                                        break;
                                    }
                                    Logger.i(TAG, "end process TXT");
                                    break;
                            }
                        } catch (RuntimeException e) {
                            // A picture that cannot be decoded or a PDF that cannot be opened is
                            // skipped and kept, like a missing file.
                            e.printStackTrace();
                            break;
                        }
                    }
                    /*################### send files directly end ################*/

                    isFromCache = isConnected;
                    // Deletion happens only after a print that kept the connection, and only when
                    // the setting is on; a skipped or failed file stays in the folder. The log
                    // line shows whether delete succeeded.
                    if (isConnected && properties.isDeleteFile) {
                        Logger.i(TAG, "delete file: " + new File((String) msg.obj).delete() + " , " + msg.obj);
                    }
                }

                // if not connected,continue to reconnect
            } while (!isConnected);

            // Keeps the link open for four seconds after the last file; handleMessage removes this
            // message if another file arrives first.
            handler.sendEmptyMessageDelayed(DISCONNECT, 4000);
        }

        /**
         * Opens a fresh connection for printerType: 0 means Bluetooth, 1 Wi-Fi and anything else
         * USB. It then builds printFun for that link. Returns false when no usable connection
         * results; on success, connection, printFun and the ID_ERR notification are all updated.
         */
        boolean checkConnect() {
            // Any old link is closed first, which also records the time used by the Wi-Fi spacing
            // below.
            sureDisconnect();

            /*bluetooth connect*/
            if (properties.printerType == 0) {
                connection = new BluetoothConnection(
                        BluetoothUtils.getBluetoothDevice(properties.printerAddr),
                        isFromCache);
            } else if (properties.printerType == 1) {/*wifi connect*/
                // Keeps at least three seconds between a disconnect and the next Wi-Fi connect; a
                // disconnect 1200 ms ago means a sleep of 1800 ms. An interrupt cuts the sleep
                // short and the connect goes ahead.
                long sinceDisconnect = System.currentTimeMillis() - time;
                if (sinceDisconnect < 3000) {
                    try {
                        Thread.sleep(3000 - sinceDisconnect);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // printerAddr holds host and port joined by a colon: "host:9100" gives host "host"
                // and port 9100.
                String[] split = properties.printerAddr.split(":");
                connection = new WifiConnection(split[0], Integer.parseInt(split[1]), 5000, isFromCache);
            } else {/*usb connect*/
                // A USB printer is found by matching its device name against printerAddr and its
                // product name against printerName; the first device matching both is used.
                Map<String, UsbDevice> devices = UsbUtils.getDevices(FileObserverService.this);
                for (UsbDevice device : devices.values()) {
                    // Adding "" turns a null product name into the text "null", so such a device
                    // matches only a saved name of "null".
                    if (properties.printerAddr.equals(device.getDeviceName()) && properties.printerName.equals(device.getProductName() + "")) {
                        /* this thread must wait until usb authorization completes*/
                        if (!UsbUtils.hasPermission(FileObserverService.this, device)) {
                            // The handler thread asks for permission and then waits on its own
                            // Thread object, and the callback wakes it with notify on that same
                            // object. Permission is checked again afterwards because the wait can
                            // also end by interrupt.
                            UsbUtils.requestPermission(FileObserverService.this, device, new UsbUtils.UsbCallback() {
                                @Override
                                public void result(UsbDevice device, boolean isPermission) {
                                    if (!isPermission) {
                                        notification("ERROR", "No permissions granted", -1, true, false);
                                    }

                                    synchronized (looper.getThread()) {
                                        // wake up the waiting handler thread
                                        looper.getThread().notify();
                                    }
                                }
                            });
                            synchronized (looper.getThread()) {
                                try {
                                    // wait for the permission result
                                    looper.getThread().wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            /* check permission again*/
                            if (!UsbUtils.hasPermission(FileObserverService.this, device)) {
                                /* No Permission*/
                                return false;
                            }
                        }
                        connection = new UsbConnection(FileObserverService.this, device);
                        break;
                    }
                }

                // sureDisconnect set connection to null, so null here means no attached device
                // matched.
                if (connection == null) {
                    notification("ERROR", String.format("Cannot find device %s", properties.printerName), -1, true, false);
                    return false;
                }
            }


            Logger.i(TAG, "create connection");
            // Passing true lets this status vanish when the service stops; "Connected" or an error
            // later replaces it under the same ID.
            notification("Connecting", String.format("Connecting to %s", properties.printerName), -1, true, true);

            // Without auto-reconnect, one failed attempt ends the call; with it, attempts repeat
            // every second until one succeeds or shutdown begins.
            while (!connection.connect()) {
                if (properties.isAutoReconnect) {
                    /* stop retrying once the service is shutting down */
                    if (isShutDown) {
                        return false;
                    }
                    /*still can't connect sleep 1 sec*/
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    notification("ERROR", "Connection failed", -1, true, false);
                    return false;
                }
            }

            Logger.i(TAG, "connected");
            notification("Connected", String.format("Connected to %s", properties.printerName), -1, false, true);

            // printFun is rebuilt for every new connection, so it wraps the current link;
            // simulation_type 0 selects ESC/POS and any other value ZPL.
            if (properties.simulation_type == 0) {
                printFun = new ESCPOSPrintFun(connection);
            } else {
                printFun = new ZPLPrintFun(connection);
            }

            Logger.i(TAG, "checkConnect() return");
            return true;
        }

        /**
         * Does nothing when no link is open, so a second call is harmless. Otherwise it closes the
         * link, records the time for Wi-Fi spacing and removes the status notification, such as
         * "Connected".
         */
        private void sureDisconnect() {
            if (connection != null) {
                connection.disconnect();
                connection = null;
                isConnected = false;
                time = System.currentTimeMillis();
                cancelNotification(ID_ERR);
            }
        }

    }

    /**
     * Field initialisers read every setting from sharedPreferences at construction, so an instance
     * is a fixed snapshot; it must be built after onCreate has set sharedPreferences.
     */
    private class Properties {
        //0 - JPG，1-PNG,2-BMP,3-PDF,4-TXT,other：none
        int fileType = sharedPreferences.getInt("file_type", 0);
        /**
         * The default -1 is neither 0 nor 1, so with no saved type checkConnect takes the USB
         * branch.
         */
        int printerType = sharedPreferences.getInt("printer_type", -1);
        String printerName = sharedPreferences.getString("printer_name", null);
        String printerAddr = sharedPreferences.getString("printer_addr", null);
        boolean isAutoReconnect = sharedPreferences.getBoolean("is_auto_reconnect", false);
        boolean isDeleteFile = sharedPreferences.getBoolean("is_delete_file", false);
        int imgPrintMode = sharedPreferences.getInt("img_print_mode", 0);
        /**
         * True sends files as raw bytes; false sends images, PDFs and text through the ESC/POS or
         * ZPL wrapper with the paper settings below.
         */
        boolean isSendFilesDirectly = sharedPreferences.getBoolean("send_files_directly", false);
        boolean useBlackMarkPaper = sharedPreferences.getBoolean("use_black_mark_paper_fb", false);
        /**
         * The black-mark sizes and paperWidth go to the wrapper's inch setters; the defaults are
         * 8.5 by 11, and 4 for the paper width.
         */
        float blackMarkWidth = sharedPreferences.getFloat("black_mark_paper_width_fb", 8.5f);
        float blackMarkHeight = sharedPreferences.getFloat("black_mark_paper_height_fb", 11f);
        int paperWidth = sharedPreferences.getInt("paper_size", 4);
        int simulation_type = sharedPreferences.getInt("simulation_type", 0);

        Properties() {
            Logger.i(TAG, "black mark width:" + blackMarkWidth + " height:" + blackMarkHeight);
        }
    }

    /**
     * Supplies the commons-io monitor thread. Like the JDK default factory, it uses the security
     * manager's thread group if there is one and makes non-daemon threads at normal priority,
     * named with a pool number shared by all factories.
     */
    private static class MyDefaultThreadFactory implements ThreadFactory {

        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        MyDefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            this.group = s == null ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
            // Jdk是pool-
            // 默认的是defaultThreadFactory
            this.namePrefix = "monitor-" + POOL_NUMBER.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable r) {
            // Names count up per factory: the first factory makes monitor-1-thread-1 and
            // monitor-1-thread-2, and the next factory starts at monitor-2-thread-1. A stack size
            // of 0 leaves the size to the runtime.
            Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
            // A new thread inherits daemon status and priority from the thread creating it, so
            // both are reset here.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }

            return t;
        }
    }

    /**
     * Answers every "com.fendario.active" broadcast with code 0, whatever state the service is in,
     * so a reply only shows that a service instance exists.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent response = new Intent("com.fendario.response");
            response.putExtra("error_code", 0);
            context.sendBroadcast(response);
        }
    };
}
