/*
 * A singleton that loads AuthenticationRealm objects through the calling thread's current
 * UnitOfWork. Lookup by id uses scope.restore directly, the deprecated restoreAll uses
 * scope.restoreAll, and the other queries go through a GenericDelegate that names an operation on
 * AuthenticationRealm. Those queries are split by active or inactive state and by secondary
 * realms, and two deprecated methods remain. Lookup by name filters the active realms in memory.
 */
package com.torrotix.anthill3.domain.authentication;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class AuthenticationRealmFactory
extends Factory {

    /*--------------------------------------
     |
     |                 Data
     |
     \------------------------------------*/
    private static AuthenticationRealmFactory instance = new AuthenticationRealmFactory();

    /*--------------------------------------
     |
     |              Constructors
     |
     \-------------------------------------*/
    public static AuthenticationRealmFactory getInstance() {
        return AuthenticationRealmFactory.instance;
    }

    protected AuthenticationRealmFactory() {
        super();
    }

    /*--------------------------------------
     |
     |            Factory Methods
     |
     \-------------------------------------*/
    public AuthenticationRealm restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        AuthenticationRealm result = null;
        // Goes through scope.restore by id, whereas restoreAny below runs a named delegate with
        // the id as a Long.
        result = scope.restore(AuthenticationRealm.class, id);
        return result;
    }

    public AuthenticationRealm restoreAny(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                    AuthenticationRealm.class,
                    "restoreAny",
                    new Class[] {Long.class},
                    id);
        return (AuthenticationRealm)scope.executeDelegate(delegate);
    }

    /**
     *
     * @return array of auth realms
     * @throws PersistenceException
     * @deprecated - use restoreAllActive() or restoreAllActiveOrInactive()
     */
    @Deprecated
    public AuthenticationRealm[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // arraycopy checks each element's type as it copies, so a stored element that is not an
        // AuthenticationRealm raises ArrayStoreException. An empty result yields an empty array.
        Persistent[] temp = scope.restoreAll(AuthenticationRealm.class);

        AuthenticationRealm[] result = new AuthenticationRealm[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    public AuthenticationRealm[] restoreAllActiveOrInactive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                    AuthenticationRealm.class,
                    "restoreAllActiveOrInactive");
        // The delegate carries no parameter types. The cast needs the delegate to return an actual
        // AuthenticationRealm[], and the queries below rely on the same.
        return (AuthenticationRealm[])scope.executeDelegate(delegate);
    }

    public AuthenticationRealm[] restoreAllActive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                    AuthenticationRealm.class,
                    "restoreAllActive");
        return (AuthenticationRealm[])scope.executeDelegate(delegate);
    }

    public AuthenticationRealm[] restoreAllInactive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                    AuthenticationRealm.class,
                    "restoreAllInactive");
        return (AuthenticationRealm[])scope.executeDelegate(delegate);
    }

    /**
     *
     * @return array of all active secondary auth realms
     * @throws PersistenceException
     * @deprecated - use restoreAllSecondaryActive()
     */
    @Deprecated
    public AuthenticationRealm[] restoreAllSecondary() throws PersistenceException {
        // Kept for old callers and now returns only the active secondary realms.
        return restoreAllSecondaryActive();
    }

    public AuthenticationRealm[] restoreAllSecondaryActiveOrInactive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                    AuthenticationRealm.class,
                    "restoreAllSecondaryActiveOrInactive");
        return (AuthenticationRealm[])scope.executeDelegate(delegate);
    }

    public AuthenticationRealm[] restoreAllSecondaryActive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                AuthenticationRealm.class,
                "restoreAllSecondaryActive");
        return (AuthenticationRealm[])scope.executeDelegate(delegate);
    }

    public AuthenticationRealm[] restoreAllSecondaryInactive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                AuthenticationRealm.class,
                "restoreAllSecondaryInactive");
        return (AuthenticationRealm[])scope.executeDelegate(delegate);
    }

    /**
     *
     * @param  realmName - the name of the authentication realm
     * @return the active authentication realm if found, null otherwise.
     * @throws PersistenceException
     */
    public AuthenticationRealm restore(String realmName) throws PersistenceException {
        // Only active realms are searched, so an inactive realm with a matching name is never
        // returned.
        AuthenticationRealm[] realmArray = this.restoreAllActive();
        AuthenticationRealm result = null;

        for (AuthenticationRealm element : realmArray) {
            // Matching is exact and case-sensitive, and the first hit wins. For example, realms
            // named "LDAP" and "Internal" with realmName "internal" give null, and a null
            // realmName also gives null.
            if (element.getName().equals(realmName)) {
                result = element;
                break;
            }
        }
        return result;
    }

}
