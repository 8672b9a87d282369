/*
 * Gives access to stored authorization realms through the current unit of work. restore loads a
 * single realm by id directly. restoreActiveOrInactive, restoreAllActive and restoreAllInactive
 * instead hand a named AuthorizationRealm operation to the unit of work as a delegate. Every array
 * result goes through convertPersistentArray, which retypes the array and sorts it by name.
 */
package com.torrotix.anthill3.domain.authorization;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class AuthorizationRealmFactory
        extends Factory {
    /*
     * Class members
     */
    private static AuthorizationRealmFactory instance = new AuthorizationRealmFactory();

    /**
     * Convenience method for converting persistent array to the correct
     * type, sorted by name.  The references are copied instead of
     * iterating.
     */
    protected static AuthorizationRealm[] convertPersistentArray(
            Persistent[] persistentArray) {
        // A null input gives null, not an empty array, so restoreAll and the other array methods
        // can return null.
        if (persistentArray == null) {
            return null;
        }

        AuthorizationRealm[] result = new AuthorizationRealm[persistentArray.length];
        // arraycopy copies only the references into the typed array, and it throws
        // ArrayStoreException if any element is not an AuthorizationRealm.
        System.arraycopy(persistentArray, 0, result, 0, persistentArray.length);
        // Sorts the copy rather than the input, using Persistent.NameComparator; for example,
        // realms named B, A, C come back as A, B, C.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * The single instance is created when the class loads; the protected constructor still leaves
     * room for subclasses.
     */
    public static AuthorizationRealmFactory getInstance() {
        return instance;
    }

    protected AuthorizationRealmFactory() {
        super();
    }
    
    public AuthorizationRealm restore(Long id)
    throws PersistenceException {
        // Each method fetches the scope from UnitOfWork.getCurrent() on every call rather than
        // caching it.
        UnitOfWork scope = UnitOfWork.getCurrent();
        AuthorizationRealm result = null;
        result = scope.restore(AuthorizationRealm.class, id);
        return result;
    }

    public AuthorizationRealm restoreActiveOrInactive(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate names the operation restoreActiveOrInactive with one Long parameter, passes
        // the id as its argument, and the result is cast back to AuthorizationRealm.
        GenericDelegate delegate =
                new GenericDelegate(
                        AuthorizationRealm.class,
                        "restoreActiveOrInactive",
                        new Class[] { Long.class },
                        id);
        return (AuthorizationRealm) scope.executeDelegate(delegate);
    }

    public AuthorizationRealm[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(AuthorizationRealm.class);
        return convertPersistentArray(temp);
    }

    public AuthorizationRealm[] restoreAllInactive()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Passes an empty parameter-type array and no arguments; the delegate's result is cast to
        // Persistent[] before conversion.
        GenericDelegate delegate =
                new GenericDelegate(
                        AuthorizationRealm.class,
                        "restoreAllInactive",
                        new Class[] { });
        Persistent[] result = (Persistent[]) scope.executeDelegate(delegate);
        return convertPersistentArray(result);
    }

    public AuthorizationRealm[] restoreAllActive()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Follows the same pattern as restoreAllInactive but with the restoreAllActive operation,
        // so these results are also sorted by name.
        GenericDelegate delegate =
                new GenericDelegate(
                        AuthorizationRealm.class,
                        "restoreAllActive",
                        new Class[] { });
        Persistent[] result = (Persistent[]) scope.executeDelegate(delegate);
        return convertPersistentArray(result);
    }
}
