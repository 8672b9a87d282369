/*
 * Label step configuration for a TFS source. It builds a TfsLabelStep from itself and duplicates
 * itself by copying the common attributes plus the label string and message inherited from
 * LabelStepConfig.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsLabelStep;

/**
 * This class represents the label step configuration for an Tfs Source config.
 */
public class TfsLabelStepConfig extends LabelStepConfig {

    private static final long serialVersionUID = 1L;

    /** Persistence constructor. */
	public TfsLabelStepConfig() {
	}
    
    /** Persistence constructor. */
    protected TfsLabelStepConfig(boolean isNew) {
        super(isNew);
    }

	@Override
	public Step buildStep() {
	    // The step receives this config, so the label string and message are available to it.
	    TfsLabelStep result = new TfsLabelStep(this);
        
        copyCommonStepAttributes(result);
        return result;
	}

	@Override
	public StepConfig duplicate() {
	    TfsLabelStepConfig result = new TfsLabelStepConfig();
	    
	    duplicateCommonAttributes(result);
	    // These two LabelStepConfig values are not part of the common attributes and must be
	    // copied explicitly.
	    result.setLabelString(getLabelString());
	    result.setMessage(getMessage());

	    return result;
	}
}
