package com.fendario.print.exception;

/**
 * Unchecked failure raised inside the print library.
 */
public class DsRuntimeException extends RuntimeException {
}
