/*
 * Configures a ClearCase cleanup step. buildStep wraps this config in a ClearCaseCleanupStep and
 * copies the shared step attributes onto it. duplicate creates a fresh config carrying only the
 * common attributes, since this class declares no fields of its own beyond the serial version.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview.ClearCaseCleanupStep;

/*
 * Config for a ClearCase cleanup step
 */
public class CCCleanupStepConfig extends CleanupStepConfig {
    /**
     * @see java.io.Serializable
     **/
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public CCCleanupStepConfig() {
        super();
    }

    /**
     * Constructor
     * @param isNew
     */
    protected CCCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // The step is built around this config object itself, and the common settings are applied
        // to it afterwards.
        ClearCaseCleanupStep result = new ClearCaseCleanupStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        CCCleanupStepConfig result = new CCCleanupStepConfig();
        // Only the common attributes are copied, because this class holds no other settings.
        duplicateCommonAttributes(result);

        return result;
    }
}
