/*
 * Checked exception whose four constructors each pass their message and cause, where given,
 * straight to Exception. CodestationMavenRepositoryServer wraps unexpected failures during Maven
 * lookups in it. Persistence failures are not wrapped this way; they are rethrown as
 * IllegalStateException.
 */
package com.torrotix.codestation2.maven.repository;

public class MavenRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;
    
    
    /* (non-Javadoc)
     * @see java.lang.Exception#Exception()
     */
    public MavenRepositoryException() {
        super();
    }

    /* (non-Javadoc)
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public MavenRepositoryException(String message) {
        super(message);
    }

    /* (non-Javadoc)
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public MavenRepositoryException(Throwable cause) {
        super(cause);
    }

    /* (non-Javadoc)
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public MavenRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

}
