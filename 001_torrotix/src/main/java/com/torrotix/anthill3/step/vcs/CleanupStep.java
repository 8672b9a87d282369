/*
 * Abstract version control step for cleanup work, adding no behavior to AbstractVcsStep.
 */
package com.torrotix.anthill3.step.vcs;

public abstract class CleanupStep
    extends AbstractVcsStep {

    
    /**
     * CTOR
     */
    public CleanupStep() {
        super();
    }
}
