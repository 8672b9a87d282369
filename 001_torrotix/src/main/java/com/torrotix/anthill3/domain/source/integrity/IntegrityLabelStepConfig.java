/*
 * Configures a label step. buildStep wraps this config in an IntegrityLabelStep and copies the
 * common step attributes onto it. duplicate builds a new config that carries only the common
 * attributes, because this class declares no settings of its own.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityLabelStep;

public class IntegrityLabelStepConfig
    extends LabelStepConfig {

    private static final long serialVersionUID = 1L;

//----------------------------------------------------------------------------------------------
    /**
     * Constructor.
     *
     */
    public IntegrityLabelStepConfig() {
        super();
    }

//----------------------------------------------------------------------------------------------
    /**
    * Constructor
    * @param isNew
    */
    protected IntegrityLabelStepConfig(boolean isNew) {
        // Hands isNew to the parent unchanged; the public constructor calls the parent's
        // no-argument form instead.
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        IntegrityLabelStep result = new IntegrityLabelStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        IntegrityLabelStepConfig result = new IntegrityLabelStepConfig();

        // The common attributes are all that a copy needs, because serialVersionUID is the only
        // field declared in this class.
        duplicateCommonAttributes(result);
        
        return result;
    }

}
