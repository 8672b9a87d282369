package com.torrotix.anthill3.domain.environmentgroup;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Singleton; every method works in UnitOfWork.getCurrent(), so a unit of work must be current when
 * they are called.
 */
public class EnvironmentGroupFactory extends Factory {
    /**
     * Holds reference to singleton instance
     */
    static private EnvironmentGroupFactory instance =
        new EnvironmentGroupFactory();
    
    /**
     * Gets the singleton instance
     * @return EnvironmentGroupFactory
     */
    public static EnvironmentGroupFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected EnvironmentGroupFactory() {}

    /**
     * Restores a EnvironmentGroup from persistence.
     * @param id
     * @throws PersistenceException
     */
    public EnvironmentGroup restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        EnvironmentGroup result = null;
        result = scope.restore(EnvironmentGroup.class, id);
        return result;
    }
    
    /**
     * Restores all EnvironmentGroups from persistence.  
     */
    public EnvironmentGroup[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        EnvironmentGroup[] result = null;
        // The restored Persistent[] cannot be cast to EnvironmentGroup[], so it is copied element
        // by element and then sorted by name.
        Persistent[] temp = scope.restoreAll(EnvironmentGroup.class);
        result = new EnvironmentGroup[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restores all EnvironmentGroups for an Environment from persistence.  
     */
    public EnvironmentGroup[] restoreAllForEnvironment(ServerGroup environment)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and the Class[] of parameter types together pick the delegate target;
        // this overload passes only the environment.
        GenericDelegate delegate = new GenericDelegate(EnvironmentGroup.class,
            "restoreAllForEnvironment", new Class[] {ServerGroup.class},
            environment);
        return (EnvironmentGroup[])scope.executeDelegate(delegate);
    }
    
    /**
     * Restores all EnvironmentGroups for an Environment from persistence.  
     */
    public EnvironmentGroup[] restoreAllForEnvironment(ServerGroup environment, String filter)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Same target name as the overload above, told apart by the extra String.class parameter
        // that carries the filter.
        GenericDelegate delegate = new GenericDelegate(EnvironmentGroup.class,
            "restoreAllForEnvironment", new Class[] {ServerGroup.class, String.class},
            environment, filter);
        return (EnvironmentGroup[])scope.executeDelegate(delegate);
    }
    
    /**
     * Restores all EnvironmentGroups NOT in an Environment from persistence.  
     */
    public EnvironmentGroup[] restoreAllNotInEnvironment(ServerGroup environment, String filter)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(EnvironmentGroup.class,
            "restoreAllNotInEnvironment", new Class[] {ServerGroup.class, String.class},
            environment, filter);
        return (EnvironmentGroup[])scope.executeDelegate(delegate);
    }    
    
    /**
     * Restores a EnvironmentGroup for a given name.
     * @param name the name of the EnvironmentGroup
     * @return EnvironmentGroup
     */
    public EnvironmentGroup restoreForName(String name)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = 
            new RestoreForNameDelegate(EnvironmentGroup.class, name);
        return (EnvironmentGroup)scope.executeDelegate(delegate);
    }
    
    /**
     * Finds the names of active projects which reference the
     * given environment group.
     * @return active project names
     */
    public String[] getActiveProjectNamesFor(EnvironmentGroup eg)
    throws PersistenceException {
        return getActiveProjectNamesFor(new Handle(eg));
    }

    /**
     * Finds the names of active projects which reference the
     * environment group with the given handle.
     * @return active project names, empty if the handle has no id
     */
    public String[] getActiveProjectNamesFor(Handle egHandle)
    throws PersistenceException {
        // A group with no id has never been stored, so no project can refer to it yet; this
        // returns an empty array without querying, and delete() of such a group passes the check.
        if (egHandle.getId() == null) {
            return new String[0];
        }
        
        // The result is a String[] of project names rather than entities.
        Delegate delegate = new GenericNonPersistentDelegate(
            EnvironmentGroup.class, "getActiveProjectNamesFor", 
            new Class[] {Long.class}, egHandle.getId());

        return (String[])UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
