package com.torrotix.anthill3.domain.persistent;

/**
 * Checked exception thrown for persistence failures: restoring, storing, deleting or committing
 * domain objects.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Rethrows this exception unchecked, wrapped in a PersistenceRuntimeException.
     */
    public void throwRuntime() {
        throw new PersistenceRuntimeException(this);
    }
}
