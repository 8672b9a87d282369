/*
 * Configuration for an SVN cleanup step: buildStep turns it into an SvnCleanupStep that carries
 * the common step attributes, and duplicate copies only those common attributes.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnCleanupStep;

public class SvnCleanupStepConfig extends CleanupStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public SvnCleanupStepConfig() {

    }

    protected SvnCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        SvnCleanupStep result = new SvnCleanupStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        SvnCleanupStepConfig result = new SvnCleanupStepConfig();
        // This class declares no fields of its own, so nothing beyond the common attributes is
        // copied here.
        super.duplicateCommonAttributes(result);

        return result;
    }
}
