package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Restore all the JobTrace objects for a given buildfile life.
 */
public class RestoreArrayForBuildLifeDelegate
    extends Delegate {

    /**
     * Non-Transient fields
     */
    private static final long serialVersionUID = 1L;
    /**
     * All four fields are serialized with the delegate and passed on to the target method.
     */
    private Class jobTraceClass = null;
    private Handle handle = null;
    private int start = 0;
    private int count = 0;

    /**
     * Constructor.
     *
     * @param jobTraceClass the job trace class to restore
     * @param handle the handle of the buildfile life
     * @param start the start of the range
     * @param count the number of elements in the range
     */
    public RestoreArrayForBuildLifeDelegate(Class jobTraceClass, Handle handle, int start, int count) {
        this.jobTraceClass = jobTraceClass;
        this.handle = handle;
        this.start = start;
        this.count = count;
    }


    /**
     * @return the jobTraceClass
     */
    @Override
    public Class getTargetClass() {
        return this.jobTraceClass;
    }


    /**
     * @return the name of the method
     */
    @Override
    public String getMethodName() {
        // getMethodName, getParameterTypes and getArguments must agree:
        // restoreAllForBuildLife(Handle, int, int) on jobTraceClass.
        return "restoreAllForBuildLife";
    }


    /**
     * @return the array of class params
     */
    @Override
    public Class[] getParameterTypes() {
        return new Class[] {Handle.class, int.class, int.class};
    }


    /**
     * @return the array of argument values
     */
    @Override
    public Object[] getArguments() {
        // start and count are autoboxed to Integer; their order must match getParameterTypes().
        return new Object[] {this.handle, this.start, this.count};
    }
}
