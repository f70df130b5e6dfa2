package com.fendario.demo.util;

/**
 * Helpers for exceptions.
 */
public class ExceptionUtils {

    /**
     * Returns the innermost cause of an exception, or the exception itself when it has none.
     */
    public static Throwable getSuperCause(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
