package com.torrotix.scripting;

/**
 * Checked exception thrown when a script cannot be read or run.
 */
public class ScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }
}
