/*
 * Describes the BuildLife query restoreForJobTrace, which takes one job trace Handle, for a unit
 * of work to execute as a delegate; the target class, method name, parameter types and arguments
 * returned below must agree with each other for that call to be described correctly.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegate that will call the query for the build lives of a JobTrace.
 */
public class RestoreForJobTraceDelegate extends Delegate {

    /** Standard Serial Version UID */
    private static final long serialVersionUID = 5290898985354720287L;

    private Handle jobTraceHandle = null;


    /**
     * Constructor
     */
    public RestoreForJobTraceDelegate(JobTrace jobTrace) {
        // Chains to the handle constructor, so either way only a Handle to the job trace is
        // stored.
        this(new Handle(jobTrace));
    }


    /**
     * Constructor
     */
    public RestoreForJobTraceDelegate(Handle jobTraceHandle) {
        this.jobTraceHandle = jobTraceHandle;
    }


    @Override
    public Class getTargetClass() {
        return BuildLife.class;
    }


    @Override
    public String getMethodName() {
        return "restoreForJobTrace";
    }


    @Override
    public Class[] getParameterTypes() {
        // The single Handle type here matches the single argument from getArguments.
        return new Class[] { Handle.class };
    }


    @Override
    public Object[] getArguments() {
        return new Object[] { jobTraceHandle };
    }
}
