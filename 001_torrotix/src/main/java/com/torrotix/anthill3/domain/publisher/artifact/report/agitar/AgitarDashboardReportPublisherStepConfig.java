/*
 * Links one AgitarDashboardReportPublisher to a workflow step configuration. The publisher is
 * passed to the superclass and read back with getReportPublisher(). buildStep() turns that
 * publisher into an AgitarDashboardPublisherStep, and getName()/setName() read and write the name
 * on the publisher, not on this object.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.publisher.report.agitar.AgitarDashboardPublisherStep;

public class AgitarDashboardReportPublisherStepConfig
    extends PublisherStepConfig {

    
    // statics
    private static final long serialVersionUID = 9214849065247947117L;
    
    
    /**
     * The default constructor creates a fresh publisher with all fields unset.
     */
    public  AgitarDashboardReportPublisherStepConfig() {
        super(new AgitarDashboardReportPublisher());
    }

    public AgitarDashboardReportPublisherStepConfig(AgitarDashboardReportPublisher reportPublisher) {
        super(reportPublisher);
    }
    
    /**
     * This constructor supplies no publisher of its own; it only passes the flag to the
     * superclass.
     */
    protected AgitarDashboardReportPublisherStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    public AgitarDashboardReportPublisher getReportPublisher() {
        // The cast fails with ClassCastException if the superclass holds an object that is not an
        // AgitarDashboardReportPublisher.
        return (AgitarDashboardReportPublisher) getObjectWithStepConfig();
    }
    
    
    
    @Override
    public Step buildStep() {
        // The step receives this configuration's publisher object itself, and then the common step
        // attributes are copied onto it.
        AgitarDashboardPublisherStep result = new AgitarDashboardPublisherStep(getReportPublisher());
        copyCommonStepAttributes(result);

        return result;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // The copy begins with its own new default publisher, and duplicateCommonAttributes then
        // fills in the shared attributes.
        AgitarDashboardReportPublisherStepConfig result = new AgitarDashboardReportPublisherStepConfig();
        duplicateCommonAttributes(result);

        return result;
    }
    
    
    @Override
    public String getName() {
        return getReportPublisher().getName();
    }
    
    
    @Override
    public void setName(String name) {
        // Renaming the configuration renames the wrapped publisher, since the name is stored only
        // there.
        getReportPublisher().setName(name);
    }
}
