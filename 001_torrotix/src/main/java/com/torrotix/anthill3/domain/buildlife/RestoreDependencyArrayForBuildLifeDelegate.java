/*
 * Describes one query on BuildLife, restoreDependencyArrayForBuildLife taking a single build life
 * Handle, for a unit of work to execute as a delegate; the four overrides together give the target
 * class, method name, parameter types and arguments of that call.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegate that will call the query for the dependency array of a BuildLife.
 */
public class RestoreDependencyArrayForBuildLifeDelegate extends Delegate {

    /** Standard Serial Version UID */
    private static final long serialVersionUID = 5290898985354720287L;

    private Handle handle = null;


    /**
     * Constructor
     */
    public RestoreDependencyArrayForBuildLifeDelegate(BuildLife buildLife) {
        // Only a handle to the build life is kept, the same form the other constructor takes.
        handle = new Handle(buildLife);
    }


    /**
     * Constructor
     */
    public RestoreDependencyArrayForBuildLifeDelegate(Handle handle) {
        this.handle = handle;
    }


    @Override
    public Class getTargetClass() {
        return BuildLife.class;
    }


    @Override
    public String getMethodName() {
        return "restoreDependencyArrayForBuildLife";
    }


    @Override
    public Class[] getParameterTypes() {
        // Must stay in step with getArguments: one Handle type for the one handle argument.
        return new Class[] { Handle.class };
    }


    @Override
    public Object[] getArguments() {
        return new Object[] { this.handle };
    }
}
