/*
 * Describes a call that restores every property of one build life, identified by a single handle.
 * The target class, method name, one Handle parameter type and one-element argument array together
 * name the method and its input. handleResult passes the raw result back unchanged and leaves the
 * unit of work untouched.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Delegates the restoration of all properties of a build life
 */
public class RestorePropertiesForBuildLifeDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;

    private Handle handle = null;
    
    /**
     * @param buildLife
     */
    public RestorePropertiesForBuildLifeDelegate(BuildLife buildLife) {
        // The build life is reduced to its handle, so only the handle is held and passed on as the
        // call argument.
        handle = new Handle(buildLife);
    }
    
    /**
     * @param handle
     */
    public RestorePropertiesForBuildLifeDelegate(Handle handle) {
        this.handle = handle;
    }

    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return BuildLife.class;
    }
    
    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        return "restoreAllBuildLifeProps";
    }

    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // Must match getArguments in length and order: exactly one Handle.
        return new Class[]{Handle.class};
    }

    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return new Object[]{handle};
    }
    
    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.anthill3.persistence.UnitOfWork)
     */
    public Object handleResult(Object result, UnitOfWork uow) {
        return result;
    }
}
