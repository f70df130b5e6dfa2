/*
 * Declares a logging contract of info, debug and error calls keyed by a tag, with extra parameters
 * or a throwable.
 */
package com.fendario.print;

public interface LoggerProxy {
    void logi(String tag, String message, final Object... params);

    void loge(final String tag, final String message, final Object... params);

    /**
     * A lone Throwable argument binds here, not to the varargs overload, because Java prefers
     * non-varargs matches.
     */
    void loge(final String tag, final String message, final Throwable t);

    void logd(final String tag, String message, final Object... params);
}
