package com.torrotix.anthill3.domain.eventscript;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * A persistence factory for scripts.
 */
public class ScriptFactory extends Factory implements PersistentFactoryEventSource {
    
    /**
     * Eager singleton. The constructor is protected, so callers go through getInstance.
     */
    private static ScriptFactory instance = new ScriptFactory();
    
    /**
     * Singleton access.
     * 
     * @return the instance of this factory.
     */
    public static ScriptFactory getInstance() {
        return instance;
    }
    
    /** Event support */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);
    
    /**
     * Constructor.
     */
    protected ScriptFactory() {
    }
    
    /**
     * Restores the script's instance for the input id.
     * 
     * @param id the id of the element to restore.
     * @return the corresponding instance.
     * @throws PersistenceException if the object is not found.
     */
    public Script restore(Long id) 
    throws PersistenceException {
        // Uses the current unit of work, so this must be called inside one.
        UnitOfWork scope = UnitOfWork.getCurrent();
        Script result = scope.restore(Script.class, id);
        
        return result;
    }
    
    /**
     * Restores all script instances. These objects are sorted by name.
     * 
     * @throws PersistenceException
     */
    public Script[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(
            Script.class);

        // restoreAll returns Persistent[], so the elements are copied into a Script[] before being
        // sorted by name.
        Script[] result = new Script[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Restores a script instance for the input name.
     * 
     * @param name the name of the object to restore.
     * @return the corresponding instance or <code>null</code> if not found.
     * @throws PersistenceException
     */
    public Script restoreForName(String name) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Script.class, name);
        // Returns null when no script has this name, as documented above.
        Script result = (Script) scope.executeDelegate(delegate);

        return result;
    }
    
     /**
     * @return an array of all the Project names with "deleted" flag as false for an eventScript handle.
     */
    public String[] getActiveProjectNamesForEventScript(Script target) 
    throws PersistenceException {
        return getActiveProjectNamesForEventScript(new Handle(target));
    }

    /**
     * @return an array of all the Project names with "deleted" flag as false for an eventScript handle.
     */
    public String[] getActiveProjectNamesForEventScript(Handle target) 
    throws PersistenceException {
        // An unsaved script has no id and cannot be referenced yet. It returns an empty array
        // without a query, which lets Script.delete proceed.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate looks up the method by this name and a single Long parameter. Both must
        // match the persistence-side method, or the call fails at run time.
        Delegate delegate = new GenericNonPersistentDelegate(
            Script.class,
            "getActiveProjectNamesForEventScript", 
            new Class[] { Long.class }, 
            target.getId());
        Object result = scope.executeDelegate(delegate);

        // Script.delete reads the length of this array, so the delegate is expected to return an
        // array rather than null.
        return (String[]) result;
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#addPersistentFactoryEventListener(PersistentFactoryEventListener)
     */
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        // Listener handling is delegated to eventSupport, which is created with this factory as
        // the event source.
        eventSupport.addPersistentFactoryEventListener(listener);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#removePersistentFactoryEventListener(PersistentFactoryEventListener)
     */
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#firePersistentDeleted(Persistent)
     */
    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#firePersistentStored(Persistent)
     */
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }
}
