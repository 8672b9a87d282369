package com.torrotix.anthill3.domain.repository;

/**
 * Checked exception for a failure talking to or reading from a source repository.
 */
public class RepositoryException
extends Exception {

    private static final long serialVersionUID = -7125368861624450378L;

    public RepositoryException() {
        super();
    }

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Throwable cause) {
        super(cause);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
