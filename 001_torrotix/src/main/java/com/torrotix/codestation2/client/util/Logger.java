/*
 * Receives the client's messages at six levels, trace, debug, info, warn, error and fatal. Each
 * level has a plain form and a form that also takes a Throwable.
 */
package com.torrotix.codestation2.client.util;

/**
 * Where the Codestation client reports what it does.
 */
public interface Logger {

    public void trace(String message);

    public void trace(String message, Throwable exception);

    public void debug(String message);

    public void debug(String message, Throwable exception);

    public void info(String message);

    public void info(String message, Throwable exception);

    public void warn(String message);

    public void warn(String message, Throwable exception);

    public void error(String message);

    public void error(String message, Throwable exception);

    public void fatal(String message);

    public void fatal(String message, Throwable exception);
}
