/*
 * Checked exception a PickleUpdater raises when it cannot compute a new value; each constructor
 * only passes message and cause on to Exception.
 */
package com.torrotix.anthill3.domain.pickle;

public class PickleUpdateException
        extends Exception {
	private static final long serialVersionUID = 653034651806868282L;

	public PickleUpdateException() {
        super();
    }
    
    public PickleUpdateException(String message) {
        super(message);
    }
    
    public PickleUpdateException(Throwable cause) {
        super(cause);
        
    }
    
    public PickleUpdateException(String message, Throwable cause) {
        super(message, cause);
        
    }
}
