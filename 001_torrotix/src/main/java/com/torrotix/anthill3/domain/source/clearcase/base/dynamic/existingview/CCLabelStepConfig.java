/*
 * Configures a ClearCase label step. buildStep wraps this config in a ClearCaseLabelStep and
 * copies the shared step attributes onto it. duplicate copies the common attributes along with the
 * inherited label string and message.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview.ClearCaseLabelStep;

public class CCLabelStepConfig
    extends LabelStepConfig {

    /**
     * @see java.io.Serializable
     **/
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public CCLabelStepConfig() {
        super();
    }

    /**
     * Constructor
     * @param isNew
     */
    protected CCLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        ClearCaseLabelStep result = new ClearCaseLabelStep(this);

        // The common settings are applied to the step after construction, the same order used by
        // the other ClearCase step configs.
        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        CCLabelStepConfig result = new CCLabelStepConfig();
        duplicateCommonAttributes(result);

        // The label string and message are copied explicitly after the common attributes.
        result.setLabelString(this.getLabelString());
        result.setMessage(this.getMessage());
        return result;
    }
}
