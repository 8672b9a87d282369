/*
 * Singleton factory for repository triggers that reads them through the current unit of work,
 * either by id, all at once, or by the repository they belong to. The repository lookup runs a
 * named persistence delegate with the repository's handle. Listener registration and stored or
 * deleted events are forwarded to a shared event support object.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class RepositoryTriggerFactory extends Factory implements PersistentFactoryEventSource {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static RepositoryTriggerFactory instance = new RepositoryTriggerFactory();

    public static RepositoryTriggerFactory getInstance() {
        return instance;
    }

    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);

    protected RepositoryTriggerFactory() {
        super();
    }

    /**
     * Uses the unit of work bound to the calling thread, so one must be current.
     */
    public RepositoryTrigger restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RepositoryTrigger result = scope.restore(RepositoryTrigger.class, id);

        return result;
    }
    
    public RepositoryTrigger[] restoreAll()
            throws PersistenceException {
        // get current unit of work
        UnitOfWork scope = UnitOfWork.getCurrent();

        // restore all of this class of Persistent
        RepositoryTrigger[] result = null;
        Persistent[] temp = scope.restoreAll(
                RepositoryTrigger.class);

        // set to the result
        RepositoryTrigger agent = null;
        // Copies the untyped array element by element into a typed array of the same length.
        result = new RepositoryTrigger[temp.length];
        for (int i = 0; i < temp.length; i++ ) {
            agent = (RepositoryTrigger) temp[i];
            result[i] = agent;
        }

        return result;
    }
    

    public RepositoryTrigger restoreForRepository(Repository repository) throws PersistenceException {
        RepositoryTrigger result = null;
        
        // A repository without an id has not been stored, so null is returned without querying.
        if (repository.getId() != null) {
            result = restoreForRepository(new Handle(repository));
        }
        
        return result;
    }
    
    public RepositoryTrigger restoreForRepository(Handle handle) throws PersistenceException {
        RepositoryTrigger result = null;

        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate names the lookup method and its single Handle parameter type, and the
        // persistence layer runs it inside the current unit of work.
        Delegate delegate =
            new GenericDelegate(
                RepositoryTrigger.class,
                "restoreForRepository",
                new Class[] { Handle.class },
                handle);
        result = (RepositoryTrigger) scope.executeDelegate(delegate);

        return result;
    }

    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    /**
     * Fire methods let callers notify all registered listeners through the shared event support.
     */
    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }

    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }

}
