/*
 * Singleton that reads PersistentLock records through the current thread's UnitOfWork, either one
 * by id or all at once.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class PersistentLockFactory extends Factory {

    private static PersistentLockFactory instance = new PersistentLockFactory();

    public static PersistentLockFactory getInstance() {
        return instance;
    }


    /**
     * Constructor
     *
     */
    private PersistentLockFactory() {
    }


    public PersistentLock restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        PersistentLock result = scope.restore(PersistentLock.class, id);

        return result;
    }

    public PersistentLock[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
                
        // The unit of work returns a Persistent[], which cannot be cast to PersistentLock[].
        // Copying into a presized array of the right type gives a typed result, and any element of
        // another class would raise ArrayStoreException.
        Persistent[] temp = scope.restoreAll(PersistentLock.class);
        PersistentLock[] result = new PersistentLock[temp.length];
        Arrays.asList(temp).toArray(result);
        return result;
    }
}
