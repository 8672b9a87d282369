package com.torrotix.anthill3.services;

/**
 * Checked, so every method that declares it forces callers to handle the failure.
 */
public class ServiceLifecycleException extends Exception {
    /**
     * Fixed so that serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = 653034651806868282L;

    /**
     * Default Constructor
     */
    public ServiceLifecycleException() {
        super();
    }

    /**
     * Constructor
     * 
     * @param message the message
     */
    public ServiceLifecycleException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param cause the exception causing this exception
     */
    public ServiceLifecycleException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * 
     * @param message the message
     * @param cause the exception causing this exception
     */
    public ServiceLifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
