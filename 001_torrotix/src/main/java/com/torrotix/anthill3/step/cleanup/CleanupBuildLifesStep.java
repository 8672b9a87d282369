/*
 * Cleans up old build lives of one build profile according to a cleanup configuration, as a
 * workflow step. perform builds a fresh shared state and runs three phases on it in order: init
 * derives flags and the shortest expiration, collect fills the archive, inactivate and delete
 * lists, and clean executes them. Every phase reads and writes the same state object, and abort0
 * sets its aborted flag so that a running phase stops early.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class CleanupBuildLifesStep extends Step {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    static Logger log = Logger.getLogger(CleanupBuildLifesStep.class);
    
    /**
     * 60 * 60 * 1000 = 3,600,000 ms. Both constants are package-visible and are also used by the
     * init and collect phases.
     */
    static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final CleanupConfig cleanupConfig;
    private final BuildProfile profile;
    /**
     * Replaced on each perform call and read by abort0, which may run on another thread, hence
     * volatile.
     */
    private volatile CleanupBuildLifesStepSharedState state;
    
    //----------------------------------------------------------------------------------------------
    public CleanupBuildLifesStep(CleanupConfig cleanupConfig, BuildProfile profile) {
        super();
        this.cleanupConfig = cleanupConfig;
        this.profile = profile;
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void perform() throws CommandException {
        try {
            // Captured once so that every age and expiration in all three phases is measured
            // against the same instant.
            long nowMillis = System.currentTimeMillis();
            
            this.state = new CleanupBuildLifesStepSharedState(
                    this.getExecutor(), this.cleanupConfig, this.profile, nowMillis);
        
            CleanupBuildLifesStepInit init = 
                new CleanupBuildLifesStepInit(this.state);
            
            CleanupBuildLifesStepCollect collect = 
                new CleanupBuildLifesStepCollect(this.state);
            
            CleanupBuildLifesStepClean clean = 
                new CleanupBuildLifesStepClean(this.state);
            
            // The order matters: init may set aborted or the skip flags that collect reads, and
            // clean only acts on the lists that collect filled.
            init.run();
            collect.run();
            clean.run();
        }
        catch (RuntimeException e) {
            // Collect wraps PersistenceException in a RuntimeException, so persistence failures
            // also arrive here and leave the step as a CommandException.
            throw new CommandException(e);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void abort0() {
        // Only a flag is set. Each phase checks it at its start, and clean also checks it after
        // every build life, so work already started finishes its current item.
        state.aborted = true;
    }
}
