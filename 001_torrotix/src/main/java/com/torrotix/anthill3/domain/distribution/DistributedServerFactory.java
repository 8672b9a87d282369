/*
 * Loads DistributedServer objects through the current UnitOfWork: by id, by name, all of them,
 * only the active ones, or the active ones without the primary. Most array results are sorted by
 * name with Persistent.NameComparator. It also provides the agent-usage count that
 * DistributedServer loads lazily, through a delegate that passes the server as an argument.
 */
package com.torrotix.anthill3.domain.distribution;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A single instance is created eagerly, and callers reach it through getInstance.
 */
public class DistributedServerFactory extends Factory {

    //--------------------------------------------------------------------------
    private static DistributedServerFactory instance = new DistributedServerFactory();

    //--------------------------------------------------------------------------
    public static DistributedServerFactory getInstance() {
        return instance;
    }

    //--------------------------------------------------------------------------
    private DistributedServerFactory() {
    }


    //--------------------------------------------------------------------------
    /**
     * Restores a persistent DistributedServer given its id.
     */
    public DistributedServer restore(Long id)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Calls the current unit of work directly with the class and the id.
        return uow.restore(DistributedServer.class, id);
    }


    //--------------------------------------------------------------------------
    /**
     * Restores all persistent DistributedServers in the system.
     */
    public DistributedServer[] restoreAll()
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        DistributedServer result[] = null;
        Persistent[] temp = scope.restoreAll(DistributedServer.class);

        result = new DistributedServer[temp.length];
        // The copy narrows Persistent[] to DistributedServer[]. An element of another type would
        // throw ArrayStoreException.
        System.arraycopy(temp, 0, result, 0, temp.length);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    
    //--------------------------------------------------------------------------
    /**
     * Restores all persistent active DistributedServers in the system.
     */
    public DistributedServer[] restoreAllActive()
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        DistributedServer result[] = null;

        // Selecting the active servers is handed to a generic delegate named restoreAllActive, and
        // that delegate runs in the current unit of work.
        Delegate delegate = new GenericDelegate(DistributedServer.class,
                "restoreAllActive");

        result = (DistributedServer[]) scope.executeDelegate(delegate);

        // The delegate's array is sorted in place by name before it is returned.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    //--------------------------------------------------------------------------
    /**
     * Restores all persistent active DistributedServers in the system, but the main server itself.
     */
    public DistributedServer[] restoreAllActiveExceptMain()
    throws PersistenceException {

        List distServerList = new ArrayList();
        DistributedServer[] distServers = restoreAllActive();
        for (DistributedServer distServer : distServers) {
            // isPrimary tests by name, so only the server named PRIMARY_SERVER_NAME is dropped.
            if (!distServer.isPrimary()) {
                distServerList.add(distServer);
            }
        }
        
        distServers = new DistributedServer[distServerList.size()];
        distServerList.toArray(distServers);

        // The result is sorted by name, the same as restoreAllActive.
        Arrays.sort(distServers, new Persistent.NameComparator());

        return distServers;
    }

    
    //--------------------------------------------------------------------------
    /**
     * Restores a DistributedServer by name.
     */
    public DistributedServer restoreForName(String name)
    throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate =
            new RestoreForNameDelegate(DistributedServer.class, name);
        // The name lookup runs through a RestoreForNameDelegate, and its result is cast directly.
        return (DistributedServer) uow.executeDelegate(delegate);
    }
    
    //--------------------------------------------------------------------------
    Long getAgentsUsingCount(DistributedServer server)
    throws PersistenceException {
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The Class array declares the delegated method's single parameter type, and the server is
        // passed as its argument. The returned Long becomes the cached count in DistributedServer.
        Delegate delegate = 
            new GenericNonPersistentDelegate(DistributedServer.class,
                                             "getAgentsUsingCount",
                                             new Class[] { DistributedServer.class }, 
                                             server);
        return (Long) uow.executeDelegate(delegate);
    }
}
