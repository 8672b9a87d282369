/*
 * Configures a ClearCase get-users step. buildStep wraps this config in a ClearCaseGetUsersStep
 * and copies the shared step attributes onto it. duplicate creates a new config carrying only the
 * common attributes, since this class declares no settings of its own.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview.ClearCaseGetUsersStep;

/*
 * configuration for a clearcase get users step
 */
public class CCGetUsersStepConfig extends GetUsersStepConfig {

    /**
     * @see java.io.Serializable
     **/
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public CCGetUsersStepConfig() {
        super();
    }

    /**
     * Constructor
     * @param isNew
     */
    protected CCGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetUsersStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        ClearCaseGetUsersStep result = new ClearCaseGetUsersStep(this);
        // The shared step settings are copied onto the step after it is built around this config.
        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetUsersStepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        CCGetUsersStepConfig result = new CCGetUsersStepConfig();
        // Only the common attributes are copied; no other state is declared in this class.
        duplicateCommonAttributes(result);

        return result;
    }
}
