package com.torrotix.anthill3.exception;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Logs exceptions in a uniform way: the message names the exception and, when it wraps others,
 * the root cause, so the log line says what went wrong without reading the stack trace.
 */
public final class ExceptionLogHelper {
    private ExceptionLogHelper() {
    }

    /**
     * Logs t at error level, with its stack trace.
     */
    public static void logError(Logger log, Throwable t) {
        log.error(describe(t), t);
    }

    private static String describe(Throwable t) {
        String result = t.toString();
        Throwable root = ExceptionUtils.getRootCause(t);
        if (root != null && root != t) {
            result += " (root cause: " + root.toString() + ")";
        }
        return result;
    }
}
