/*
 * Transport contract for printers: connect, send, read, disconnect, report state, and expose an
 * object to lock on.
 */
package com.fendario.print.connection;

public interface IConnection {

    boolean connect();

    boolean send(byte[] buffer, int byteOffset, int byteCount);

    int read(byte[] buffer, int byteOffset, int byteCount);

    void disconnect();

    boolean isConnected();

    Object getLock();

}
