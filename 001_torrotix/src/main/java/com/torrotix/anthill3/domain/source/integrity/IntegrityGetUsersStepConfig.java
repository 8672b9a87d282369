/*
 * Configures a get-users step. buildStep wraps this config in an IntegrityGetUsersStep and copies
 * the common step attributes onto it. duplicate builds a new config that carries only the common
 * attributes, because this class declares no settings of its own.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityGetUsersStep;

public class IntegrityGetUsersStepConfig
    extends GetUsersStepConfig {

    private static final long serialVersionUID = 1L;

//----------------------------------------------------------------------------------------------
    /**
     * Constructor.
     *
     */
    public IntegrityGetUsersStepConfig() {
        super();
    }

//----------------------------------------------------------------------------------------------
    /**
    * Constructor
    * @param isNew
    */
    protected IntegrityGetUsersStepConfig(boolean isNew) {
        // Hands isNew to the parent unchanged; the public constructor calls the parent's
        // no-argument form instead.
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        IntegrityGetUsersStep result = new IntegrityGetUsersStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        IntegrityGetUsersStepConfig result = new IntegrityGetUsersStepConfig();

        // Nothing beyond the common attributes needs copying, since serialVersionUID is the only
        // field declared here.
        duplicateCommonAttributes(result);
        
        return result;
    }
}
