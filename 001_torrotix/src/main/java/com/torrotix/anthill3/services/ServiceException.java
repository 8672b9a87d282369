package com.torrotix.anthill3.services;

/**
 * Unchecked exception thrown when a service is used in a state it cannot serve, such as before it
 * has been started.
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
