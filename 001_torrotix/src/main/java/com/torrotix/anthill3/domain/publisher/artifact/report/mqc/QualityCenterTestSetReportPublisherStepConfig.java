/*
 * Binds a Quality Center test-set report publisher to a build step. The config keeps the publisher
 * as its wrapped object, builds a QualityCenterTestSetPublisherStep from it and reports the
 * publisher's name as its own. Duplicating copies the publisher, wraps the copy in a new config
 * and then copies the common config attributes.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.mqc;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.publisher.report.mqc.QualityCenterTestSetPublisherStep;

/**
 * {@link StepConfig} for {@link QualityCenterTestSetReportPublisher}. 
 */
public class QualityCenterTestSetReportPublisherStepConfig extends PublisherStepConfig {

    public QualityCenterTestSetReportPublisherStepConfig() {
        super(new QualityCenterTestSetReportPublisher());
    }
    public QualityCenterTestSetReportPublisherStepConfig(QualityCenterTestSetReportPublisher publisher) {
        super(publisher);
    }
    
    /**
     * Hands only the flag to the parent, so no publisher is supplied here.
     */
    protected QualityCenterTestSetReportPublisherStepConfig(boolean isNew) {
        super(isNew);
    }

    public QualityCenterTestSetReportPublisher getReportPublisher() {
        return (QualityCenterTestSetReportPublisher) getObjectWithStepConfig();
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        QualityCenterTestSetPublisherStep result = new QualityCenterTestSetPublisherStep(getReportPublisher());
        copyCommonStepAttributes(result);
        return result;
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
        // Duplicating the publisher first keeps the new config from sharing the original publisher
        // object.
        QualityCenterTestSetReportPublisherStepConfig result = new QualityCenterTestSetReportPublisherStepConfig((QualityCenterTestSetReportPublisher) getReportPublisher().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }

}
