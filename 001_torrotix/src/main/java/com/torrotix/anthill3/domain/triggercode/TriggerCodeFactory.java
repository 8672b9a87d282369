package com.torrotix.anthill3.domain.triggercode;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 *  Used for looking up TriggerCodes.
 */
public class TriggerCodeFactory extends Factory {
    
    /**
     * One shared instance is created when the class loads. The constructor stays protected so the
     * factory can still be subclassed.
     */
    private static TriggerCodeFactory instance = new TriggerCodeFactory();
    public static TriggerCodeFactory getInstance() { return instance; }
    
    protected TriggerCodeFactory() {
        //no-op
    }
    
    /**
     * Restores a TriggerCode instance. Restores the entire object.
     */
    public TriggerCode restore(Long id) 
    throws PersistenceException {
        // Every method here resolves through the current UnitOfWork, so a scope must be open on
        // the calling thread.
        UnitOfWork scope = UnitOfWork.getCurrent();

        TriggerCode result = scope.restore(TriggerCode.class, id);

        return result;
    }

    /**
     * Restores all TriggerCode instances. Restores the entire object.
     * @see com.torrotix.anthill3.domain.persistent.Factory#restoreAll()
     */
    public TriggerCode[] restoreAll() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        TriggerCode[] result = null;
        // restoreAll returns Persistent[], so each element is cast into a typed array. An element
        // of any other type would throw ClassCastException.
        Persistent[] temp = 
            scope.restoreAll(TriggerCode.class);
        TriggerCode triggerCode = null;

        result = new TriggerCode[temp.length];

        for (int i = 0; i < temp.length; i++) {
            triggerCode = (TriggerCode)temp[i];
            result[i] = triggerCode;
        }

        return result;
    }
    
    /**
     *  Restores a TriggerCode for the given owner.
     *  @return The TriggerCode for the owner, or null if the owner has no id.
     */
    public TriggerCode restoreForOwner(Persistent persistent) 
    throws PersistenceException {
        TriggerCode result = null;
        
        // An owner with no id has never been stored and cannot have a code, so null is returned
        // without a lookup. A null persistent throws NullPointerException.
        if (persistent.getId() != null) {
            result = restoreForOwner(new Handle(persistent));
        }
        
        return result;
    }
    
    /**
     * @param handle The handle of the owner
     * @return The restored trigger code.
     * @throws PersistenceException if an error was encountered when restoring
     */
    public TriggerCode restoreForOwner(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The method name and parameter types pick the lookup this delegate runs, so they must
        // stay in step with it.
        Delegate delegate = 
            new GenericDelegate(
                    TriggerCode.class,
                    "restoreForOwner",
                    new Class[] {Handle.class},
                    handle);
        
        return (TriggerCode)scope.executeDelegate(delegate);
    }
    
    /**
     *  Look up the TriggerCode for the given trigger code.
     */
    public TriggerCode restoreForCode(String code) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The method name and parameter types pick the lookup this delegate runs, so they must
        // stay in step with it.
        Delegate delegate = 
            new GenericDelegate(
                    TriggerCode.class,
                    "restoreForCode",
                    new Class[] {String.class},
                    code);
        
        return (TriggerCode)scope.executeDelegate(delegate);
    }
}
