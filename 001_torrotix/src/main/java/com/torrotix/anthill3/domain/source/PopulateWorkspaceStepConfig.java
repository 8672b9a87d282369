/*
 * An abstract step config for populating a workspace from source. It holds a workspace date
 * script, the script's language and a flag for releasing prior locks, each persisted as an XML
 * basic element. Concrete versions come from create() through the step metadata registered for a
 * source config type. Setters mark the config dirty, and the lock flag does so only when its value
 * changes.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;

/**
 * Configuration data for a populate workspace step.
 */
public abstract class PopulateWorkspaceStepConfig
     extends StepConfig {
    
    private static final long serialVersionUID = 6970320446428379175L;

    public static PopulateWorkspaceStepConfig create(Class<? extends SourceConfig> sourceConfigType)
        throws MarshallingException, StepConfigException {
        
        // The metadata lookup may throw MarshallingException, which is declared rather than
        // wrapped.
        WithStepConfigMetaData sourceMetaData = WithStepConfigMetaData.get(sourceConfigType);
        StepConfigMetaData checkoutStepMetaData = 
            sourceMetaData.getStepConfigMetaData(PopulateWorkspaceStepConfig.class);
        
        PopulateWorkspaceStepConfig result;
        // The metadata is used without a null check, so a source type with no registered
        // populate-workspace step throws NullPointerException here instead of returning null.
        result = (PopulateWorkspaceStepConfig) checkoutStepMetaData.create();
        
        return result;
    }

    public PopulateWorkspaceStepConfig() {
        super(null);
    }
    
    protected PopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    @Override
    public abstract Step buildStep();

    @Override
    public String getName() {
        String result = super.getName(); 
        if (result == null) {
            // Used only when no name has been set on the base config.
            result = "Populate Workspace";
        }
        return result;
    }

    public void setWorkspaceDateScript(String dateScript) {
        // Marks the config dirty on every call, with no comparison against the current value.
        setDirty();
        this.dateScript = dateScript;
    }
    
    public String getWorkspaceDateScript() {
        return dateScript;
    }
    
    public void setWorkspaceDateScriptLanguage(String dateScriptLanguage) {
        setDirty();
        this.dateScriptLanguage = dateScriptLanguage;
    }
    
    public String getWorkspaceDateScriptLanguage() {
        return dateScriptLanguage;
    }
    
    public boolean isReleasingPriorLocks() {
        return releasePriorLocks;
    }
    
    public void setReleasingPriorLocks(boolean releasePriorLocks) {
        // Comparing first means that setting the same value does not mark the config dirty.
        if (releasePriorLocks != this.releasePriorLocks) {
            setDirty();
            this.releasePriorLocks = releasePriorLocks;
        }
    }

    @Override
    public StepConfig duplicate() {
        return null;
    }
    
    
    //**********************************************************************************************
    // INSTANCE FIELDS
    //**********************************************************************************************
    @XMLBasicElement(name = "date-string")
    String dateScript = "WorkspaceDate.get()";
    
    /**
     * Defaults to beanshell, paired with the default date script "WorkspaceDate.get()" that is
     * declared above.
     */
    @XMLBasicElement(name = "date-script-language")
    String dateScriptLanguage = "beanshell";
    
    /**
     * Defaults to false, so prior locks are kept unless this is enabled.
     */
    @XMLBasicElement(name = "release-prior-locks")
    boolean releasePriorLocks = false;
    
}
