package com.torrotix.vcsdriver3;

/**
 * Thrown when a change log XML document can not be read.
 */
public class XmlParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlParsingException(String message) {
        super(message);
    }

    public XmlParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlParsingException(Throwable cause) {
        super(cause);
    }
}
