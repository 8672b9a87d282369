/*
 * Supplies the built-in system user and the guest user, and either lookup may throw
 * PersistenceException.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.PersistenceException;

public interface SystemUserProvider {
    
    User getSystemUser() throws PersistenceException;
    
    User getGuestUser() throws PersistenceException;
}
