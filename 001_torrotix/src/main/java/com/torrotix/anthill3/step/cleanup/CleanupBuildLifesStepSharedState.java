/*
 * Holds everything the three cleanup phases exchange during one perform call: the inputs fixed at
 * creation, the flags and shortest expiration that init derives, the three action lists that
 * collect fills and clean drains, and the aborted flag. The phases run in sequence on one thread,
 * while abort may set aborted from another.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.services.jobs.StepExecutor;

import java.util.ArrayList;
import java.util.List;

//**************************************************************************************************
class CleanupBuildLifesStepSharedState {
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    final StepExecutor stepExecutor;
    final CleanupConfig cleanupConfig;
    final BuildProfile profile;
    /**
     * The process start time against which all ages and safe dates are computed.
     */
    final long processStartMillis;
    
    /**
     * Plain ArrayLists filled by collect and only read by clean afterwards, so they rely on that
     * order rather than on locking.
     */
    final List <BuildLife> toArchiveList = new ArrayList<BuildLife>();
    final List <BuildLife> toInactivateList = new ArrayList<BuildLife>();
    final List <BuildLife> toDeleteList = new ArrayList<BuildLife>();
    
    /**
     * Written by init and read by collect; shortestExpiration is in days.
     */
    volatile boolean skipInactive;
    volatile boolean skipArchived;
    volatile int shortestExpiration;
    /**
     * Set by init for never-clean-up policies or by the step's abort, and checked by every phase.
     */
    volatile boolean aborted;
    
    //----------------------------------------------------------------------------------------------
    CleanupBuildLifesStepSharedState(StepExecutor executor, CleanupConfig cleanupConfig, BuildProfile profile, long processStartMillis) {
        super();
        
        this.stepExecutor = executor;
        this.cleanupConfig = cleanupConfig;
        this.profile = profile;
        this.processStartMillis = processStartMillis;
    }
}
