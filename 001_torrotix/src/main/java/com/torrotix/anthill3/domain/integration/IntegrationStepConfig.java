package com.torrotix.anthill3.domain.integration;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;

/**
 * Step config backed by an Integration. Name and description always come from that integration and
 * cannot be set on the config itself.
 */
public abstract class IntegrationStepConfig
    extends StepConfig {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    static private final long serialVersionUID = 6970320446428379175L;

    /**
     * Get a step config for the specified publisher.
     * 
     * @param publisher The publisher.
     * 
     * @return A step config.
     * 
     * @throws MarshallingException
     * @throws StepConfigException
     */
    public static IntegrationStepConfig create(Integration publisher)
    throws MarshallingException, StepConfigException {
        // The concrete config class comes from step config metadata registered on the
        // integration's class. The creator registered for IntegrationStepConfig must produce one,
        // or the cast fails.
        WithStepConfigMetaData sourceMetaData = WithStepConfigMetaData.get(publisher.getClass());
        StepConfigMetaData stepMetaData = sourceMetaData.getStepConfigMetaData(IntegrationStepConfig.class);
        IntegrationStepConfig result = (IntegrationStepConfig) stepMetaData.create(publisher);
        return result;
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    public IntegrationStepConfig(Object publisher) {
        super(publisher);
    }

    protected IntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
    abstract public Step buildStep();
    
    /**
     * The cast fails if the wrapped object is not an Integration.
     */
    public Integration getIntegration() {
        return (Integration) getObjectWithStepConfig();
    }
    
    /**
     * This is a no-op on purpose: getName below always reads the integration, so a stored name
     * would not be seen.
     */
    @Override
    public void setName(String name) {
        // This is not allowed to be set for a publish from a publisher.
    }

    @Override
    public String getName() {
        return getIntegration().getName();
    }

    @Override
    public void setDescription(String description) {
        // This is not allowed to be set for a publish from a publisher.
    }

    @Override
    public String getDescription() {
        return getIntegration().getDescription();
    }
}
