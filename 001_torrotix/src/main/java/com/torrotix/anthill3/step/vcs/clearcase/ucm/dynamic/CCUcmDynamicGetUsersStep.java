/*
 * Declares a get-users step for a dynamic UCM source, built from a get-users step config. Its
 * accessor reads the source config from the job trace's build profile and casts it to the dynamic
 * UCM type.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;

/**
 * Get Users step.
 */
public class CCUcmDynamicGetUsersStep extends GetUsersStep {

    private static final long serialVersionUID = 7849675620843928135L;

    public CCUcmDynamicGetUsersStep(CCUcmDynamicGetUsersStepConfig stepConfig) {
        super();
    }
    
    /**
     * Fails with a ClassCastException when the build profile's source config is of another type.
     */
    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }
    
    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
    throws CommandException {

        getExecutor().getSession();
        
        throw new UnsupportedOperationException("TODO");
        
    }
}
