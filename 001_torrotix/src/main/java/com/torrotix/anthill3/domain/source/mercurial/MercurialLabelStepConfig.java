/*
 * Defines the Mercurial label step configuration, adding a force flag to LabelStepConfig.
 * buildStep creates a MercurialLabelStep and applies the common step attributes. duplicate copies
 * the common attributes, the label string, the message and the force flag. The descriptor and XML
 * importer/exporter for this config read the flag through isForce.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.mercurial.MercurialLabelStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config")
public class MercurialLabelStepConfig
    extends LabelStepConfig {
    
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Serialized by annotation under the element name "force". It defaults to false, so a config
     * built with either constructor starts unforced.
     */
    @XMLBasicElement(name = "force")
    private boolean force = false;

    /**
     * Constructor
     */
    public MercurialLabelStepConfig() {
    }
    
    /**
     * Constructor
     */
    protected MercurialLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        MercurialLabelStep result = new MercurialLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        MercurialLabelStepConfig result = new MercurialLabelStepConfig();
        duplicateCommonAttributes(result);
        
        // The label string and message come from LabelStepConfig and are copied explicitly
        // alongside the force flag. Any new field must be added here, or duplicates will lose it.
        result.setLabelString(this.getLabelString());
        result.setMessage(this.getMessage());
        result.setForce(this.isForce());
        
        return result;
    }

    /**
     * @return the force
     */
    public boolean isForce() {
        return force;
    }

    /**
     * @param force the force to set
     */
    public void setForce(boolean force) {
        // The config is marked dirty on every call, even when the value does not change. Setting
        // false on a new config still flags it for saving.
        setDirty();
        this.force = force;
    }

}
