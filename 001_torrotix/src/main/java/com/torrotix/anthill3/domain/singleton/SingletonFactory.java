/*
 * Loads singleton persistent objects and relays persistence events to listeners. Subclasses call
 * the generic restore with their concrete class. It wraps the class in a RestoreSingletonDelegate,
 * runs it on the unit of work current for the caller, and casts the returned object.
 */
package com.torrotix.anthill3.domain.singleton;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.persistence.UnitOfWork;

public abstract class SingletonFactory extends Factory implements PersistentFactoryEventSource {
    
    /**
     * Created once per factory with this factory as its source; listener registration and both
     * fire methods forward here.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);
    
    
    protected SingletonFactory() {
    }
    
    protected <T extends Singleton> T restore(Class<T> clazz) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        T result = null;
        
        RestoreSingletonDelegate delegate = new RestoreSingletonDelegate(clazz);
        // Class.cast throws ClassCastException if the unit of work returns an object of another
        // type, and passes a null result through as null.
        result = clazz.cast(uow.executeDelegate(delegate));
        
        return result;
    }
    
    
    public abstract Singleton restore() throws PersistenceException;

    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }


    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    
    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }

    
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }
}
