/*
 * Talks to a USB printer through Android's host API. connect opens the device through UsbUtils,
 * takes its first interface, picks its bulk IN and OUT endpoints and claims the interface. send,
 * read and controlTransfer then work on that open connection, and disconnect releases the
 * interface and closes it. All bulk transfers share one timeout, and the open connection doubles
 * as the lock object.
 */
package com.fendario.print.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.fendario.print.DLog;
import com.fendario.print.utils.UsbUtils;

import java.io.File;

/**
 * @description: usb连接连接
 */

public class UsbConnection implements IConnection {

    private static final String TAG = "UsbConnection";

    private Context context;
    private UsbInterface usbInterface;
    /**
     * Milliseconds allowed per bulk transfer, 5000 unless setTimeout changes it; each transfer
     * reads the value when it starts.
     */
    private int timeout = 5000;

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;

    /**
     * Set only after both endpoints are found and the interface is claimed; disconnect clears it.
     */
    private boolean isConnected = false;

    File log = new File("/storage/emulated/0/dp581.hex");

    public UsbConnection(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Writes in chunks of at most 16384 bytes and advances by what bulkTransfer reports; if each
     * transfer takes its full chunk, 40000 bytes go out as 16384, 16384 and 7232. A negative
     * result from a failed or timed-out transfer stops the loop and returns false, and so does
     * having no open connection.
     */
    @Override
    public boolean send(byte[] bytes, int byteOffset, int byteCount) {
        if (connection != null) {
            int sent;
            // 分块发送，每块最多16384字节
            for (int offset = 0; offset < byteCount; offset += sent) {
                int length = byteCount - offset;
                int chunkLength = length > 16384 ? 16384 : length;
                sent = connection.bulkTransfer(endpointOut, bytes, byteOffset + offset, chunkLength, timeout);
                if (sent < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * One bulk read from the IN endpoint of up to byteCount bytes; returns the bytes read, a
     * negative value on failure or timeout, or -1 when no connection was opened.
     */
    @Override
    public int read(byte[] bytes, int byteOffset, int byteCount) {
        if (connection != null) {
            return connection.bulkTransfer(endpointIn, bytes, byteOffset, byteCount, timeout);
        }
        return -1;
    }

    /**
     * Fails if the device cannot be opened, has no interfaces, its first interface lacks a bulk
     * IN or a bulk OUT endpoint, or the interface cannot be claimed; an opened device is then
     * closed again. Other endpoint types are ignored, and if several bulk endpoints share a
     * direction the last one wins.
     */
    @Override
    public boolean connect() {

        DLog.i(TAG, "connecting to device " + device.getDeviceName());
        connection = UsbUtils.openDevice(context, device);
        if (connection != null) {
            if (device.getInterfaceCount() > 0) {
                DLog.i(TAG, "device has " + device.getInterfaceCount() + " interfaces");
                usbInterface = device.getInterface(0);

                int endpoints = usbInterface.getEndpointCount();
                UsbEndpoint endpoint;
                for (int i = 0; i < endpoints; i++) {
                    endpoint = usbInterface.getEndpoint(i);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointIn = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointOut = endpoint;
                        }
                    }
                }
                if (endpointIn != null && endpointOut != null) {
                    // Passing true makes Android detach any kernel driver from the interface so
                    // this app can transfer on it.
                    if (connection.claimInterface(usbInterface, true)) {
                        isConnected = true;

                        DLog.i(TAG, "connection successful");

                        return true;
                    }
                } else {
                    DLog.e(TAG, "device has endpoint %s/%s",
                            endpointIn != null ? "in" : "-",
                            endpointOut != null ? "out" : "-");
                }
            } else {
                DLog.e(TAG, "device has no interface");
            }
        }
        DLog.i(TAG, "connection failed");
        if (connection != null) {
            connection.close();
            connection = null;
        }
        return false;
    }

    /**
     * Passes a control request straight through with a timeout of 0, which Android treats as
     * waiting without limit; returns the bytes transferred, a negative value on failure, or -1
     * with no connection.
     */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (connection != null) {
            return connection.controlTransfer(requestType, request, value, index, buffer, length, 0);
        } else {
            return -1;
        }
    }

    /**
     * Releases the claimed interface before closing the device handle and marks the link down; it
     * does nothing if connect never opened the device or failed.
     */
    @Override
    public void disconnect() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            isConnected = false;
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The lock is the open device connection, so it is null until a connect succeeds and callers
     * must connect before synchronizing on it.
     */
    @Override
    public Object getLock() {
        return connection;
    }
}
