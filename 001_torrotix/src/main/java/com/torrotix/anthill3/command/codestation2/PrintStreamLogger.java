/*
 * Adapts the Codestation client Logger interface to a PrintStream, filtering messages against one
 * log4j Level fixed at construction. Each method prints only when its own level is at or above the
 * configured one. For example, with WARN configured, warn, error and fatal messages print, while
 * debug, info and trace are dropped. The Throwable variants add only the exception's message after
 * ", Caused By: ", never its stack trace.
 */
package com.torrotix.anthill3.command.codestation2;

import com.torrotix.codestation2.client.util.Logger;

import java.io.PrintStream;

import org.apache.log4j.Level;

/**
 * Logs to a PrintStream.
 */
public class PrintStreamLogger implements Logger {
    private final PrintStream log;
    private final Level level;

    public PrintStreamLogger(final PrintStream log, final Level level) {
        this.log = log;
        this.level = level;
    }

    @Override
    public void debug(final String message) {
        // isGreaterOrEqual compares DEBUG with the configured level, so debug output appears only
        // when the configured level is DEBUG or lower, such as TRACE.
        if (Level.DEBUG.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    @Override
    public void debug(final String message, final Throwable exception) {
        if (Level.DEBUG.isGreaterOrEqual(this.level)) {
            // The exception must be non-null, because its getMessage result is appended to the
            // message on the same line.
            log.println(message + ", Caused By: " + exception.getMessage());
        }
    }

    @Override
    public void error(final String message) {
        if (Level.ERROR.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    @Override
    public void error(final String message, final Throwable exception) {
        if (Level.ERROR.isGreaterOrEqual(this.level)) {
                log.println(message + ", Caused By: " + exception.getMessage());
        }
    }

    @Override
    public void fatal(final String message) {
        if (Level.FATAL.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    @Override
    public void fatal(final String message, final Throwable exception) {
        if (Level.FATAL.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + exception.getMessage());
        }
    }

    @Override
    public void info(final String message) {
        if (Level.INFO.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    @Override
    public void info(final String message, final Throwable exception) {
        if (Level.INFO.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + exception.getMessage());
        }
    }

    @Override
    public void trace(final String message) {
        // TRACE is the lowest named level here, so trace messages print only when the configured
        // level is TRACE or lower.
        if (Level.TRACE.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    @Override
    public void trace(final String message, final Throwable exception) {
        if (Level.TRACE.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + exception.getMessage());
        }
    }

    @Override
    public void warn(final String message) {
        if (Level.WARN.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    @Override
    public void warn(final String message, final Throwable exception) {
        if (Level.WARN.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + exception.getMessage());
        }
    }
}
