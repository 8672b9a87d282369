/*
 * Asks the persistence layer to run Dependency.restoreAllForBuildProfile for one build profile.
 * The profile is held only as a Handle, and both constructors end up storing one.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegate that restores all dependencies of a build profile.
 */
public class RestoreAllForBuildProfileDelegate extends Delegate {
    private static final long serialVersionUID = 170397782005475846L;
    
    private Handle handle = null;
    
    public RestoreAllForBuildProfileDelegate(Handle handle) {
        this.handle = handle;
    }
    
    /**
     * The parameter named execution is the build profile; it is wrapped in a new Handle.
     */
    public RestoreAllForBuildProfileDelegate(BuildProfile execution) {
        this(new Handle(execution));
    }
    

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreAllForBuildProfile";
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // One Handle parameter, matching the single argument that getArguments returns.
        return new Class[] {
            Handle.class,
        };
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] {
            handle,
        };
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        // The target is Dependency, not BuildProfile, because the restore method is looked up on
        // Dependency.
        return Dependency.class;
    }
    
}
