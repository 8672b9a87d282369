/*
 * Base class for the cleanup step that a source configuration type supplies. create looks up the
 * step metadata registered for CleanupStepConfig under that source type and builds an instance
 * from it. Subclasses provide buildStep. getName falls back to "Cleanup Step" when the inherited
 * name is null.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;

public abstract class CleanupStepConfig extends StepConfig {
    private final static long serialVersionUID = 6970320446428379175L;

    public static CleanupStepConfig create(Class<? extends SourceConfig> sourceConfigType) 
    throws MarshallingException, StepConfigException {
        // A MarshallingException from the metadata lookup goes straight to the caller, unlike
        // GetChangelogStepConfig.create, which wraps it.
        WithStepConfigMetaData sourceMetaData = WithStepConfigMetaData.get(sourceConfigType);
        StepConfigMetaData cleanStepMetaData = sourceMetaData.getStepConfigMetaData(CleanupStepConfig.class);
        CleanupStepConfig result = (CleanupStepConfig) cleanStepMetaData.create(); 
        
        return result;
    }

    
    /**
     * Default constructor.
     */
    public CleanupStepConfig() {
        super(null);
    }
    
    protected CleanupStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public abstract Step buildStep();

    
    @Override
    public String getName() {
        String result = null;
        
        result = super.getName(); 
        if (result == null) {
            result = "Cleanup Step";
        }
        
        return result;
    }

}
