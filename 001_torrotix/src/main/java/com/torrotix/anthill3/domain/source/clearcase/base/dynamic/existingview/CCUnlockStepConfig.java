/*
 * Configures a ClearCase unlock step directly on StepConfig. buildStep wraps this config in a
 * ClearCaseUnlockStep and then copies the shared step attributes onto it. getName falls back to
 * "Unlock Objects" when the inherited name is null. duplicate creates a fresh config through the
 * no-argument constructor and copies only the common attributes.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview.ClearCaseUnlockStep;

/*
 * Config for a ClearCase unlock step
 */
public class CCUnlockStepConfig extends StepConfig {
    /**
     * @see java.io.Serializable
     **/
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public CCUnlockStepConfig() {
        // Passes null to the StepConfig constructor; this is the constructor that duplicate uses.
        super(null);
    }

    /**
     * Constructor
     * @param isNew
     */
    protected CCUnlockStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        ClearCaseUnlockStep result = new ClearCaseUnlockStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    @Override
    public String getName() {
        String result = super.getName();

        if (result == null) {
            // Applied only when the stored name is null; an empty name is returned as is.
            result = "Unlock Objects";
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        CCUnlockStepConfig result = new CCUnlockStepConfig();
        // Only the common attributes exist to copy, since this class adds no fields beyond the
        // serial version.
        duplicateCommonAttributes(result);

        return result;
    }
}
