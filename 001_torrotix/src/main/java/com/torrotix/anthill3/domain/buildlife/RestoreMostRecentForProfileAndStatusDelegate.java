/*
 * Packages a request to find the most recent build life of a build profile that carries a given
 * status, described as a call: target class, method name, parameter types and arguments. Both
 * constructors reduce their inputs to three handles. The object constructor wraps each domain
 * object in a Handle, while the handle constructor stores the handles as given. getParameterTypes
 * and getArguments must stay aligned: three Handle slots in the order current build life, profile,
 * status.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegates the lookup of the most recent build life of a profile with a given status
 */
public class RestoreMostRecentForProfileAndStatusDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;

    /**
     * Stays null when no current build life is supplied, and is still passed as the first argument
     * in that case.
     */
    private Handle currentBuildLifeHandle = null;
    private Handle profileHandle = null;
    private Handle statusHandle = null;
    
    /**
     * @param buildLife
     * @param profile
     * @param status
     */
    public RestoreMostRecentForProfileAndStatusDelegate(BuildLife buildLife,
            BuildProfile profile, Status status) {
        // A null build life is allowed and leaves the handle null, whereas profile and status are
        // wrapped without any check.
        if (buildLife != null) {
            currentBuildLifeHandle = new Handle(buildLife);
        }
        profileHandle = new Handle(profile);
        statusHandle = new Handle(status);
    }
    
    /**
     * @param buildLifeHandle
     * @param profileHandle
     * @param statusHandle
     */
    public RestoreMostRecentForProfileAndStatusDelegate(Handle buildLifeHandle,
            Handle profileHandle, Handle statusHandle) {
        this.currentBuildLifeHandle = buildLifeHandle;
        this.profileHandle = profileHandle;
        this.statusHandle = statusHandle;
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
        return "restoreMostRecentStatusForProfileAndStatus";
    }

    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // Three Handle types, matching the three-element array from getArguments in length and
        // order.
        return new Class[]{Handle.class, Handle.class, Handle.class};
    }

    /** 
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return new Object[]{currentBuildLifeHandle, profileHandle, statusHandle};
    }
}
