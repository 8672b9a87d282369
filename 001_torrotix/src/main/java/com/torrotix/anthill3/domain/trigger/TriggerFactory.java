/*
 * Restores triggers through the current UnitOfWork, either directly by class and id or by passing
 * delegates that name a Trigger method to run. Project and workflow lookups accept either the
 * domain object or its Handle. The object forms return an empty array when the id is null, and
 * otherwise wrap the object in a Handle and call the Handle form. Listener registration and stored
 * or deleted notifications are forwarded to a PersistentFactoryEventSupport. Callers reach the
 * static instance through getInstance.
 */
package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory for working with triggers.
 */
public class TriggerFactory extends Factory implements PersistentFactoryEventSource {
    
    /**
     * The singleton instance of this factory.
     */
    private static TriggerFactory instance = new TriggerFactory();
    
    /**
     * Gets the singleton instance of this factory.
     */
    public static TriggerFactory getInstance() {
        return instance;
    }
    
    /**
     * Created with this factory as the event source that it reports for.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);
    
    /**
     * Constructor - protected so it can't be called externally.
     */
    protected TriggerFactory() {
    }
    
    /**
     * Restores the trigger with the given id.
     */
    public Trigger restore(Long id) 
        throws PersistenceException {
        // Uses whatever UnitOfWork getCurrent returns at call time, as every restore method here
        // does.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Trigger.class, id);
    }
    
    /**
     * Restores all the trigger
     */
    public Trigger[] restoreAll()
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Trigger[] result = null;
        
        // Copied element by element into a Trigger[]; an element that is not a Trigger raises
        // ClassCastException.
        Persistent[] temp = scope.restoreAll(Trigger.class);
        
        Trigger trigger = null;
        result = new Trigger[temp.length];
        for (int i = 0; i < temp.length; i++) {
            trigger = (Trigger) temp[i];
            result[i] = trigger;
        }
        
        return result;
    }
    
    /**
     * Restores all event triggers.
     */
    public EventTrigger[] restoreAllEventTriggers() 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Names Trigger.restoreAllEventTriggers, which takes no parameters and so has no
        // arguments.
        GenericDelegate delegate =
            new GenericDelegate(
                    Trigger.class,
                    "restoreAllEventTriggers",
                    new Class[0]);
        
        Persistent[] temp = (Persistent[]) scope.executeDelegate(delegate);
        
        EventTrigger[] result = 
                new EventTrigger[temp.length];
        // The result array already has temp.length slots, so toArray fills it in place; an element
        // that is not an EventTrigger raises ArrayStoreException.
        Arrays.asList(temp).toArray(result);
        
        return result;
    }
    
    public Trigger[] restoreAllForProject(Project project)
        throws PersistenceException {
        Trigger[] result = null;
        
        // A project with a null id returns an empty array without any persistence call; a null
        // project raises NullPointerException here.
        if (project.getId() == null) {
            result = new Trigger[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        
        return result;

    }
    
    public Trigger[] restoreAllForProject(Handle handle)
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Trigger[] result = null;
        
        RestoreAllForProjectDelegate del = 
            new RestoreAllForProjectDelegate(handle);
        // The delegate targets Trigger.restoreAllForProject, with the handle as its single
        // argument.
        result = (Trigger[]) scope.executeDelegate(del);
        
        return result;
    }
    
    public Trigger[] restoreAllForWorkflow(Workflow workflow)
        throws PersistenceException {
        Trigger[] result = null;
        
        // Applies the same null-id rule as restoreAllForProject.
        if (workflow.getId() == null) {
            result = new Trigger[0];
        }
        else {
            result = restoreAllForWorkflow(new Handle(workflow));
        }
        
        return result;

    }
    
    public Trigger[] restoreAllForWorkflow(Handle handle)
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Matches RestoreAllForWorkflowDelegate in class, method name and parameter type, but is
        // built through GenericDelegate.
        Delegate delegate = 
                new GenericDelegate(
                        Trigger.class, 
                        "restoreAllForWorkflow",
                        new Class[] {Handle.class},
                        handle);
        Trigger[] result = (Trigger[]) scope.executeDelegate(delegate);
        
        return result;
    }

    /**
     * Listener management and event firing all forward to eventSupport.
     */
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
