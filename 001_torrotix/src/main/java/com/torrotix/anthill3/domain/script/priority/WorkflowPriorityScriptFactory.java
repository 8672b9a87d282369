/*
 * Shared singleton that loads WorkflowPriorityScript objects through the thread's current
 * UnitOfWork, which must be available because every lookup fetches it. Three built-in scripts have
 * the reserved ids -1, -2 and -3 for low, normal and high priority, and the matching constant
 * handles let other code refer to them without loading them. It also finds the names of active
 * workflows that use a script, which WorkflowPriorityScript.delete relies on to stop a script in
 * use from being deleted.
 */
package com.torrotix.anthill3.domain.script.priority;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory of WorkflowPriorityScripts.
 */
public class WorkflowPriorityScriptFactory extends Factory {
    /**
     * Created eagerly when the class loads; the protected constructor steers callers to
     * getInstance.
     */
    private static final WorkflowPriorityScriptFactory instance = new WorkflowPriorityScriptFactory();
    
    /**
     * Negative ids mark the built-in scripts, which the restore...Priority methods load by id.
     */
    public static final Long LOW_PRIORITY_SCRIPT_ID = Long.valueOf(-1);
    public static final Long NORMAL_PRIORITY_SCRIPT_ID = Long.valueOf(-2);
    public static final Long HIGH_PRIORITY_SCRIPT_ID = Long.valueOf(-3);
    
    public static final Handle LOW_PRIORITY_SCRIPT_HANDLE = 
            new Handle(WorkflowPriorityScript.class, LOW_PRIORITY_SCRIPT_ID);
    public static final Handle NORMAL_PRIORITY_SCRIPT_HANDLE = 
            new Handle(WorkflowPriorityScript.class, NORMAL_PRIORITY_SCRIPT_ID);
    public static final Handle HIGH_PRIORITY_SCRIPT_HANDLE = 
            new Handle(WorkflowPriorityScript.class, HIGH_PRIORITY_SCRIPT_ID);
    
    /**
     * @return the shared factory instance
     */
    public static WorkflowPriorityScriptFactory getInstance() {
        return instance;
    }

    /**
     * Do not instantiate - use getInstance.
     */
    protected WorkflowPriorityScriptFactory() { }

    public WorkflowPriorityScript restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowPriorityScript result = scope.restore(WorkflowPriorityScript.class, id);
        return result;
    }
    
    public WorkflowPriorityScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The unit of work returns a Persistent[], so it is copied into a typed array and then
        // sorted by name.
        Persistent[] temp = scope.restoreAll(WorkflowPriorityScript.class);
        
        WorkflowPriorityScript[] result = new WorkflowPriorityScript[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public WorkflowPriorityScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The importer treats a null result from this lookup as having no script with that name.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(WorkflowPriorityScript.class, name);
        return (WorkflowPriorityScript) scope.executeDelegate(delegate);
    }

    public WorkflowPriorityScript restoreLowPriority() throws PersistenceException {
        return restore(LOW_PRIORITY_SCRIPT_ID);
    }

    public WorkflowPriorityScript restoreNormalPriority() throws PersistenceException {
        return restore(NORMAL_PRIORITY_SCRIPT_ID);
    }

    public WorkflowPriorityScript restoreHighPriority() throws PersistenceException {
        return restore(HIGH_PRIORITY_SCRIPT_ID);
    }

    
    /**
     * @param script 
     * @return names of the active workflows using this script
     * @throws PersistenceException 
     */
    public String[] getActiveWorkflowNamesForWorkflowPriorityScript(WorkflowPriorityScript script)
    throws PersistenceException {
        // Converts the script to its handle so the handle overload's empty-result check applies.
        return getActiveWorkflowNamesForWorkflowPriorityScript(Handle.valueOf(script));
    }
    
    
    /**
     * @param handle 
     * @return names of the active workflows using the script with this handle
     * @throws PersistenceException 
     */
    public String[] getActiveWorkflowNamesForWorkflowPriorityScript(Handle handle)
    throws PersistenceException {
    	
        // A script with no id is not stored yet and cannot be referenced, so an empty array is
        // returned and no query runs.
        if (handle == null || handle.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The delegate is identified by the method name and a single Long parameter type, with the
        // script id as its argument; its result is cast to String[].
        Delegate delegate = new GenericNonPersistentDelegate(WorkflowPriorityScript.class, 
                "getActiveWorkflowNamesForWorkflowPriorityScript", 
                new Class[] { Long.class }, 
                handle.getId());
        
        return (String[]) scope.executeDelegate(delegate);
    }

}
