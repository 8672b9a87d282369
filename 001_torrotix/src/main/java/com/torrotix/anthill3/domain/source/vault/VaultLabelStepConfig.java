/*
 * Configures the Vault label step. buildStep creates a VaultLabelStep bound to this config and
 * copies the shared step attributes onto it. duplicate returns an unsaved copy with the common
 * attributes plus the label string and message.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vault.VaultLabelStep;

public class VaultLabelStepConfig 
    extends LabelStepConfig
{
    /** SVUID */
    private static final long serialVersionUID = 6970320446428379175L;
    
    
    /**
     * Constructor for non-persistent use
     */
    public VaultLabelStepConfig() {
        super();
    }
    
    protected VaultLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
   
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        VaultLabelStep result = new VaultLabelStep(this);

        copyCommonStepAttributes(result);
        
        return result;
    }


    @Override
    public StepConfig duplicate() {
        VaultLabelStepConfig result = new VaultLabelStepConfig();

        duplicateCommonAttributes(result);
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        
        return result;
    }
}
