package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * A Delegate that retrieves all objects of the target class belonging to a Project
 * 
 */
public class RestoreAllForProjectDelegate extends Delegate {
    private static final long serialVersionUID = 170397782005475846L;
    
    private Handle handle = null;
    private Class targetClass = null;
    
    /**
     * Constructor
     * 
     * @param handle
     *            Handle The handle of the Project instance that owns the
     *            objects we want
     * 
     * @param targetClass
     *            Class The type of objects we want
     */
    public RestoreAllForProjectDelegate(Handle handle, Class targetClass) {
        this.handle = handle;
        this.targetClass = targetClass;
    }
    
    public Handle getProjectHandle() {
        return handle;
    }
    
    public Class getTargetClass() {
        return targetClass;
    }
    
    /**
     * Method name, parameter types and arguments must agree: a restoreAllForProject taking one
     * Handle, called with the project handle. The target class is not passed as an argument.
     */
    public String getMethodName() {
        return "restoreAllForProject";
    }
    
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }
    
    public Object[] getArguments() {
        return new Object[] { handle };
    }
}
