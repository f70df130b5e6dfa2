/*
 * Reference-counts one shared Closeable: installing an object closes the previous one and counts
 * its installer as the only holder, further holders raise the count, and releasing down to zero
 * closes the object.
 */
package com.fendario.print.connection;

import android.bluetooth.BluetoothSocket;

import com.fendario.print.DLog;

import java.io.Closeable;
import java.io.IOException;

/**
 * 计数类
 */
class Counter<V extends Closeable> {

    /**
     * Number of current holders; minusCount never takes it below zero.
     */
    private int count = 0;

    private V object;

    public void setObject(V object) {
        if (this.object != null) {
            try {
                this.object.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.object = object;
        // The holders of a replaced object lost it, so only the installer holds the new one.
        count = 1;
    }

    public V getObject() {
        return object;
    }

    public int addCount() {
        return ++count;
    }

    /**
     * When the count reaches zero the object is closed; a BluetoothSocket is first given a
     * two-second sleep, and an interrupt only cuts the wait short, so the close still runs.
     * Returns the remaining count.
     */
    public int minusCount() {
        if (count > 0) {
            count--;
        }
        if (count == 0) {
            if (object instanceof BluetoothSocket) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    DLog.e("Counter", "", e);
                }
            }

            try {
                object.close();
                DLog.d("Counter", "close");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
