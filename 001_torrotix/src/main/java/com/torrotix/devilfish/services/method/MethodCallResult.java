package com.torrotix.devilfish.services.method;

import java.io.Serializable;

/**
 * What a MethodCall gave: the value the method returned or the exception it threw.
 */
public class MethodCallResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values that stand for an outcome rather than a returned object. Being enum constants, they
     * keep their identity across serialization. STREAM stands for an InputStream the method
     * returned, whose content follows the result on the connection.
     */
    public enum SingletonResult {
        CALL_IGNORED,
        STREAM
    }

    private final Object value;

    private final Throwable exception;

    public MethodCallResult(Object value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public static MethodCallResult forValue(Object value) {
        return new MethodCallResult(value, null);
    }

    public static MethodCallResult forException(Throwable exception) {
        return new MethodCallResult(null, exception);
    }

    /**
     * @return the value the method returned; null when it threw
     */
    public Object getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    /**
     * Repeats the outcome of the call here: throws what the method threw, or returns its value.
     * A failure to make the call at all is thrown as a RemoteException.
     */
    public Object replay()
    throws Throwable {
        if (exception != null) {
            throw exception;
        }
        return value;
    }
}
