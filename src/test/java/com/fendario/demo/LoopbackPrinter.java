package com.fendario.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' Wi-Fi printer: a ServerSocket on 127.0.0.1 (port 0) that keeps every byte it receives
 * and answers each ESC/POS real-time status request (DLE EOT n) with the byte {@link #status}.
 */
final class LoopbackPrinter implements AutoCloseable {
    final ServerSocket server;
    final List<Socket> clients = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    volatile byte status = 0x12;
    /** Connections accepted and connections the app has closed. */
    volatile int accepted, closed;

    LoopbackPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "printer-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    synchronized byte[] bytes() {
        return received.toByteArray();
    }

    /** The received bytes as ISO-8859-1 text, one char per byte. */
    String text() {
        return new String(bytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    synchronized void clear() {
        received.reset();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                accepted++;
                Thread r = new Thread(() -> readLoop(s), "printer-read");
                r.setDaemon(true);
                r.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket s) {
        byte[] buf = new byte[4096];
        int prev = -1, prev2 = -1;
        try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    received.write(buf, 0, n);
                }
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xFF;
                    if (prev2 == 0x10 && prev == 0x04) {
                        out.write(status);
                        out.flush();
                    }
                    prev2 = prev;
                    prev = b;
                }
            }
        } catch (IOException ignored) {
        }
        closed++;
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) {
                s.close();
            }
        }
    }
}
