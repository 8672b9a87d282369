package com.torrotix.anthill3.runtime.scripting;

/**
 * Unchecked exception thrown when a script cannot be evaluated or returns an unusable result.
 */
public class ScriptException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScriptException(Throwable cause) {
        super(cause);
    }
}
