/*
 * Records System.nanoTime when built and stamps each debug message with the operation name and the
 * whole milliseconds elapsed since then; the message is built only when the logger has debug
 * enabled.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Logs messages about one timed operation, each with the milliseconds since it started.
 */
public class PerfLogger {

    private final Logger logger;
    private final String name;
    private final long startNanos;

    PerfLogger(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
        this.startNanos = System.nanoTime();
    }

    public long getElapsedMillis() {
        // Integer division truncates: 1,999,999 ns elapsed gives 1 ms.
        return (System.nanoTime() - startNanos) / 1000000L;
    }

    public void debug(String message) {
        if (logger.isDebugEnabled()) {
            logger.debug(format(message));
        }
    }

    public void debug(String message, Throwable t) {
        if (logger.isDebugEnabled()) {
            logger.debug(format(message), t);
        }
    }

    private String format(String message) {
        return name + " " + message + " (" + getElapsedMillis() + " ms)";
    }
}
