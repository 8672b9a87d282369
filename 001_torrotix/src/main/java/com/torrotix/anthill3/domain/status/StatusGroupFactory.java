/*
 * Loads StatusGroup objects through the current UnitOfWork in three ways: by id, all at once
 * sorted by name, or by name through a delegate. One shared instance is created in a static
 * initializer and handed out by getInstance. Each call fetches the current unit of work itself, so
 * callers need an active unit of work but never pass one in.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class StatusGroupFactory extends Factory {

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------

    // static instance
    private static StatusGroupFactory instance;

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    static {
        // Creating the instance in the static block means getInstance never returns null and needs
        // no locking, since class initialization runs once.
        instance = new StatusGroupFactory();
    }

    /**
     * Method getInstance.
     * @return StatusGroupFactory
     */
    public static StatusGroupFactory getInstance() {
        return instance;
    }

    /**
     *  Protected constructor
     */
    protected StatusGroupFactory() {
        super();
    }

    //--------------------------------------------------------------------------
    // Operations
    //--------------------------------------------------------------------------

    public StatusGroup restore(Long id) throws PersistenceException {
        // The unit of work is fetched on every call instead of being cached, so the factory always
        // works inside whichever unit of work is current at call time.
        UnitOfWork scope = UnitOfWork.getCurrent();
        StatusGroup result = null;
        result = scope.restore(StatusGroup.class, id);
        return result;
    }

    /**
     * restore all status groups, sorted by name
     */
    public StatusGroup[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        StatusGroup[] result = null;
        StatusGroup[] temp;

        // restoreAll hands back a Persistent[]. System.arraycopy into a StatusGroup[] gives
        // callers the typed array, and it would throw ArrayStoreException if an element were not a
        // StatusGroup.
        Persistent[] prsts = scope.restoreAll(StatusGroup.class);

        temp = new StatusGroup[prsts.length];
        System.arraycopy(prsts, 0, temp, 0, prsts.length);
        result = temp;
        
        // The sort happens in memory after loading, so the returned order depends only on
        // Persistent.NameComparator.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * try to find the StatusGroup of the specified name
     */
    public StatusGroup restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The name lookup is handed to RestoreForNameDelegate and run by the unit of work. The
        // cast assumes the delegate yields a StatusGroup.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(StatusGroup.class, name);
        return (StatusGroup) scope.executeDelegate(delegate);
    }
}
