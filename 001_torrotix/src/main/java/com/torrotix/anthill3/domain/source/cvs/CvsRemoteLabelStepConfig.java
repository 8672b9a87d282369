package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.cvs.CvsRemoteLabelStep;

/**
 * Remote Label Step Config object for CVS Operations
 */
public class CvsRemoteLabelStepConfig
extends LabelStepConfig {

    /**
     * Class version.
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Script for the label to replace.
     * @uml.property name="replaceLabelStr"
     */
    private String replaceLabelStr = null;
    
    /**
     * Date to use to make a revision.
     * @uml.property name="dateStr"
     */
    private String dateStr = null;

    /**
     * If replaceLabelStr does not exist, use HEAD as the revision
     * @uml.property name="useHeadIfNoMatch"
     */
    private boolean useHeadIfNoMatch = false;

    /**
     * @uml.property name="createBranch"
     */
    private boolean createBranch = false;

    /**
     * @uml.property name="commandOptions"
     */
    private String commandOptions;

    /**
     * Constructs a new empty CvsRemoteLabelStepConfig.
     */
    public CvsRemoteLabelStepConfig() {
        super();
    }

    /**
     * Constructor for Persistence.
     * @param isNew flag for marking this a new persistent.
     */
    protected CvsRemoteLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Builds the CVS remote label step from this config, then copies the attributes shared by all
     * steps onto it before returning.
     */
    public Step buildStep() {
        CvsRemoteLabelStep result = new CvsRemoteLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @return the replaceLabelStr
     * @uml.property name="replaceLabelStr"
     */
    public String getReplaceLabelScript() {
        // The accessor is named ReplaceLabelScript, while the field it reads is replaceLabelStr.
        return replaceLabelStr;
    }

    /**
     * @param replaceLabelStr the replaceLabelStr to set
     * @uml.property name="replaceLabelStr"
     */
    public void setReplaceLabelScript(String replaceLabelStr) {
    	// Marks the config dirty before storing, whatever the new value.
    	this.setDirty();
    	this.replaceLabelStr = replaceLabelStr;
    }

    /**
     * @return the dateStr
     * @uml.property name="dateStr"
     */
    public String getReplaceDateScript() {
        // The accessor is named ReplaceDateScript, while the field it reads is dateStr.
        return dateStr;
    }

    /**
     * @param dateStr the dateStr to set
     * @uml.property name="dateStr"
     */
    public void setReplaceDateScript(String dateStr) {
    	this.setDirty();
    	this.dateStr = dateStr;
    }

    /**
     * @return the useHeadIfNoMatch
     * @uml.property name="useHeadIfNoMatch"
     */
    public boolean isUseHeadIfNoMatch() {
        return useHeadIfNoMatch;
    }

    /**
     * @param useHeadIfNoMatch the useHeadIfNoMatch to set
     * @uml.property name="useHeadIfNoMatch"
     */
    public void setUseHeadIfNoMatch(boolean useHeadIfNoMatch) {
    	// Marks the config dirty on every call, even when the flag is unchanged.
    	this.setDirty();
        this.useHeadIfNoMatch = useHeadIfNoMatch;
    }

    /**
     * @return the createBranch
     * @uml.property name="createBranch"
     */
    public boolean isCreateBranch() {
        return createBranch;
    }

    /**
     * @param createBranch the createBranch to set
     * @uml.property name="createBranch"
     */
    public void setCreateBranch(boolean createBranch) {
    	this.setDirty();
        this.createBranch = createBranch;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentObject#duplicate()
     */
    public StepConfig duplicate() {
        // Copies the common attributes, label string and message, both replace scripts, both flags
        // and the command options. Any field added here must also be copied.
        CvsRemoteLabelStepConfig result = new CvsRemoteLabelStepConfig();
        
        duplicateCommonAttributes(result);

        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setReplaceLabelScript(getReplaceLabelScript());
        result.setReplaceDateScript(getReplaceDateScript());
        // The two flags are assigned directly, not through their setters, so copying them does not
        // mark the copy dirty. The setters used for the other fields do.
        result.useHeadIfNoMatch = this.useHeadIfNoMatch;
        result.createBranch = this.createBranch;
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
