package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.cvs.CvsGetUsersStep;

/**
 * Get users step config for CVS.
 */
public class CvsGetUsersStepConfig
extends GetUsersStepConfig {

    /**
     * Class serialization id
     */
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * @uml.property name="commandOptions"
     */
    private String commandOptions;

    /**
     * Constructs a new empty CvsGetUsersStepConfig.
     */
    public CvsGetUsersStepConfig() {
        super();
    }

    /**
     * Constructor for Persistence.
     * @param isNew flag for marking this a new persistent.
     */
    protected CvsGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetUsersStepConfig#buildStep()
     */
    public Step buildStep() {
        // Builds the CVS get-users step from this config, then copies the attributes shared by all
        // steps onto it before returning.
        CvsGetUsersStep result = new CvsGetUsersStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentObject#duplicate()
     */
    public StepConfig duplicate() {
        // The copy gets the common attributes plus the command options. Any field added to this
        // class must also be copied here.
        CvsGetUsersStepConfig result = new CvsGetUsersStepConfig();
        
        duplicateCommonAttributes(result);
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
