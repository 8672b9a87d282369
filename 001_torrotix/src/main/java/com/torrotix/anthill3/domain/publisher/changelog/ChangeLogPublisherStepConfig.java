/*
 * Wraps a ChangeLogPublisher as a step configuration. The publisher is handed to
 * PublisherStepConfig and fetched back by getChangeLogPublisher, and the name and aggregation flag
 * are read through it. buildStep creates the runtime step from this config. duplicate copies both
 * the publisher and the common step attributes into a new config.
 */
package com.torrotix.anthill3.domain.publisher.changelog;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.publisher.changelog.ChangeLogPublisherStep;

public class ChangeLogPublisherStepConfig extends PublisherStepConfig {

    private static final long serialVersionUID = -2691507039327348609L;

    /**
     * Constructor 
     */
    public ChangeLogPublisherStepConfig() {
        super(new ChangeLogPublisher());
    }
    
    /**
     * Constructor 
     */
    public ChangeLogPublisherStepConfig(ChangeLogPublisher pub) {
        super(pub);
    }

    /**
     * Constructor 
     */
    protected ChangeLogPublisherStepConfig(boolean isNew) {
        super(isNew);
    }

    public ChangeLogPublisher getChangeLogPublisher() {
        // Assumes the object held by the superclass is a ChangeLogPublisher, as both public
        // constructors supply; otherwise the cast throws ClassCastException.
        return (ChangeLogPublisher) getObjectWithStepConfig();
    }


    @Override
    public Step buildStep() {
        // The step receives this config itself rather than the publisher; the common attributes
        // are copied onto it afterwards.
        ChangeLogPublisherStep step = new ChangeLogPublisherStep(this);
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public String getName() {
        return getChangeLogPublisher().getName();
    }
    
    public boolean isAggregatingDependents() {
        return getChangeLogPublisher().isAggregatingDependents();
    }

    @Override
    public StepConfig duplicate() {
        // The publisher is duplicated as well, so the new config does not share its publisher with
        // this one.
        ChangeLogPublisherStepConfig result = new ChangeLogPublisherStepConfig((ChangeLogPublisher) getChangeLogPublisher().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }
}
