package com.torrotix.anthill3.services.license.eventserver;

import java.io.IOException;

/**
 * Extends IOException so it passes through methods that declare IOException, such as postEvent.
 * DispatchThread catches it apart from other failures.
 */
public class EventMarshallingException
    extends IOException {

    /**
     * Serial version identifier required by serializable classes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construct a new <code>EventMarshallingException</code> instance with no detail.
     *
     */
    public EventMarshallingException() {
        super();
    }

    /**
     * Construct a new <code>EventMarshallingException</code> instance.
     *
     * @param message message
     * @param cause underlying cause
     */
    public EventMarshallingException(String message, Throwable cause) {
        super(message);
        // IOException(String) leaves the cause unset, so this single initCause call is allowed.
        initCause(cause);
    }

    /**
     * Construct a new <code>EventMarshallingException</code> instance.
     *
     * @param message message
     */
    public EventMarshallingException(String message) {
        super(message);
    }

    /**
     * Construct a new <code>EventMarshallingException</code> instance.
     *
     * @param cause underlying cause
     */
    public EventMarshallingException(Throwable cause) {
        // Leaves the message null, unlike a constructor that derives it from the cause.
        super();
        initCause(cause);
    }
}
