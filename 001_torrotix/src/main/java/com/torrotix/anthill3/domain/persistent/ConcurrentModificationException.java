package com.torrotix.anthill3.domain.persistent;

/**
 * Thrown when an optimistic-locking update finds that the stored version of an object is no longer
 * the one it was read at: another writer changed or removed it in the meantime.
 */
public class ConcurrentModificationException extends PersistenceException {
    private static final long serialVersionUID = 1L;

    public ConcurrentModificationException() {
        super("The object was modified or removed by another transaction");
    }

    public ConcurrentModificationException(String message) {
        super(message);
    }
}
