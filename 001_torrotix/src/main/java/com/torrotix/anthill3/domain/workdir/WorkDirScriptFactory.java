/*
 * Central lookup point for WorkDirScript objects. Every method works inside the current
 * UnitOfWork. Restores go through it by id, by name, or for all scripts, and usage queries are
 * sent as delegates that name a persistence-side method and pass the script's id. Each usage query
 * has two overloads: the one taking a WorkDirScript wraps it in a Handle, and the Handle version
 * does the actual work.
 */
package com.torrotix.anthill3.domain.workdir;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class WorkDirScriptFactory extends Factory {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static WorkDirScriptFactory instance = new WorkDirScriptFactory();

    /** ID of the WorkDirScript that represents the default WorkDirScript. */
    public final static Long DEFAULT_WORK_DIR_SCRIPT_ID = new Long(-1);
    
    /**
     * Get the factory instance.
     * @return The factory instance.
     */
    public static WorkDirScriptFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor.
     */
    protected WorkDirScriptFactory() {
        super();
    }
    
    /**
     * The default script is the one stored under the reserved id held in
     * DEFAULT_WORK_DIR_SCRIPT_ID.
     */
    public WorkDirScript restoreDefault() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkDirScript result = scope.restore(
                WorkDirScript.class, DEFAULT_WORK_DIR_SCRIPT_ID);
        
        return result;
    }
    
    public WorkDirScript restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkDirScript result = scope.restore(WorkDirScript.class, id);
        
        return result;
    }
    
    public WorkDirScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The unit of work returns Persistent elements. They are copied into a typed array, and
        // System.arraycopy throws ArrayStoreException if any element is not a WorkDirScript.
        Persistent[] temp = scope.restoreAll(WorkDirScript.class);
        WorkDirScript[] result = new WorkDirScript[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // Sorted with the name comparator, so callers get the scripts ordered by name and not by
        // storage order.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public WorkDirScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(WorkDirScript.class, name);
        
        // The importer treats a null result from this delegate as meaning that no script with this
        // name exists.
        return (WorkDirScript) scope.executeDelegate(delegate);
    }
    
    public String[] getProjectNamesForWorkDirScript( 
            WorkDirScript target) throws PersistenceException {
        return getProjectNamesForWorkDirScript(new Handle(target));
    }
    
    public String[] getProjectNamesForWorkDirScript(
            Handle target) throws PersistenceException {
        // A handle without an id belongs to a script that was never stored, so the query is
        // skipped and an empty array is returned.
        if (target.getId() == null) {
            return new String[0];
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate is identified by a method name and a single Long parameter type, and both
        // must match the persistence-side method that receives the id.
        Delegate delegate = new GenericNonPersistentDelegate(
                WorkDirScript.class,
                "getProjectNamesForWorkDirScript", 
                new Class[] {Long.class},
                target.getId());
        
        return (String[]) scope.executeDelegate(delegate);
    }
    
    public boolean isUsedWorkDirScript( 
            WorkDirScript target) throws PersistenceException {
        return isUsedWorkDirScript(new Handle(target));
    }
    
    public boolean isUsedWorkDirScript( 
                Handle target) throws PersistenceException {
        if (target.getId() == null) {
            // A script that was never stored is reported as unused without running a query.
            return false;
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(
                WorkDirScript.class,
                "isUsedWorkDirScript", 
                new Class[] {Long.class},
                target.getId());
        
        // The delegate's Boolean result is unboxed here, so a null result would throw a
        // NullPointerException.
        return ((Boolean) scope.executeDelegate(delegate)).booleanValue();
    }
    
    public String[] getActiveLibraryJobNamesForWorkDirScript( 
            WorkDirScript target) throws PersistenceException {
        return getActiveLibraryJobNamesForWorkDirScript(new Handle(target));
    }
        
    public String[] getActiveLibraryJobNamesForWorkDirScript( 
            Handle target) throws PersistenceException {
        // The same shortcut for a script that was never stored; delete relies on the empty array
        // to add no library-job text.
        if (target.getId() == null) {
            return new String[0];
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(
                WorkDirScript.class,
                "getActiveLibraryJobNamesForAgentFilterScript", 
                new Class[] {Long.class},
                target.getId());
        
        return (String[]) scope.executeDelegate(delegate);
    }
}
