package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Singleton whose only instance is created eagerly when the class loads.
 */
public class SystemFunctionFactory extends Factory {

    private static SystemFunctionFactory instance = 
        new SystemFunctionFactory();

    /**
     * Constructor
     */
    private SystemFunctionFactory() {
    }

    /**
     * Get the single instance
     * @return SystemFunctionFactory instance
     */
    public static SystemFunctionFactory getInstance() {
        return instance;
    }
    
    /**
     * Restore the given Function.
     * 
     * @param id The id of the Function to restore.
     * @return a function restored from the given id.
     * @throws PersistenceException
     */
    public SystemFunction restore(Long id) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(SystemFunction.class, id);
    }
    
    /**
     * Restore all Functions, sorted by name.
     * 
     * @return an empty array or an array with functions.
     * @throws PersistenceException
     */
    public SystemFunction[] restoreAll() 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The restored result is converted to SystemFunction[] before sorting. No stored functions
        // gives an empty array.
        SystemFunction[] result = cloneArrayAs(
                scope.restoreAll(SystemFunction.class), 
                SystemFunction[].class);
        
        // Orders the result by name for callers, not by id.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
}
