package com.torrotix.anthill3.domain.script.job;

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
 * The Factory for JobPreConditionScript objects
 */
public class JobPreConditionScriptFactory extends Factory {
    /**
     * Singleton
     */
    private static final JobPreConditionScriptFactory instance = new JobPreConditionScriptFactory();

    /**
     * Fixed ids of the predefined scripts, loaded by the restore methods below.
     */
    public static final Long PARENTS_SUCCESS_SCRIPT_ID = Long.valueOf(-1);

    public static final Long ALL_ANCESTORS_SUCCESS_SCRIPT_ID = Long.valueOf(-2);

    public static final Long ALWAYS_SCRIPT_ID = Long.valueOf(-3);

    public static final Long NEVER_SCRIPT_ID = Long.valueOf(-4);

    /**
     * An alias, not a separate record: restoreDefault loads the same script as
     * restoreParentsSuccessScript.
     */
    public static final Long DEFAULT_SCRIPT_ID = PARENTS_SUCCESS_SCRIPT_ID;

    /**
     * Get the singleton instance
     * 
     * @return the singleton instance
     */
    public static JobPreConditionScriptFactory getInstance() {
        return instance;
    }

    /**
     * Default constructor
     */
    protected JobPreConditionScriptFactory() {
        // singleton
    }

    /**
     * Restore a JobPreConditionScript object
     * 
     * @param id the id of the object
     * @return JobPreConditionScript the newly restored JobPreConditionScript object
     */
    public JobPreConditionScript restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        JobPreConditionScript result = scope.restore(JobPreConditionScript.class, id);
        return result;
    }

    /**
     * Restore a set of JobPreConditionScript objects
     * 
     * @return all JobPreConditionScript persistent in the system
     */
    public JobPreConditionScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(JobPreConditionScript.class);
        JobPreConditionScript[] result = new JobPreConditionScript[temp.length];
        // A typed copy is needed because restoreAll returns Persistent[]; arraycopy throws
        // ArrayStoreException if any element is not a JobPreConditionScript.
        System.arraycopy(temp, 0, result, 0, temp.length);
        // sort by name
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore a JobPreConditionScript object by name.
     */
    public JobPreConditionScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The lookup by name is carried out by the delegate inside the current UnitOfWork.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(JobPreConditionScript.class,
                name);
        return (JobPreConditionScript) scope.executeDelegate(delegate);
    }

    public JobPreConditionScript restoreDefault() throws PersistenceException {
        return restore(DEFAULT_SCRIPT_ID);
    }

    public JobPreConditionScript restoreParentsSuccessScript() throws PersistenceException {
        return restore(PARENTS_SUCCESS_SCRIPT_ID);
    }

    public JobPreConditionScript restoreAllAncestorsSuccessScript() throws PersistenceException {
        return restore(ALL_ANCESTORS_SUCCESS_SCRIPT_ID);
    }

    public JobPreConditionScript restoreAlwaysScript() throws PersistenceException {
        return restore(ALWAYS_SCRIPT_ID);
    }

    public JobPreConditionScript restoreNeverScript() throws PersistenceException {
        return restore(NEVER_SCRIPT_ID);
    }

    /**
     * Return the names of active projects that use a given JobPreConditionScript
     */
    public String[] getActiveProjectNamesForJobPreConditionScript(JobPreConditionScript target)
            throws PersistenceException {
        return getActiveProjectNamesForJobPreConditionScript(new Handle(target));
    }

    /**
     * Return the names of active projects that use a given JobPreConditionScript
     */
    public String[] getActiveProjectNamesForJobPreConditionScript(Handle target)
            throws PersistenceException {

        // A handle without an id yields an empty array and no query is run.
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name string and the single Long parameter type select the query the delegate
        // runs; they have to stay in step with that query's definition.
        Delegate delegate = new GenericNonPersistentDelegate(JobPreConditionScript.class,
                "getActiveProjectNamesForJobPreConditionScript", new Class[] { Long.class },
                target.getId());

        return (String[]) scope.executeDelegate(delegate);
    }

    /**
     * Return the names of library workflow definitions that use a given JobPreConditionScript
     */
    public String[] getLibararyWorkflowDefinitionNamesForJobPreConditionScript(JobPreConditionScript target)
            throws PersistenceException {
        return getLibararyWorkflowDefinitionNamesForJobPreConditionScript(new Handle(target));
    }

    /**
     * Return the names of library workflow definitions that use a given JobPreConditionScript
     */
    public String[] getLibararyWorkflowDefinitionNamesForJobPreConditionScript(Handle target)
            throws PersistenceException {

        // Same id shortcut and delegate pattern as for active projects, with this query name.
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(JobPreConditionScript.class,
                "getLibararyWorkflowDefinitionNamesForJobPreConditionScript",
                new Class[] { Long.class }, target.getId());

        return (String[]) scope.executeDelegate(delegate);
    }
}
