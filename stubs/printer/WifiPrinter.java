/*
 * Stand-in for a Wi-Fi (TCP) receipt/label printer, written for this project: a device can't be
 * had here. It accepts the app's connections on a port of this machine, appends every byte it
 * receives to a file, and answers each real-time status request (DLE EOT n) with one status byte
 * that reports a ready printer in the layout the app reads (print/status/PrinterStatus): no bit is
 * set, so no error, jam, open head or cutter state shows. It sends nothing else.
 *
 * Run: java -cp target/classes printer.WifiPrinter PORT FILE
 */
package printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiPrinter {
    /**
     * A ready printer's status byte: each set bit of PrinterStatus's three bytes reports an error
     * or a state, and a ready printer has none of them.
     */
    static final int READY = 0x00;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: WifiPrinter PORT FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String file = args[1];
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer listening on 127.0.0.1:" + server.getLocalPort() + ", writing to " + file);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, file)).start();
            }
        }
    }

    private static void serve(Socket socket, String file) {
        try (Socket s = socket;
             InputStream in = s.getInputStream();
             OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int matched = 0; // bytes of "DLE EOT" seen so far, carried across reads
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (WifiPrinter.class) {
                    try (FileOutputStream log = new FileOutputStream(file, true)) {
                        log.write(buffer, 0, n);
                    }
                }
                for (int i = 0; i < n; i++) {
                    int b = buffer[i] & 0xFF;
                    if (matched == 2) {
                        if (b >= 1 && b <= 4) {
                            out.write(READY);
                        }
                        matched = 0;
                    }
                    if (matched == 0 && b == 0x10) {
                        matched = 1;
                    } else if (matched == 1) {
                        matched = b == 0x04 ? 2 : (b == 0x10 ? 1 : 0);
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("connection closed: " + e.getMessage());
        }
    }
}
