/*
 * Prints over a TCP socket, and lets instances share one live socket per resolved host and port. A
 * static CounterManger keeps a Counter under a "host:port" key. connect either reuses the counted
 * socket, when caching is requested and that socket is still connected, or opens a new one with
 * retries and installs it in the counter, which closes the old one. disconnect and finalize hand
 * the key back to the manager through minus while the counter still holds their socket. Every
 * access to the manager is synchronized on MANGER.
 */
package com.fendario.print.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * wifi连接
 */

public class WifiConnection implements ISocket {

    private static final CounterManger<Socket> MANGER = new CounterManger<>();

    /**
     * Static, so every instance returns the same lock whatever its address, and getLock serializes
     * use across all WiFi connections.
     */
    private static Object lock = new Object();
    private String address;
    private int port;
    /**
     * Connection attempts per connect call, 2 by default; each attempt after the first builds a
     * fresh socket.
     */
    private int retryCount = 2;
    private int timeout;
    /**
     * When false, connect never reuses a cached socket, even a live one.
     */
    private boolean fromCache;

    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * 构造函数
     *
     * @param ip         host
     * @param port       port
     * @param timeout    超时时间
     * @param fromCache  是否使用连接池
     */
    public WifiConnection(String ip, int port, int timeout, boolean fromCache) {
        this.address = ip;
        this.port = port;
        this.timeout = timeout;
        this.fromCache = fromCache;
    }

    public WifiConnection(String ip, int port, int timeout) {
        this(ip, port, timeout, false);
    }

    /**
     * 连接打印机
     *
     * @return true成功，否则反之
     */
    @Override
    public boolean connect() {
        // A null address or port 0 fails at once, before any lookup or manager access.
        if (this.address == null || port == 0) {
            return false;
        }
        InetSocketAddress inetSocketAddress = new InetSocketAddress(this.address, this.port);
        // A host name that does not resolve has no address to key or connect to.
        if (inetSocketAddress.isUnresolved()) {
            return false;
        }
        synchronized (MANGER) {
            // The key uses the numeric host address from name resolution, so two names that
            // resolve to the same printer share one entry.
            String key = getKey(inetSocketAddress.getAddress().getHostAddress(), inetSocketAddress.getPort());
            Counter<Socket> counter = MANGER.getAndCreate(key);
            socket = counter.getObject();
            if (socket != null) {
                if (fromCache && socket.isConnected()) {
                    // Reuse path: add counts this instance as one more holder of the same socket.
                    MANGER.add(key);
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        MANGER.minus(key);
                    }
                } else {
                    // A cached socket that cannot be reused, because caching is off or it is no
                    // longer connected, has its key passed to minus before a new socket is opened.
                    MANGER.minus(key);
                }
            }
            socket = new Socket();
            try {
                // The timeout serves as both the connect timeout and the read timeout, so read
                // gives up with -1 once that many milliseconds pass without data.
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            int attempt = 0;
            try {
                // With retryCount 2 and both attempts timing out, connect returns false after
                // roughly twice the timeout; with retryCount 0 the loop never runs and connect
                // returns false.
                while (attempt < retryCount) {
                    try {
                        // 连接失败后原socket已关闭，重试时需新建
                        if (attempt > 0) {
                            socket = new Socket();
                            socket.setSoTimeout(timeout);
                        }
                        socket.connect(inetSocketAddress, timeout);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        // setObject closes any socket the counter still held, installs this one
                        // and counts this instance as a holder.
                        counter.setObject(socket);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    attempt++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            disconnect();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void flush() {
        if (socket != null) {
            try {
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect() {
        if (socket != null && socket.isConnected()) {
            synchronized (MANGER) {
                MANGER.minus(getKey(socket.getInetAddress().getHostAddress(), socket.getPort()), socket);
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
                return inputStream.read(buffer, byteOffset, byteCount);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private String getKey(String host, int port) {
        return host + ":" + port;
    }

    /**
     * Returns the address as given to the constructor, not the resolved one used in the key.
     */
    @Override
    public String getAddress() {
        return address;
    }
}
