/*
 * Represents one permission that must hold for a secured operation: a persistent object, named by
 * class name and id, plus the action to check on it. Each call to checkRequirement asks the
 * Authority singleton whether that permission is held, and nothing is cached here, so repeated
 * calls may give different answers.
 */
package com.torrotix.anthill3.services.security;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Authority;

public class SecurityRequirement {
    
    //**************************************************************************************************
    // Instance Data
    //**************************************************************************************************
    private Handle handle;
    private String requiredAction;
    
    //**************************************************************************************************
    // Public Methods
    //**************************************************************************************************
    /**
     * Constructor
     * @param className
     * @param id
     * @param requiredAction
     */
    public SecurityRequirement(String className, Long id, String requiredAction) throws ClassNotFoundException {
        handle = new Handle(className, id);
        this.requiredAction = requiredAction;
    }
    
    /**
     * Checks the requirement returning true if the requirement is met
     * @return boolean
     * @throws PersistenceException
     */
    public boolean checkRequirement() throws PersistenceException {
        // A null handle counts as an unmet requirement rather than an error.
        return (handle == null) ? false : Authority.getInstance().hasPermission(handle, requiredAction);
    }
}
