package com.torrotix.anthill3.relay.command;

/**
 * A relay message is not of the form its protocol expects.
 */
public class InvalidMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidMessageException(String message) {
        super(message);
    }
}
