/*
 * Loads Proxy objects through the current UnitOfWork, either one by id or all at once, and is used
 * through one shared instance created when the class loads.
 */
package com.torrotix.anthill3.domain.proxy;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ProxyFactory 
extends Factory {
    private static ProxyFactory instance = new ProxyFactory();
    
    public static ProxyFactory getInstance() {
        return instance;
    }

    public Proxy restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Proxy result = scope.
                restore(Proxy.class, id);

        return result;
    }
    public Proxy[] restoreAll() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Proxy result[] = null;
        Persistent []temp = scope.
                restoreAll(Proxy.class);
        // The unit of work returns a Persistent array, so its elements are copied into a Proxy
        // array (System.arraycopy throws ArrayStoreException if one is not a Proxy) and then
        // ordered by Persistent.NameComparator.
        result = new Proxy[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
}
