/*
 * Configuration for the SVN label step: buildStep creates an SvnLabelStep with the common step
 * attributes, and duplicate copies those attributes plus the label string and message.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnLabelStep;

/**
 * SVN Label <-> StepConfig
 */
public class SvnLabelStepConfig extends LabelStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public SvnLabelStepConfig() {

    }

    protected SvnLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        SvnLabelStep result = new SvnLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // The copy starts from the no-arg constructor, gets the common attributes, and then gets
        // the label fields.
        SvnLabelStepConfig result = new SvnLabelStepConfig();
        super.duplicateCommonAttributes(result);
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        return result;
    }
}
