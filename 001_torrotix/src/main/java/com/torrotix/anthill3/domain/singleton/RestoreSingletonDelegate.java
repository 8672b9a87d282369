/*
 * Describes a deferred call for the persistence layer: restoreSingleton, taking one Class
 * parameter, invoked on the target class with that same class as its argument. SingletonFactory
 * hands it to the current unit of work to load a singleton.
 */
package com.torrotix.anthill3.domain.singleton;

import com.torrotix.anthill3.persistence.Delegate;

public class RestoreSingletonDelegate extends Delegate {
    /*--- Member Variables ---*/
    private static final long serialVersionUID = -2289708937708659684L;
    
    private Class clazz = null;
    
    public RestoreSingletonDelegate(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return this.clazz;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        return "restoreSingleton";
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        return new Class[] { Class.class };
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        // Matches the single Class entry returned by getParameterTypes.
        return new Object[] { this.clazz };
    }
}
