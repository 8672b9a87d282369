/*
 * Single-method callback that passes a text message to whatever output an implementation writes
 * to.
 */
package com.torrotix.anthill3.logging;

public interface LoggerInterface {

    public abstract void logMessage(String msg);
}
