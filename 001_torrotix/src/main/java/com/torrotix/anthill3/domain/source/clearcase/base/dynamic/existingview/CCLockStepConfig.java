/*
 * Configures a ClearCase lock step directly on StepConfig. buildStep wraps this config in a
 * ClearCaseLockStep and copies the common attributes. getName supplies "Lock Objects" when no name
 * is set. duplicate copies only the common attributes.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview.ClearCaseLockStep;

public class CCLockStepConfig extends StepConfig {

    /**
     * @see java.io.Serializable
     **/
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public CCLockStepConfig() {
        // The no-argument constructor passes null to the StepConfig constructor; duplicate relies
        // on this constructor.
        super(null);
    }

    /**
     * Constructor
     * @param isNew
     */
    public CCLockStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        ClearCaseLockStep result = new ClearCaseLockStep(this);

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
            // The default is used only when the stored name is null; an empty name is returned
            // unchanged.
            result = "Lock Objects";
        }

        return result;
    }

    @Override
    public StepConfig duplicate() {
        CCLockStepConfig result = new CCLockStepConfig();
        // Only the common attributes are copied, because the class declares no other settings.
        duplicateCommonAttributes(result);

        return result;
    }
}
