/*
 * Base step configuration for publishers. create finds the step-config metadata registered for the
 * publisher's concrete class and has it build the matching subclass around that publisher.
 * Subclasses supply buildStep, and the name is fixed.
 */
package com.torrotix.anthill3.domain.publisher;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;

public abstract class PublisherStepConfig 
extends StepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * 
     * @param publisher
     * @return
     * @throws MarshallingException
     * @throws StepConfigException
     */
    public static PublisherStepConfig create(Publisher publisher) 
    throws MarshallingException, StepConfigException {
        WithStepConfigMetaData sourceMetaData = 
            WithStepConfigMetaData.get(publisher.getClass());
        
        StepConfigMetaData stepMetaData = 
            sourceMetaData.getStepConfigMetaData(PublisherStepConfig.class);
        
        // The cast fails with ClassCastException if the metadata for this publisher class builds
        // something that is not a PublisherStepConfig.
        PublisherStepConfig result = 
            (PublisherStepConfig)stepMetaData.
                create(publisher);
        
        return result;
    }
    
    public PublisherStepConfig (Object publisher) {
        super(publisher);
    }
    
    protected PublisherStepConfig(boolean forceCreation) {
        super(forceCreation);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    abstract public Step buildStep();
    
    /**
     * Names cannot be changed here: setName does nothing, and getName returns "Publish" whatever
     * the inherited name field holds.
     */
    @Override
    public void setName(String name) {
        // ignore set name
    }
    
    @Override
    public String getName() {
        return "Publish";
    }
}
