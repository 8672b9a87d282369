package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.persistence.Delegate;

public class RestoreForNameDelegate extends Delegate {
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 5290898985354720287L;
    
    private Class targetClass = null;
    private String name = null;
    
    /**
     * Constructor.
     * 
     * @param targetClass    the class to restore
     * @param name           the name to restore
     */
    public RestoreForNameDelegate(Class targetClass, String name) {
        this.targetClass = targetClass;
        this.name = name;
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return targetClass;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        // Names the method to invoke on targetClass. getParameterTypes and getArguments must keep
        // the same length and order.
        return "restoreForName";
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // A single String parameter, matched by the single name argument.
        return new Class[] { String.class };
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return  new Object[] {name };
    }
}
