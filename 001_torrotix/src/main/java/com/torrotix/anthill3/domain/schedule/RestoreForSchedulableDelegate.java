package com.torrotix.anthill3.domain.schedule;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegate that makes the persistence layer run Schedule's "restoreForSchedulable" with one Handle
 * argument. It finds the schedule holding a given schedulable.
 */
public class RestoreForSchedulableDelegate extends Delegate {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 5290898985354720287L;
    
    //**********************************************************************************************
    // instance fields
    //********************************************************************************************** 
    private Handle handle = null;

    
    /**
     * Constructor
     */
    public RestoreForSchedulableDelegate(Schedulable schedulable) {
        super();
        // Only the handle is kept, so the delegate carries no reference to the schedulable object
        // itself.
        handle = new Handle(schedulable);
    }

    /**
     * Constructor
     */
    public RestoreForSchedulableDelegate(Handle handle) {
        super();
        this.handle = handle;
    }

    /**
     * Returns the target class to execute the delegate on.
     *
     * @return Class The target class.
     */
    public Class getTargetClass() {
        return Schedule.class;
    }

    /**
     * Returns the name of the method the delegate executes on the target.
     *
     * @return String The method name
     */
    public String getMethodName() {
        return "restoreForSchedulable";
    }

    /**
     * Returns an array of classes corresponding to the typed parameters of the method executed.
     * This is necessary for the reflective lookup of the appropriate method.
     *
     * @return Class[] The array of parameter classes
     */
    public Class[] getParameterTypes() {
        // Must match the target method's parameter list exactly, because the method is looked up
        // reflectively by name and these types.
        return new Class[] {Handle.class};
    }

    /**
     * Returns the arguments as an array of object instances.
     *
     * @return Object[] The instance arguments
     */
    public Object[] getArguments() {
        return new Object[] {handle};
    }
}
