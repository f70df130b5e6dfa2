package com.fendario.print.connection;

/**
 * A connection over a socket that can be shared, flushed and retried.
 */
public interface ISocket extends IConnection {

    void flush();

    void setReconnectCount(int count);

    String getAddress();
}
