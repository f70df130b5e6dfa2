package com.fendario.print.exception;

/**
 * Thrown when a required argument of the print library is null.
 */
public class DsNullPointerException extends NullPointerException {

    public DsNullPointerException(String msg) {
        super(msg);
    }
}
