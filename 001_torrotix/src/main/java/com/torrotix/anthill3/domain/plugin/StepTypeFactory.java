/*
 * A singleton factory that restores StepType objects through the current UnitOfWork: one by id,
 * all of them, or those belonging to one plugin. The plugin lookup and the deprecated tag lookup
 * each run as a named delegate method on StepType. Both delegate lookups first reject a null
 * argument with IllegalArgumentException and an unsaved one, meaning one with a null id, with
 * IllegalStateException, before any delegate runs.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.collections.PersistentSet;

public class StepTypeFactory extends Factory {

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final StepTypeFactory instance = new StepTypeFactory();
    
    public static StepTypeFactory getInstance() {
        return instance;
    }

    protected StepTypeFactory() {
        // exists for disallowing use of constructor.
    }
    
    public StepType restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent() ;
        StepType result = scope.restore(StepType.class, id);
        return result;
    }
    
    public StepType[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent() ;
        Persistent[] temp = scope.restoreAll(StepType.class);
        // The unit of work returns a Persistent array, which cloneArrayAs copies into a StepType
        // array.
        return cloneArrayAs(temp, StepType[].class);
    }
    
    @SuppressWarnings("unchecked")
    @Deprecated
    protected PersistentSet<String> restoreTagsForStepType(StepType stepType) throws PersistenceException {
        if (stepType == null) {
            throw new IllegalArgumentException("Step Type must not be null");
        }
        if (stepType.getId() == null) {
            throw new IllegalStateException("Step Type is not saved yet");
        }
        // Names the delegate method restoreTagsForStepType on StepType, with the step type as its
        // only argument. The result is cast unchecked to a set of strings.
        Delegate delegate = new GenericNonPersistentDelegate(StepType.class, 
            "restoreTagsForStepType", new Class[] {StepType.class}, stepType);
        return (PersistentSet<String>)UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public StepType[] restoreAllForPlugin(Plugin plugin) throws PersistenceException {
        if (plugin == null) {
            throw new IllegalArgumentException("Step Type must not be null");
        }
        if (plugin.getId() == null) {
            throw new IllegalStateException("Step Type is not saved yet");
        }
        // Runs the delegate method restoreAllForPlugin on StepType, with the plugin as its only
        // argument, and casts the result straight to StepType[].
        Delegate delegate = new GenericDelegate(StepType.class, 
            "restoreAllForPlugin", new Class[] {Plugin.class}, plugin);
        return (StepType[])UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
