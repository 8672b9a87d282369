/*
 * Configures a populate-workspace step. buildStep wraps this config in an
 * IntegrityPopulateWorkspaceStep and copies the common step attributes onto it. duplicate returns
 * a new config with only the common attributes copied, since this class declares no settings of
 * its own.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityPopulateWorkspaceStep;

public class IntegrityPopulateWorkspaceStepConfig
    extends PopulateWorkspaceStepConfig {

    private static final long serialVersionUID = 1L;

//----------------------------------------------------------------------------------------------
    /**
     * Constructor.
     *
     */
    public IntegrityPopulateWorkspaceStepConfig() {
        super();
    }

//----------------------------------------------------------------------------------------------
    /**
    * Constructor
    * @param isNew
    */
    protected IntegrityPopulateWorkspaceStepConfig(boolean isNew) {
        // Passes isNew straight to the parent; the public constructor uses the parent's
        // no-argument form instead.
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        IntegrityPopulateWorkspaceStep result = new IntegrityPopulateWorkspaceStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        IntegrityPopulateWorkspaceStepConfig result = new IntegrityPopulateWorkspaceStepConfig();

        // Only the common attributes are copied, because serialVersionUID is the only field
        // declared here; the step-specific settings come from the parent class.
        duplicateCommonAttributes(result);
        
        return result;
    }

}
