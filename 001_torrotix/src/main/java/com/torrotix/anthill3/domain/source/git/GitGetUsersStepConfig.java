/*
 * Builds a GitGetUsersStep from the inherited get-users settings and makes copies of itself; it
 * adds no fields of its own, so duplicate copies only the common attributes.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.git.GitGetUsersStep;

public class GitGetUsersStepConfig extends GetUsersStepConfig {

    private static final long serialVersionUID = 1L;

    
    /**
     * Build a BuildStep for the config
     */
    @Override
    public Step buildStep() {
        // The step is given this config directly rather than a copy.
        GitGetUsersStep result = new GitGetUsersStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    
    /**
     * Create an unsaved duplicate of the step config
     */
    @Override
    public StepConfig duplicate() {
        GitGetUsersStepConfig result = new GitGetUsersStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
