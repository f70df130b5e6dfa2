package com.fendario.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.fendario.print.utils.BluetoothUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

/**
 * The printers the tests' host gives: a Wi-Fi printer on this machine's loopback, a bonded
 * Bluetooth printer and an attached USB printer (Robolectric's shadows). Each records what it
 * receives.
 */
final class TestPrinters {
    private TestPrinters() {
    }

    /** Reads a stream to its end into out, on a thread of its own. */
    static Thread drain(InputStream in, ByteArrayOutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (out) {
                        out.write(buffer, 0, n);
                    }
                }
            } catch (IOException closed) {
                // the link was closed
            }
        });
        t.start();
        return t;
    }

    /** A Wi-Fi printer on 127.0.0.1 at 8023, the port the print service uses. */
    static final class Wifi implements Closeable {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final ServerSocket server = new ServerSocket();
        private volatile Thread reader;

        Wifi() throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8023));
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        reader = drain(s.getInputStream(), received);
                    }
                } catch (IOException closed) {
                    // the server was closed
                }
            }).start();
        }

        /** What arrived since the last take, once the app closed its last connection. */
        byte[] take() throws InterruptedException {
            reader.join(10_000);
            synchronized (received) {
                byte[] bytes = received.toByteArray();
                received.reset();
                return bytes;
            }
        }

        int size() {
            synchronized (received) {
                return received.size();
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** A bonded Bluetooth printer; it answers the status request with three ready bytes. */
    static void bluetooth(String name, String mac, ByteArrayOutputStream received) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric gives every RFCOMM connection the same socket.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.uuid);
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0, 0, 0});
        drain(shadowOf(socket).getOutputStreamSink(), received);
    }

    private static final ByteArrayOutputStream usbReceived = new ByteArrayOutputStream();
    private static volatile Thread usbReader;

    /** What the USB printer received through bulk transfers, once the app released it. */
    static byte[] usbReceived() throws InterruptedException {
        usbReader.join(10_000);
        synchronized (usbReceived) {
            return usbReceived.toByteArray();
        }
    }

    /** An attached USB printer with one bulk IN and one bulk OUT endpoint, permission granted. */
    static UsbDevice usb(String deviceName) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x2867, 0x0001, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        synchronized (usbReceived) {
            usbReceived.reset();
        }
        return device;
    }

    /** The USB device side: once the app claims the interface it reads all the app sends. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            usbReader = drain(getOutgoingDataStream(), usbReceived);
            return claimed;
        }

        /** The device takes in what was sent before the app lets go of the interface. */
        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            try {
                while (getOutgoingDataStream().available() > 0) {
                    Thread.sleep(1);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.releaseInterface(intf);
        }
    }
}
