/*
 * Singleton factory that loads CleanupConfig objects through the current UnitOfWork: by id, by
 * name, all of them, or all for one status group. Each method calls UnitOfWork.getCurrent(), so it
 * depends on a unit of work being active for the calling code.
 */
package com.torrotix.anthill3.domain.cleanup;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class CleanupConfigFactory extends Factory {
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static CleanupConfigFactory instance = new CleanupConfigFactory();

    public static CleanupConfigFactory getInstance() {
        return instance;
    }


    protected CleanupConfigFactory() {
        super();
    }


    public CleanupConfig restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        CleanupConfig result = scope.restore(CleanupConfig.class, id);
        return result;
    }

    public CleanupConfig restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The name lookup runs as a delegate inside the current unit of work.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(CleanupConfig.class, name);
        CleanupConfig result = (CleanupConfig)scope.executeDelegate(delegate);
        return result;
    }

    public CleanupConfig[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        CleanupConfig[] result = null;
        Persistent[] temp = scope.restoreAll(CleanupConfig.class);
        result = new CleanupConfig[temp.length];
        // restoreAll returns Persistent[], so its elements are copied into a correctly typed
        // array.
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }
    
    public CleanupConfig[] restoreAllForStatusGroup(StatusGroup statusGroup) throws PersistenceException {
        CleanupConfig[] result = null;
        // A group with a null id has no stored configs, so an empty array is returned without
        // querying.
        if (statusGroup.getId() == null) {
            result = new CleanupConfig[0];
        }
        else {
            result = restoreAllForStatusGroup(new Handle(statusGroup));
        }
        return result;
    }

    public CleanupConfig[] restoreAllForStatusGroup(Handle handle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Passes the method name, its parameter types and the handle to the delegate, which the
        // unit of work executes.
        GenericDelegate delegate = new GenericDelegate(CleanupConfig.class, "restoreAllForStatusGroup", new Class[] { Handle.class }, handle);
        CleanupConfig[] result = null;
        result = (CleanupConfig[])scope.executeDelegate(delegate);
        return result;
    }
}
