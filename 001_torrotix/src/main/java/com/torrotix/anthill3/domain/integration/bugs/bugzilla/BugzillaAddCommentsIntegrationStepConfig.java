/*
 * Wraps a BugzillaAddCommentsIntegration in a step configuration. buildStep turns the held
 * integration into a BugzillaAddCommentsStep and copies the shared step attributes onto it.
 * duplicate builds a new configuration around a duplicate of the integration.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.bugzilla.BugzillaAddCommentsStep;

public class BugzillaAddCommentsIntegrationStepConfig
        extends BugzillaIntegrationStepConfig {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
//----------------------------------------------------------------------------------------------
//  Constructors:
//----------------------------------------------------------------------------------------------
    /**
     * Default constructor.
     */
    public BugzillaAddCommentsIntegrationStepConfig() {
        // The no-argument form supplies a new, default integration.
        super(new BugzillaAddCommentsIntegration());
    }
    
    /**
     * Constructor.
     */
    public BugzillaAddCommentsIntegrationStepConfig(BugzillaAddCommentsIntegration publisher) {
        super(publisher);
    }
    
    /**
     * Constructor.
     * @param isNew passed on to the super constructor.
     */
    protected BugzillaAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        // The cast holds for configurations made with the public constructors, which only accept
        // this integration type.
        BugzillaAddCommentsStep step = new BugzillaAddCommentsStep((BugzillaAddCommentsIntegration) getIntegration());
        // Runs after the step is constructed, because it needs the step instance to copy onto.
        copyCommonStepAttributes(step);

        return step;
    }

    @Override
    public StepConfig duplicate() {
        // The copy wraps the result of the integration's duplicate() rather than this
        // configuration's own integration instance, and then receives the common attributes.
        BugzillaAddCommentsIntegrationStepConfig result = new BugzillaAddCommentsIntegrationStepConfig(
                (BugzillaAddCommentsIntegration) getIntegration().duplicate());
        
        duplicateCommonAttributes(result);
        return result;
    }
}
