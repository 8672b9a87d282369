/*
 * Singleton lookup point for stamp style groups, each method working through the current
 * UnitOfWork. It restores a group by id, all groups sorted by name, or one group by name through a
 * RestoreForNameDelegate.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory for retrieving StampStyleGroups out of persistence.
 */
public class StampStyleGroupFactory 
    extends Factory {

    /**
     * Created once when the class loads and shared through getInstance.
     */
    private static StampStyleGroupFactory instance = new StampStyleGroupFactory();

    public static StampStyleGroupFactory getInstance() {
        return instance;
    }

    /**
     * Restricted constructor.
     */
    protected StampStyleGroupFactory() {
        super();
    }

    /**
     * Restore the stamp style group for the given id.
     */
    public StampStyleGroup restore(Long id) 
        throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();

        StampStyleGroup result = null;

        result = scope.restore(StampStyleGroup.class, id);

        return result;
    }

    /**
     * Restore all stamp style groups, sorted by name.
     */
    public StampStyleGroup[] restoreAll() 
        throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();

        StampStyleGroup[] result = null;

        Persistent[] temp = scope.restoreAll(StampStyleGroup.class);

        result = new StampStyleGroup[temp.length];
        // Copies into a typed array so it can be returned as StampStyleGroup[]; arraycopy checks
        // each element's type as it stores it.
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Orders the result with Persistent.NameComparator, so callers get groups ordered by name.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public StampStyleGroup restoreForName(
            String name)
        throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Looks up a single group by name; the cast means the delegate must return a
        // StampStyleGroup or null.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(StampStyleGroup.class, name);
        return (StampStyleGroup) scope.executeDelegate(delegate);
    }
}
