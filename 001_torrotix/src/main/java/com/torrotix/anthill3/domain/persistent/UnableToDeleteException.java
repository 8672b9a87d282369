package com.torrotix.anthill3.domain.persistent;

/**
 * Thrown to indicate that a delete cannot be performed.
 */
public class UnableToDeleteException extends RuntimeException {
    /**
     * Constructor.
     */
    public UnableToDeleteException() {
        // Unchecked, so delete paths can throw it without declaring it; every constructor passes
        // straight to RuntimeException.
        super();
    }

    /**
     * Constructor.
     */
    public UnableToDeleteException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     */
    public UnableToDeleteException(Throwable t) {
        super(t);
    }

    /**
     * Constructor.
     */
    public UnableToDeleteException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;
}
