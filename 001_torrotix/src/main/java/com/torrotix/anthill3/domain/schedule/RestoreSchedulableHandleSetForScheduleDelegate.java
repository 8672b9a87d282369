/*
 * Describes a reflective call to a method named restoreSchedulableHandleSet on Schedule, taking a
 * single Handle to a schedule. ScheduleFactory runs it through the current UnitOfWork when a
 * schedule's handle set is first needed. It casts the returned object to a PersistentHashSet of
 * Handles. handleResult passes that object back unchanged.
 */
package com.torrotix.anthill3.domain.schedule;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class RestoreSchedulableHandleSetForScheduleDelegate extends Delegate {
    
    /** serialVersionUID */
    private static final long serialVersionUID = 5290898985354720287L;

    //**********************************************************************************************
    // instance fields
    //********************************************************************************************** 
    private Handle handle = null;

    
    /**
     * Constructor
     * @param schedule
     */
    public RestoreSchedulableHandleSetForScheduleDelegate(Schedule schedule) {
        super();
        // The schedule is wrapped in a new Handle, while the other constructor uses the given
        // handle as it is.
        handle = new Handle(schedule);
    }
    
    /**
     * Constructor
     * @param handle
     */
    public RestoreSchedulableHandleSetForScheduleDelegate(Handle handle) {
        super();
        this.handle = handle;
    }


    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return Schedule.class;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreSchedulableHandleSet";
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // Must match getArguments in count, order and type, because these parameter classes are
        // used to look up the method.
        return new Class[] {Handle.class};
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] {handle};
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.anthill3.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork unitOfWork) {
        // Nothing is converted or registered with the unit of work, so the caller receives the raw
        // result.
        return result;
    }
}
