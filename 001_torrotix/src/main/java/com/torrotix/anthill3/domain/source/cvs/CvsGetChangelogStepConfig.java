package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.cvs.CvsGetChangeLogStep;

/**
 * Config object for the CVS get changelog step.
 */
public class CvsGetChangelogStepConfig
extends GetChangelogStepConfig {

    /**
     * Class serialization id
     */
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * @uml.property name="commandOptions"
     */
    private String commandOptions;

    /**
     * Constructs a new empty CvsGetChangelogStepConfig.
     */
    public CvsGetChangelogStepConfig() {
        super();
    }

    /**
     * Constructor for Persistence.
     * @param isNew flag for marking this a new persistent.
     */
    protected CvsGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Builds the CVS changelog step from this config, then copies the attributes shared by all
     * steps onto it before returning.
     */
    public Step buildStep() {
        CvsGetChangeLogStep result = new CvsGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * Copies the common attributes, the start date and start status with their scripts and script
     * languages, and the command options. Any field added to this class must also be copied here,
     * or duplicates will lose it.
     */
    public StepConfig duplicate() {
        CvsGetChangelogStepConfig result = new CvsGetChangelogStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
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
        // Marks the config dirty on every call, even when the value is unchanged.
        setDirty();
        this.commandOptions = commandOptions;
    }
}
