package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.WifiConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Wi-Fi printer on 127.0.0.1 for the tests: records what each accepted connection sends until
 * the client closes it, and can answer once when a connection has sent replyAfter bytes.
 */
final class LocalPrinter implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    private final List<CompletableFuture<byte[]>> ends = new ArrayList<>();

    LocalPrinter() throws IOException {
        this(0);
    }

    LocalPrinter(int replyAfter, int... reply) throws IOException {
        for (int i = 0; i < 4; i++) {
            ends.add(new CompletableFuture<>());
        }
        daemon(() -> {
            for (CompletableFuture<byte[]> end : ends) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> record(socket, end, replyAfter, reply));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void record(Socket socket, CompletableFuture<byte[]> end, int replyAfter, int[] reply) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                boolean answer = reply.length > 0 && got.size() < replyAfter && got.size() + n >= replyAfter;
                got.write(buf, 0, n);
                for (int i = 0; answer && i < reply.length; i++) {
                    s.getOutputStream().write(reply[i]);
                }
            }
        } catch (IOException ignored) {
            // the client went away: what arrived so far is the result
        }
        end.complete(got.toByteArray());
    }

    int port() {
        return server.getLocalPort();
    }

    /** A connection the way MainActivity makes one: host, port, 5 s timeout, from the cache. */
    WifiConnection connection() {
        return new WifiConnection("127.0.0.1", server.getLocalPort(), 5000, true);
    }

    /** Everything connection number index (0 = first accepted) sent, once its client closed it. */
    byte[] awaitEnd(int index) throws Exception {
        return ends.get(index).get(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /**
     * A printer that takes no socket: send number i answers plan.charAt(i), the last char for the
     * rest: 'y' sent, 'n' not sent, 'x' throws.
     */
    static IConnection flaky(String plan) {
        return new IConnection() {
            int sends;

            public boolean send(byte[] b, int off, int len) {
                char c = plan.charAt(Math.min(sends++, plan.length() - 1));
                if (c == 'x') {
                    throw new IllegalStateException("link lost");
                }
                return c == 'y';
            }

            public boolean connect() { return true; }
            public int read(byte[] b, int off, int len) { return -1; }
            public void disconnect() { }
            public boolean isConnected() { return true; }
            public Object getLock() { return this; }
        };
    }

    /** Upper case hex without separators. */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** An ARGB_8888 bitmap drawn from rows of '#' black, '+' gray 0x80 and '.' white pixels. */
    static Bitmap bitmap(String... rows) {
        Bitmap bm = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                bm.setPixel(x, y, c == '#' ? Color.BLACK : c == '+' ? Color.rgb(128, 128, 128) : Color.WHITE);
            }
        }
        return bm;
    }
}
