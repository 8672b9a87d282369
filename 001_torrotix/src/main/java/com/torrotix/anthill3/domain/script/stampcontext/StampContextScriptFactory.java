package com.torrotix.anthill3.domain.script.stampcontext;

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
 *  This class is a singleton providing API methods for accessing Script
 *  objects.
 */
public class StampContextScriptFactory extends Factory {
    /**
     * Eagerly created singleton; the constructor is protected, so other code should use
     * getInstance().
     */
    private static final StampContextScriptFactory instance = new StampContextScriptFactory();

    /**
     *  Gets the singleton StampContextScriptFactory instance.
     *
     *  @return  the StampContextScriptFactory instance
     */
    public static StampContextScriptFactory getInstance() {
        return instance;
    }

    /**
     *  Constructor.
     */
    protected StampContextScriptFactory() {
        super();
    }

    /**
     *  Restores a StampContextScript object from the persistent datastore.
     *
     *  @param  id  the Id
     *  @return  the StampContextScript object for the Id
     */
    public StampContextScript restore(Long id) throws PersistenceException {
        // Every lookup here runs in the current UnitOfWork, which must exist when these methods
        // are called.
        UnitOfWork scope = UnitOfWork.getCurrent();
        StampContextScript result = scope.restore(StampContextScript.class, id);

        return result;
    }

    /**
     *  Restores all StampContextScript objects from the persistent datastore.
     *
     *  @return  the StampContextScript objects
     */
    public StampContextScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(StampContextScript.class);

        // Copying gives callers an array of the concrete type; System.arraycopy checks each
        // element, so a non-script entry would throw ArrayStoreException.
        StampContextScript[] result = new StampContextScript[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Results come back ordered by name, not by id.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     *  Restores a StampContextScript from the persistent datastore for the name.
     *
     *  @param  name  the name
     *  @return  the StampContextScript object for the name
     */
    public StampContextScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(StampContextScript.class, name);
        // The importer treats a null result as no script having this name.
        StampContextScript result = (StampContextScript) scope.executeDelegate(delegate);

        return result;
    }

    public String[] getActiveProjectNamesForStampContextScript(StampContextScript target) throws PersistenceException {
        return getActiveProjectNamesForStampContextScript(new Handle(target));
    }

    public String[] getActiveProjectNamesForStampContextScript(Handle target) throws PersistenceException {
        // A script that was never stored has no id, so it cannot be referenced; return an empty
        // array without querying.
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();

        // The query is dispatched by method name and parameter types, so this string and the Class
        // array must stay in step with the target method's signature.
        Delegate delegate = new GenericNonPersistentDelegate(StampContextScript.class, "getActiveProjectNamesForStampContextScript", 
            new Class[] { Long.class }, target.getId());

        return (String[])scope.executeDelegate(delegate);
    }
}
