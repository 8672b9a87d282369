package com.torrotix.anthill3.domain.builder;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;

/**
 * Step configuration built from a Builder. Each concrete builder's class metadata selects the
 * subclass created here.
 */
public abstract class BuilderStepConfig extends StepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    
    /**
     * @param builder Is the source object for this config.
     * @return BuilderStepConfig that contains the configuration for the specified Builder.
     * @throws MarshallingException
     */
    public static BuilderStepConfig create(Builder builder) throws MarshallingException, StepConfigException {
        // The lookup uses the builder's runtime class, so each concrete Builder subclass needs its
        // own metadata entry.
        WithStepConfigMetaData sourceMetaData = WithStepConfigMetaData.get(builder.getClass());
        
        StepConfigMetaData stepMetaData = sourceMetaData.getStepConfigMetaData(BuilderStepConfig.class);
        
        // If the metadata creates something that is not a BuilderStepConfig, this cast throws
        // ClassCastException.
        BuilderStepConfig result = (BuilderStepConfig) stepMetaData.create(builder);
        
        return result;
    }
    
    
    public BuilderStepConfig(Builder source) {
		super(source);
	}

    
    protected BuilderStepConfig(boolean isNew) {
		super(isNew);
	}


	/**
	 * @return the {@link Step} built from this config
	 */
    @Override
    public abstract Step buildStep();
}
