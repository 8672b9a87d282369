/*
 * Looks up Dependency objects through the current UnitOfWork, either directly by id and class or
 * by wrapping a named query method and its arguments in a delegate that the unit of work executes.
 * The overloads that take a BuildProfile or CodestationProject first check the object's id and
 * return an empty array when it is null. Otherwise they wrap the object in a Handle and call the
 * matching Handle overload, which does the actual lookup. The lookups take their scope from
 * UnitOfWork.getCurrent(), so one must be in place before calling them.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

public class DependencyFactory extends Factory {
    
    
    /**
     * Created eagerly when the class loads; the constructor is protected, so subclasses can still
     * be created while callers normally share this one object.
     */
    private static DependencyFactory instance = new DependencyFactory();
    
    /**
     * Get this instance
     */
    public static DependencyFactory getInstance() {
        return instance;
    }
    
    protected DependencyFactory() {
    }
    
    
    public Dependency restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The lookup is left entirely to the current unit of work; this method adds no caching or
        // null handling of its own.
        Dependency result = scope.restore(Dependency.class, id);
        return result;
    }

    public Dependency[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The scope returns a Persistent[], which is not cast as a whole; its elements are copied
        // into a new Dependency[] of the same length instead, and arraycopy throws
        // ArrayStoreException if any element is not a Dependency.
        Persistent[] temp = scope.restoreAll(Dependency.class);
        
        Dependency[] result = new Dependency[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }
    
    
    public QueryResult<Dependency> restoreForFilter(QueryFilter filter) 
            throws PersistenceException {
        UnitOfWork.getCurrent();
        // The delegate names the target class, the method name "restoreForFilter", its parameter
        // types and the argument; the unit of work runs it and returns a plain Object that is cast
        // below.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dependency.class, "restoreForFilter", 
                new Class[] { QueryFilter.class }, filter);
        
        // The cast is unchecked because executeDelegate's result carries no generic type
        // information.
        @SuppressWarnings("unchecked")
        QueryResult<Dependency> result = (QueryResult<Dependency>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get Dependencies for a profile
     */
    public Dependency[] restoreAllForProfile(BuildProfile profile) 
            throws PersistenceException {
        Dependency[] result = null;
        
        // A profile with no id has never been stored, so no dependencies can exist for it; the
        // empty array is returned without touching the unit of work.
        if (profile.getId() == null) {
            result = new Dependency[0];
        }
        else {
            result = restoreAllForProfile(new Handle(profile));
        }
        
        return result;
    }
    
    
    /**
     * Get Dependencies for a profile
     */
    public Dependency[] restoreAllForProfile(Handle profileHandle) 
            throws PersistenceException {
    
        UnitOfWork scope = UnitOfWork.getCurrent();

        Dependency[] result = null;
        
        // A dedicated delegate class carries the profile handle; its result is cast to
        // Dependency[], so any other result type fails with ClassCastException.
        RestoreAllForBuildProfileDelegate delegate = new RestoreAllForBuildProfileDelegate(profileHandle);
        result = (Dependency[]) scope.executeDelegate(delegate);
        
        return result;
    }
    
    
    /**
     * Get Dependencies on a profile
     */
    public Dependency[] restoreDependentsForProfile(BuildProfile profile) 
            throws PersistenceException {
        // Starts as an empty array so that an unsaved profile, with a null id, yields no
        // dependents rather than null.
        Dependency[] result = new Dependency[0];
        
        // If we've been persisted, then we can do an actual lookup.  Otherwise,
        // it's impossible to have a dependent.
        if (profile.getId() != null) {
            result = restoreDependentsForProfile(new Handle(profile));
        }
        
        return result;
    }
    
    
    /**
     * Get Dependencies on a profile
     */
    public Dependency[] restoreDependentsForProfile(Handle profileHandle) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Same delegate pattern as restoreForFilter, but using GenericDelegate with a Handle
        // parameter; the cast below assumes the delegate's result is a Dependency[].
        Delegate delegate = new GenericDelegate(Dependency.class, 
                "restoreDependentsForProfile",
                new Class[] { Handle.class }, 
                profileHandle);
        return (Dependency[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get the names of the dependents of a profile
     */
    public String[] getDependentNamesForProfile(BuildProfile profile) 
            throws PersistenceException {
        // Defaults to an empty array for unsaved profiles, matching restoreDependentsForProfile.
        String[] result = new String[0];
        
        // If we've been persisted, then we can do an actual lookup.  Otherwise,
        // it's impossible to have a dependent.
        if (profile.getId() != null) {
            result = getDependentNamesForProfile(new Handle(profile));
        }
        
        return result;
    }
    
    
    public String[] getDependentNamesForProfile(Handle profileHandle) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The names are produced by the delegate call and returned as a String[] without any
        // further processing here.
        Delegate delegate = new GenericNonPersistentDelegate(Dependency.class, 
                "getDependentNamesForProfile",
                new Class[] { Handle.class }, 
                profileHandle);
        return (String[]) scope.executeDelegate(delegate);
    }


    public Dependency[] restoreDependentsForCodestationProject(
            CodestationProject project) throws PersistenceException {

        // An empty result is kept for a project with a null id, so callers never receive null from
        // this overload.
        Dependency[] result = new Dependency[0];
        
        // If we've been persisted, then we can do an actual lookup.  Otherwise,
        // it's impossible to have a dependent.
        if (project.getId() != null) {
            result = restoreDependentsForCodestationProject(new Handle(project));
        }
        
        return result;
    }


    public Dependency[] restoreDependentsForCodestationProject(
            Handle projectHandle) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        Dependency[] result = null;
        
        // Looks up the dependencies that point at the given Codestation project handle, using the
        // same delegate pattern as the profile lookups.
        Delegate delegate = new GenericDelegate(Dependency.class, 
                "restoreDependentsForCodestationProject",
                new Class[] { Handle.class }, 
                projectHandle);
        result = (Dependency[]) scope.executeDelegate(delegate);
        
        return result;
    }
}
