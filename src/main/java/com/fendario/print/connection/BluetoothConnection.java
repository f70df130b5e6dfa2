/*
 * Prints over a Bluetooth RFCOMM socket (Serial Port Profile), and lets instances share one live
 * socket per device through a static CounterManger keyed by the MAC address, the way
 * WifiConnection shares one per host and port. Every access to the manager is synchronized on
 * MANGER.
 */
package com.fendario.print.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fendario.print.DLog;
import com.fendario.print.utils.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 蓝牙连接
 */
public class BluetoothConnection implements ISocket {

    private static final String TAG = "BluetoothConnection";

    /**
     * Shared by every instance and keyed by the device's MAC address, so connections to one
     * printer can hold the same socket; it counts how many instances currently hold it.
     */
    private static final CounterManger<BluetoothSocket> MANGER = new CounterManger<>();

    /**
     * Static, so getLock returns the same object for every Bluetooth connection, and callers
     * locking on it serialize across all devices, not just one.
     */
    private static Object lock = new Object();

    private final BluetoothDevice device;
    /**
     * Connection attempts per connect call.
     */
    private int retryCount = 2;
    /**
     * When false, connect never reuses a cached socket, even a live one.
     */
    private final boolean fromCache;

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * 构造函数
     *
     * @param device    蓝牙设备
     * @param fromCache 是否使用连接池
     */
    public BluetoothConnection(BluetoothDevice device, boolean fromCache) {
        this.device = device;
        this.fromCache = fromCache;
    }

    /**
     * 连接打印机
     *
     * @return true成功，否则反之
     */
    @Override
    public boolean connect() {
        // A null device fails at once; getAddress returns null for it too.
        if (device == null) {
            return false;
        }
        // Holding the manager while checking and replacing the cached socket stops two instances
        // from both opening a socket for the same address.
        synchronized (MANGER) {
            String key = device.getAddress();
            Counter<BluetoothSocket> counter = MANGER.getAndCreate(key);
            socket = counter.getObject();
            if (socket != null) {
                // A cached socket is reused only when fromCache is true and it still reports
                // connected; add then counts this instance as one more holder.
                if (fromCache && socket.isConnected()) {
                    MANGER.add(key);
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        return true;
                    } catch (IOException e) {
                        DLog.e(TAG, "reuse failed", e);
                        // Undoes the add above, since this instance could not take the socket's
                        // streams.
                        MANGER.minus(key);
                    }
                } else {
                    // A dead cached socket, or any cached socket when fromCache is false, loses
                    // one holder before a new socket replaces it.
                    MANGER.minus(key);
                }
            }
            // Cleared first, so if every attempt fails the instance stays unconnected and send and
            // read do nothing.
            socket = null;
            // Runs retryCount times (two unless setReconnectCount changed it); zero or less makes
            // no attempt and returns false.
            for (int attempt = 0; attempt < retryCount; attempt++) {
                BluetoothSocket newSocket = null;
                try {
                    newSocket = device.createRfcommSocketToServiceRecord(BluetoothUtils.uuid);
                    newSocket.connect();
                    inputStream = newSocket.getInputStream();
                    outputStream = newSocket.getOutputStream();
                    socket = newSocket;
                    // Installs the new socket in the shared counter so later instances with
                    // fromCache can reuse it.
                    counter.setObject(newSocket);
                    return true;
                } catch (IOException | SecurityException e) {
                    DLog.e(TAG, "connect failed", e);
                    // Closes the socket of a failed attempt so it is not left open before the next
                    // try.
                    if (newSocket != null) {
                        try {
                            newSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void flush() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            synchronized (MANGER) {
                // Passing this socket releases a holder only if the counter still holds it, so a
                // socket that a later connect replaced is not released twice.
                MANGER.minus(device.getAddress(), socket);
            }
        }
        socket = null;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public Object getLock() {
        return lock;
    }

    @Override
    public void setReconnectCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public boolean send(byte[] buffer, int byteOffset, int byteCount) {
        if (socket != null) {
            try {
                outputStream.write(buffer, byteOffset, byteCount);
                // Flushed after each write; an IOException returns false instead of throwing.
                outputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        if (socket != null) {
            try {
                // Returns -1 when there is no socket or the read fails, the same value as end of
                // stream.
                return inputStream.read(buffer, byteOffset, byteCount);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns the MAC address of the device.
     */
    @Override
    public String getAddress() {
        return device == null ? null : device.getAddress();
    }
}
