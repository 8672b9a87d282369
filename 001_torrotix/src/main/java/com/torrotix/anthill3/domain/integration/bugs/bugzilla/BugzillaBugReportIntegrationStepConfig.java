/*
 * Wraps a BugzillaBugReportIntegration in a step configuration. buildStep creates a
 * BugzillaBugReportPublisherStep from the held integration and copies the shared step attributes
 * onto it. duplicate produces a new configuration of the same kind.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.bugzilla.BugzillaBugReportPublisherStep;

public class BugzillaBugReportIntegrationStepConfig 
    extends BugzillaIntegrationStepConfig {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
//----------------------------------------------------------------------------------------------
//  Constructors:
//----------------------------------------------------------------------------------------------
    public BugzillaBugReportIntegrationStepConfig() {
        // The no-argument form supplies a new, default integration.
        super(new BugzillaBugReportIntegration());
    }
    
    /**
     * Constructor.
     */
    public BugzillaBugReportIntegrationStepConfig(BugzillaBugReportIntegration publisher) {
        super(publisher);
    }
    
    /**
     * Constructor.
     * @param isNew passed on to the super constructor.
     */
    protected BugzillaBugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        // The cast holds for configurations made with the public constructors, which only accept
        // this integration type.
        BugzillaBugReportPublisherStep step = new BugzillaBugReportPublisherStep((BugzillaBugReportIntegration) getIntegration());
        
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    @Override
    public StepConfig duplicate() {
        // The copy starts with a new default integration from the no-argument constructor, not a
        // duplicate of this one; anything else it receives comes from duplicateCommonAttributes.
        BugzillaBugReportIntegrationStepConfig stepConfig = new BugzillaBugReportIntegrationStepConfig();
        
        duplicateCommonAttributes(stepConfig);
        
        return stepConfig;
    }
}
