package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.persistent.PersistentRegistrar;
import com.torrotix.anthill3.domain.persistent.PersistentRegistrarProvider;

import java.io.Serializable;

/**
 * The implementation used to provide a {@link PersistentRegistrar} to allow {@link Persistent}
 * objects to be created in the current scope.
 * 
 *
 */
public class UnitOfWorkPersistentRegistrarProvider implements PersistentRegistrarProvider, Serializable {
    /**
     * Allow object to be recreated in a new JVM.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The singleton instance
     */
    private static final UnitOfWorkPersistentRegistrarProvider instance = new UnitOfWorkPersistentRegistrarProvider();
    
    /**
     * Gets the singleton instance.
     */
    public static UnitOfWorkPersistentRegistrarProvider getInstance() {
        // One shared instance that holds no state of its own.
        return instance;
    }
    
    /**
     * Gets the current scope as the instance
     */
    public PersistentRegistrar getPersistentRegistrar() {
        // Resolved on every call from the caller's thread, not when the provider was made, so a
        // deserialized provider still uses the current scope.
        return UnitOfWork.getCurrent();
    }
}
