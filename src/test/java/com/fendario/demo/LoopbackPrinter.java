package com.fendario.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' Wi-Fi printer: a ServerSocket on 127.0.0.1 (port 0) that keeps every byte it receives
 * and answers each ESC/POS real-time status request (DLE EOT n) with the byte {@link #status}.
 */
final class LoopbackPrinter implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    private final List<Socket> clients = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    volatile byte status = 0x00;
    /** Connections accepted, and connections the app has closed. */
    volatile int accepted, closed;

    LoopbackPrinter() throws IOException {
        daemon(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    synchronized (clients) {
                        clients.add(client);
                    }
                    accepted++;
                    daemon(() -> read(client));
                }
            } catch (IOException closedServer) {
                // the test is over
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    synchronized byte[] bytes() {
        return received.toByteArray();
    }

    /** The received bytes as ISO-8859-1 text, one char a byte. */
    String text() {
        return new String(bytes(), StandardCharsets.ISO_8859_1);
    }

    synchronized void clear() {
        received.reset();
    }

    private void read(Socket client) {
        byte[] buf = new byte[4096];
        int before = -1, last = -1;
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (this) {
                    received.write(buf, 0, n);
                }
                for (int i = 0; i < n; i++) {
                    if (before == 0x10 && last == 0x04) {
                        out.write(status);
                    }
                    before = last;
                    last = buf[i] & 0xFF;
                }
            }
        } catch (IOException ignored) {
            // the socket was closed
        }
        closed++;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "loopback-printer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }
}
