/*
 * Describes a call for the persistence layer to run: the method restoreAllJobTraceProps on the
 * class taken from a job trace's handle, with that handle as its only argument. The call's result
 * is passed back unchanged.
 */
package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class RestorePropertiesForJobTraceDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;

    private Handle handle = null;

    public RestorePropertiesForJobTraceDelegate(JobTrace jobTrace) {
        handle = new Handle(jobTrace);
    }
    
    public RestorePropertiesForJobTraceDelegate(Handle handle) {
        this.handle = handle;
    }
    
    public Handle getJobTraceHandle() {
        return handle;
    }

    public Class getTargetClass() {
        return handle.getTargetClass();
    }
    
    public String getMethodName() {
        return "restoreAllJobTraceProps";
    }

    /**
     * The single Handle type here has to match the single handle that getArguments supplies.
     */
    public Class[] getParameterTypes() {
        return new Class[] {Handle.class};
    }

    public Object[] getArguments() {
        return new Object[] {handle};
    }
    
    public Object handleResult(Object result, UnitOfWork uow) {
        return result;
    }
}
