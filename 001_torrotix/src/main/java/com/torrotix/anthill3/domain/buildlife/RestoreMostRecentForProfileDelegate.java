/*
 * Describes a call to the BuildLife query restoreMostRecentStatusForProfile, taking one profile
 * Handle, for a unit of work to run as a delegate; the four overrides together name its target
 * class, method, parameter types and arguments.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegate that will call the query for the most recent status build life for a profile.
 */
public class RestoreMostRecentForProfileDelegate extends Delegate {

    /** Standard Serial Version UID */
    private static final long serialVersionUID = 5290898985354720287L;

    private Handle profileHandle = null;


    /**
     * Constructor
     */
    public RestoreMostRecentForProfileDelegate(BuildProfile profile) {
        // Keeps a new Handle to the profile rather than the profile itself, the same form the
        // handle constructor accepts.
        this.profileHandle= new Handle(profile);
    }


    /**
     * Constructor
     */
    public RestoreMostRecentForProfileDelegate(Handle profileHandle) {
        this.profileHandle = profileHandle;
    }


    @Override
    public Class getTargetClass() {
        return BuildLife.class;
    }


    @Override
    public String getMethodName() {
        // The method name includes the word Status, which the class name leaves out, so renaming
        // either one does not change the other.
        return "restoreMostRecentStatusForProfile";
    }


    @Override
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }


    @Override
    public Object[] getArguments() {
        return new Object[] { profileHandle };
    }
}
