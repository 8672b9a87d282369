/*
 * Describes one call to restoreAllBuildRequestProps, with the request's Handle as its only
 * argument, for a UnitOfWork to execute. BuildRequestFactory.lazyRestorePropertiesForBuildRequest
 * builds one from a request and casts the result to a PersistentHashMap. The method name,
 * parameter types and arguments must stay consistent with one another.
 */
package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class RestorePropertiesForBuildRequestDelegate
        extends Delegate {
    /**
     * UID for serialization
     */
    private static final long serialVersionUID = 5290898985354720287L;
    
    /**
     * Identifies the request; both constructors set it, either by wrapping a request in a new
     * Handle or by taking an existing handle as given.
     */
    private Handle handle = null;
    
    public RestorePropertiesForBuildRequestDelegate(BuildRequest buildRequest) {
        handle = new Handle(buildRequest);
    }
    
    public RestorePropertiesForBuildRequestDelegate(Handle handle) {
        this.handle = handle;
    }
    
    public Handle getBuildRequestHandle() {
        return handle;
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        // The target class is whatever the handle reports, not a fixed BuildRequest.class.
        return handle.getTargetClass();
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreAllBuildRequestProps";
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // Must match getArguments: one Handle.
        return new Class[]{Handle.class};
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[]{handle};
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object,
     *      com.torrotix.anthill3.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // Passes the result through unchanged; the factory does the cast to PersistentHashMap.
        return result;
    }
}
