/*
 * Keeps one connection per printer address and runs its print jobs one at a time on a single
 * worker thread. addTask() queues a connect job first when no connect is under way and there is no
 * live connection. That connect job then runs before the print job on the same worker. The first
 * letter of addr picks USB, Wi-Fi or Bluetooth. If connecting fails, allFail() fails every pending
 * job. The connection is closed whenever taskMap becomes empty, and disconnect() waits until the
 * isConnecting flag is cleared.
 */
package com.fendario.printservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.fendario.print.DLog;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.ISocket;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A printer class, manage print task with ThreadPoolExecutor. To control the
 * life cycle of the IConnection object.
 */
class Printer {
    private static final String TAG = "Printer";
    /**
     * One worker thread with an unbounded queue runs connect jobs and print jobs in the order they
     * were submitted, so two jobs never print at once.
     */
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Holds jobs by task id while they are queued or running. It is also the lock for connect and
     * disconnect decisions.
     */
    private final HashMap<String, PrintTaskRunnable> taskMap = new HashMap<>();
    private IConnection connection;
    private String addr;
    private Context context;
    /**
     * cache The isConnecting, used to block when Connect.
     */
    private AtomicBoolean isConnecting = new AtomicBoolean(false);

    /**
     * A new latch is made by each connect run on the worker thread. stateListener counts it down
     * to end the wait for Bluetooth early.
     */
    private CountDownLatch latch;
    /**
     * Bluetooth switch status listener.
     */
    private BluetoothUtils.StateChangeListener stateListener =
            new BluetoothUtils.StateChangeListener() {
        @Override
        public void state(boolean opened) {
            if (opened && latch != null) {
                latch.countDown();
            }
        }
    };

    Printer(Context context, String addr) {
        this.addr = addr;
        this.context = context;
    }

    void destroy() {
        executor.shutdown();
        disconnect();
    }

    private void init() {
        DLog.i(TAG, "init()");
        // This is set before the connect job is queued. A second addTask() in the meantime then
        // starts no duplicate connect, and disconnect() waits instead of closing mid-setup.
        isConnecting.set(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                latch = new CountDownLatch(1);
                try {
                    IConnection connection;
                    if (addr.startsWith("U")) {
                        UsbDevice usbDevice = UsbUtils.getDevices(context)
                                .get(addr.substring(1));
                        if (usbDevice == null) {
                            allFail(R.string.failed_to_get_usb_device);
                            return;
                        }
                        connection = new UsbConnection(context, usbDevice);
                    } else if (addr.startsWith("W")) {
                        String ip = addr.substring(1);
                        connection = new WifiConnection(ip, 8023,
                                5000, true);
                        ((ISocket) connection).setReconnectCount(5);
                    } else if (addr.startsWith("B")) {
                        // If the adapter is off, the worker asks to turn it on and blocks for up
                        // to 13 seconds, or until stateListener reports that it is on.
                        if (!BluetoothUtils.isEnable()) {
                            BluetoothUtils.openBluetooth(context,
                                    stateListener);
                            try {
                                latch.await(13L, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                allFail(e.getLocalizedMessage());
                                e.printStackTrace();
                                return;
                            }
                        }
                        // This is checked again because the wait may have ended by timeout. If
                        // Bluetooth is still off, the listener is dropped and all jobs fail.
                        if (!BluetoothUtils.isEnable()) {
                            BluetoothUtils.cancelStateListener();
                            allFail(R.string.not_turn_on_bluetooth);
                            return;
                        }
                        BluetoothDevice device = BluetoothUtils
                                .getBluetoothDevice(addr.substring(1));
                        connection = new BluetoothConnection(device,true);
                        ((ISocket) connection).setReconnectCount(5);
                    } else {
                        allFail(R.string.error_unsupported_connection_type);
                        return;
                    }
                    Printer.this.connection = connection;
                } finally {
                    // This runs on every exit, including the failure returns, so disconnect()
                    // callers polling the flag are released.
                    Printer.this.isConnecting.set(false);
                }
            }
        });
    }

    private void allFail(int id) {
        allFail(context.getString(id));
    }

    /**
     * @param reason reason of fail for all PrintTask
     */
    private void allFail(String reason) {
        // The connect attempt has ended, so the flag is cleared before the lock is taken: a
        // disconnect() below, or one in cancelTask() holding the lock, would otherwise wait on it
        // forever.
        isConnecting.set(false);
        synchronized (taskMap) {
            for (Iterator<PrintTaskRunnable> it = taskMap.values().iterator(); it.hasNext(); ) {
                PrintTaskRunnable runnable = it.next();
                // remove() succeeds only for jobs still waiting in the queue, and those leave the
                // map here. A job that is already running is removed by its own run(). Every job
                // is told to fail.
                if (executor.remove(runnable)) {
                    it.remove();
                }
                runnable.printTask.fail(reason);
            }
            shouldDisconnect();
        }
        DLog.i(TAG, "allFail() call");
    }

    void addTask(PrintTask printTask) {
        synchronized (taskMap) {
            // The check and the queueing both happen under the map lock, so two concurrent adds
            // cannot both start init().
            if (!isConnecting.get() && (connection == null || !connection.isConnected())) {
                init();
            }
            PrintTaskRunnable task = new PrintTaskRunnable(printTask);
            taskMap.put(printTask.getId(), task);

            executor.execute(task);
        }
    }

    void cancelTask(String jobId) {
        synchronized (taskMap) {
            PrintTaskRunnable runnable = taskMap.get(jobId);
            if (runnable != null) {
                if (executor.remove(runnable)) {
                    taskMap.remove(jobId);
                }
                runnable.printTask.cancel();
            }
            shouldDisconnect();
        }
    }

    private void removeTask(String id) {
        synchronized (taskMap) {
            taskMap.remove(id);
            shouldDisconnect();
        }
    }

    /**
     * This is synchronized on the Printer and polls every 50 ms while a connect is under way.
     * Callers may be holding the taskMap lock.
     */
    private synchronized void disconnect() {
        while (isConnecting.get()) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only a connected connection is closed and cleared. A dead one stays referenced until the
        // next init() replaces it.
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
            connection = null;
        }
    }

    private void shouldDisconnect() {
        if (taskMap.size() == 0) {
            disconnect();
        }
    }

    private class PrintTaskRunnable implements Runnable {
        PrintTask printTask;

        PrintTaskRunnable(PrintTask printTask) {
            this.printTask = printTask;
        }

        @Override
        public void run() {
            // This uses whatever connection is current when the job runs. It then unregisters
            // itself, which closes the connection if it was the last job.
            printTask.run(connection);
            removeTask(printTask.getId());
        }
    }
}
