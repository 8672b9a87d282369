/*
 * Abstract base shared by version control steps; it adds nothing to Step.
 */
package com.torrotix.anthill3.step.vcs;

import com.torrotix.anthill3.step.Step;

public abstract class AbstractVcsStep extends Step {

    
    /**
     * CTOR
     */
    public AbstractVcsStep() {
        super();
    }
}
