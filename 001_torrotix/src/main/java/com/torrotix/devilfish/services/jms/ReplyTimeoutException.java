package com.torrotix.devilfish.services.jms;

import java.io.IOException;

/**
 * No reply to a JMS request came within its time.
 */
public class ReplyTimeoutException extends IOException {

    private static final long serialVersionUID = 1L;

    public ReplyTimeoutException(String message) {
        super(message);
    }
}
