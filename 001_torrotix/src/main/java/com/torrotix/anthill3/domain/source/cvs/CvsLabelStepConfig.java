package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.cvs.CvsLabelStep;

/**
 * Config object for CVS LabelStep.
 */
public class CvsLabelStepConfig
extends LabelStepConfig {
    
    /**
     * Class serialization id
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * @uml.property name="commandOptions"
     */
    private String commandOptions;

    /**
     * Construct a new empty CVS LabelStep config.
     */
    public CvsLabelStepConfig() {
        super();
    }

    /**
     * Constructor for Persistence.
     * @param isNew flag for marking this a new persistent.
     */
    protected CvsLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Construct a new CvsLabelStep based on this object.
     */
    public Step buildStep() {
        // Builds the CVS label step from this config, then copies the attributes shared by all
        // steps onto it before returning.
        CvsLabelStep result = new CvsLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentObject#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // Copies the common attributes, then the label string and message from the label step
        // config, then the command options. New fields must be added here too.
        CvsLabelStepConfig result = new CvsLabelStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setCommandOptions(getCommandOptions());
        
        return result;
    }

    /**
     * @return the commandOptions
     * @uml.property name="commandOptions"
     */
    public String getCommandOptions() {
        return commandOptions;
    }

    /**
     * @param commandOptions the commandOptions to set
     * @uml.property name="commandOptions"
     */
    public void setCommandOptions(String commandOptions) {
        // Marks the config dirty before assigning, on every call, even when the options are
        // unchanged.
        setDirty();
        this.commandOptions = commandOptions;
    }
}
