package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.cvs.CvsPopulateWorkspaceStep;

/**
 * Step to populate a CVS file workspace.
 */
public class CvsPopulateWorkspaceStepConfig
extends PopulateWorkspaceStepConfig {
    
    /**
     * Class serialization id
     */
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * @uml.property name="cleanWorkspace"
     */
    private boolean cleanWorkspace = false;
    
    /**
     * @uml.property name="commandOptions"
     */
    private String commandOptions;
    
    /**
     * Construct a new empty CVS PopulateWorkspaceStep config.
     */
    public CvsPopulateWorkspaceStepConfig() {
        super();
    }

    /**
     * Constructor for Persistence.
     * @param isNew flag for marking this a new persistent.
     */
    protected CvsPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @return the cleanWorkspace
     * @uml.property name="cleanWorkspace"
     */
    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }

    /**
     * @param cleanWorkspace the cleanWorkspace to set
     * @uml.property name="cleanWorkspace"
     */
    public void setCleanWorkspace(boolean cleanWorkspace) {
        // Only a real change marks the config dirty, unlike setCommandOptions, which marks it on
        // every call.
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }

    /**
     * Builds the CVS populate-workspace step from this config, then copies the attributes shared
     * by all steps onto it.
     */
    public Step buildStep() {
        CvsPopulateWorkspaceStep result = new CvsPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    public StepConfig duplicate() {
        // Copies the common attributes, the workspace date script and its language, the cleanup
        // flag and the command options. A new config starts with the flag false, so copying false
        // does not mark the copy dirty.
        CvsPopulateWorkspaceStepConfig result = new CvsPopulateWorkspaceStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        result.setCleanWorkspace(getCleanWorkspace());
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
