/*
 * Configures a change-log step. buildStep wraps this config in an IntegrityGetChangeLogStep and
 * copies the common step attributes onto it. duplicate returns a fresh config with only the common
 * attributes copied, since no fields are added here.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityGetChangeLogStep;

public class IntegrityGetChangelogStepConfig
    extends GetChangelogStepConfig {
    private static final long serialVersionUID = 1L;

//----------------------------------------------------------------------------------------------
    /**
     * Constructor.
     *
     */
    public IntegrityGetChangelogStepConfig() {
        super();
    }

//----------------------------------------------------------------------------------------------
    /**
    * Constructor
    * @param isNew
    */
    protected IntegrityGetChangelogStepConfig(boolean isNew) {
        // Passes isNew to the parent unchanged; the no-argument constructor uses the parent's
        // default form instead.
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        IntegrityGetChangeLogStep result = new IntegrityGetChangeLogStep(this);
        
        // The step is built from this config first and receives the shared settings only through
        // this call.
        copyCommonStepAttributes(result);
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        IntegrityGetChangelogStepConfig result 
            = new IntegrityGetChangelogStepConfig();

        duplicateCommonAttributes(result);
        
        return result;
    }

}
