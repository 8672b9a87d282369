package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Unchecked counterpart of AuthorizationException, thrown where a permission check fails inside
 * code that cannot declare checked exceptions.
 */
public class AuthorizationRuntimeException
extends RuntimeException {

    private static final long serialVersionUID = -2316245098071834415L;

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * Builds the exception for the user of the current unit of work lacking the given action on
     * the named resource. Without a unit of work or a user the name reads "unknown user".
     *
     * @param action the action that was refused, e.g. "write"
     * @param resourceName a description of the resource, e.g. "job Build"
     */
    public static AuthorizationRuntimeException createExceptionForCurrentUser(
            String action, String resourceName) {
        String userName = null;
        UnitOfWork uow = UnitOfWork.getCurrent();
        if (uow != null && uow.getUser() != null) {
            userName = uow.getUser().getName();
        }
        
        StringBuilder msg = new StringBuilder();
        if (userName != null) {
            msg.append("User '").append(userName).append("'");
        }
        else {
            msg.append("unknown user");
        }
        msg.append(" does not have '").append(action).append("' permission");
        if (resourceName != null) {
            msg.append(" for ").append(resourceName);
        }
        
        return new AuthorizationRuntimeException(msg.toString());
    }

    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * Constructor
     */
    public AuthorizationRuntimeException() {
        super();
    }
    
    
    /**
     * Constructor
     *
     * @param message
     */
    public AuthorizationRuntimeException(String message) {
        super(message);
    }

    
    /**
     * Constructor
     *
     * @param cause
     */
    public AuthorizationRuntimeException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Constructor
     *
     * @param message
     * @param cause
     */
    public AuthorizationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
