/*
 * An abstract step config for a step that fetches repository users. Concrete versions for each
 * source type are built through create(), using the step config metadata registered for that
 * source config type. When no name has been set, it supplies a default display name.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;

public abstract class GetUsersStepConfig
     extends StepConfig {
    
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Looks up the metadata for the source config class, then the step metadata registered under
     * GetUsersStepConfig. It returns null when the source type registers none, and a metadata
     * lookup failure propagates as MarshallingException.
     */
    public static GetUsersStepConfig create(Class<? extends SourceConfig> sourceConfigType)
        throws MarshallingException, StepConfigException {
        
        WithStepConfigMetaData sourceMetaData = WithStepConfigMetaData.get(sourceConfigType);
        StepConfigMetaData changelogStepMetaData = 
            sourceMetaData.getStepConfigMetaData(GetUsersStepConfig.class);
        
        GetUsersStepConfig result = null;
        if (changelogStepMetaData != null) {
        	result = (GetUsersStepConfig) changelogStepMetaData.create();
        }
        
        return result;
    }

    public GetUsersStepConfig() {
        super(null);
    }
    
    protected GetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    @Override
    public String getName() {
        String result = super.getName(); 
        // Falls back to a fixed label only when no name has been set on the base config.
        if (result == null) {
            result = "Get Repository Users";
        }
        return result;
    }
    
    @Override
    public abstract Step buildStep();
}
