/*
 * Serves as the single shared entry point for loading StepPreConditionScript objects and for
 * asking which projects or library jobs use one. Each method except restoreDefaultHandle works
 * through UnitOfWork.getCurrent() and uses the result without a null check, so a unit of work must
 * be current. Lookups by id go to scope.restore, and lookups by name go through a
 * RestoreForNameDelegate. Usage queries go through a GenericNonPersistentDelegate that names a
 * query method and passes a Long id. The default pre-condition is the one whose id is
 * ALL_PRIOR_SUCCESS_ID.
 */
package com.torrotix.anthill3.domain.script.step;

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
 *  This class is a singleton providing API methods for accessing StepPreConditionScript
 *  objects.
 */
public class StepPreConditionScriptFactory extends Factory {
    /**
     * Created eagerly when the class loads. The constructor is protected, but getInstance always
     * returns this one object.
     */
    private static final StepPreConditionScriptFactory instance = new StepPreConditionScriptFactory();

    /**
     *  Gets the singleton StepPreConditionScriptFactory instance.
     *
     *  @return  the StepPreConditionScriptFactory instance
     */
    public static StepPreConditionScriptFactory getInstance() {
        // Because the instance is static and final, every caller gets the same object.
        return instance;
    }

    /**
     *  Constructor.
     */
    protected StepPreConditionScriptFactory() {
        super();
    }

    /**
     *  Restores a StepPreConditionScript object from the persistent datastore.
     *
     *  @param  id  the Id
     *  @return  the StepPreConditionScript object for the Id
     */
    public StepPreConditionScript restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        StepPreConditionScript result = scope.restore(StepPreConditionScript.class, id);

        return result;
    }

    /**
     *  Restores all StepPreConditionScript objects from the persistent datastore.
     *
     *  @return  the StepPreConditionScript objects
     */
    public StepPreConditionScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The store returns Persistent[], so the results are copied into a typed array.
        // System.arraycopy checks each element and throws ArrayStoreException if any is not a
        // StepPreConditionScript.
        Persistent[] temp = scope.restoreAll(StepPreConditionScript.class);

        StepPreConditionScript[] result = new StepPreConditionScript[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorting by name with Persistent.NameComparator keeps the result order independent of the
        // order the store returns.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     *  Restores a StepPreConditionScript from the persistent datastore for the name.
     *
     *  @param  name  the name
     *  @return  the StepPreConditionScript object for the name
     */
    public StepPreConditionScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(StepPreConditionScript.class, name);
        StepPreConditionScript result = (StepPreConditionScript) scope.executeDelegate(delegate);

        return result;
    }

    public StepPreConditionScript restoreDefault() throws PersistenceException {
        // Loads the default by its fixed id, ALL_PRIOR_SUCCESS_ID.
        StepPreConditionScript result = restore(StepPreConditionScript.ALL_PRIOR_SUCCESS_ID);

        return result;
    }

    public Handle restoreDefaultHandle() {
        // Returns the constant handle without touching the store, so this method needs no current
        // unit of work.
        return StepPreConditionScript.ALL_PRIOR_SUCCESS;
    }

    public String[] getActiveProjectNamesForStepPreConditionScript(StepPreConditionScript target) throws PersistenceException {
        return getActiveProjectNamesForStepPreConditionScript(new Handle(target));
    }

    public String[] getActiveProjectNamesForStepPreConditionScript(Handle target) throws PersistenceException {
        // An unsaved object has no id yet, so nothing can reference it, and an empty array is
        // returned without a query.
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();

        // The delegate carries the query method name, its parameter types and the id as its single
        // argument, and the cast expects a String[] back.
        Delegate delegate = new GenericNonPersistentDelegate(StepPreConditionScript.class, "getActiveProjectNamesForStepPreConditionScript", 
            new Class[] { Long.class }, target.getId());

        return (String[])scope.executeDelegate(delegate);
    }


    public String[] getLibraryJobNamesForStepPreConditionScript(StepPreConditionScript target) throws PersistenceException {
        return getLibraryJobNamesForStepPreConditionScript(new Handle(target));
    }

    /**
     * Follows the same shape as the project lookup, but names the library-job query; a null id
     * again gives an empty array.
     */
    public String[] getLibraryJobNamesForStepPreConditionScript(Handle target) throws PersistenceException {
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();

        Delegate delegate = new GenericNonPersistentDelegate(StepPreConditionScript.class, "getLibraryJobNamesForStepPreConditionScript", 
            new Class[] { Long.class }, target.getId());

        return (String[])scope.executeDelegate(delegate);
    }
}
