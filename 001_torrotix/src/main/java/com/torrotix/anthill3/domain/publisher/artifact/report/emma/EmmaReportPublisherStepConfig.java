/*
 * Binds an Emma report publisher to a build step. The config wraps the publisher, builds an
 * EmmaPublisherStep from it and takes its name from it. Duplicating copies the publisher first,
 * then wraps the copy in a new config and copies the common config attributes.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.emma;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.publisher.report.emma.EmmaPublisherStep;

public class EmmaReportPublisherStepConfig extends PublisherStepConfig {

    public EmmaReportPublisherStepConfig() {
        super(new EmmaReportPublisher());
    }
    
    public EmmaReportPublisherStepConfig(EmmaReportPublisher publisher) {
        super(publisher);
    }
    
    /**
     * Passes only the flag to the parent and supplies no publisher, unlike the other two
     * constructors.
     */
    protected EmmaReportPublisherStepConfig(boolean isNew) {
        super(isNew);
    }

    public EmmaReportPublisher getReportPublisher() {
        // Casts whatever object the parent holds; the public constructors set it to an
        // EmmaReportPublisher.
        return (EmmaReportPublisher) getObjectWithStepConfig();
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        EmmaPublisherStep step = new EmmaPublisherStep(getReportPublisher());
        copyCommonStepAttributes(step);
        return step;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    public String getName() {
        return getReportPublisher().getName();
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        EmmaReportPublisher publisher = 
            (EmmaReportPublisher) getReportPublisher().duplicate();
        EmmaReportPublisherStepConfig result = new EmmaReportPublisherStepConfig(publisher);
        duplicateCommonAttributes(result);

        return result;
    }

}
