package com.torrotix.anthill3.domain.plugin.upgrade;

/**
 * Unchecked. Because it extends IllegalStateException, handlers for that type also catch migration
 * failures.
 */
public class PropertyMigrationException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a {@code PropertyMigrationException} with no detail message.
     */
    public PropertyMigrationException() {
        super();
    }

    /**
     * Constructs a {@code PropertyMigrationException} with the
     * specified detail message.
     *
     * @param s the String that contains a detailed message
     */
    public PropertyMigrationException(String s) {
        super(s);
    }

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).
     */
    public PropertyMigrationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message and
     * cause.
     *
     * @param  s the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).
     */
    public PropertyMigrationException(String s, Throwable cause) {
        super(s, cause);
    }
}
