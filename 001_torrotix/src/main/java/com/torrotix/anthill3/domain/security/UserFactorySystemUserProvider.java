/*
 * Implements SystemUserProvider by forwarding each lookup to UserFactory's static getGuestUser and
 * getSystemUser, which open a temporary unit of work when needed.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.PersistenceException;

public class UserFactorySystemUserProvider implements SystemUserProvider {

    public User getGuestUser() throws PersistenceException {
        return UserFactory.getGuestUser();
    }

    public User getSystemUser() throws PersistenceException {
        return UserFactory.getSystemUser();
    }

}
