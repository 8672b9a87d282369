/*
 * Wraps a JiraAddCommentsIntegration as step configuration. buildStep turns it into a runnable
 * JiraAddCommentsStep, and duplicate produces a second config. Both copy the shared step
 * attributes onto the new object only after constructing it.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.jira.JiraAddCommentsStep;

public class JiraAddCommentsIntegrationStepConfig
        extends AddCommentsIntegrationStepConfig {
    
    private static final long serialVersionUID = -2691507039327348609L;

    public JiraAddCommentsIntegrationStepConfig() {
        super(new JiraAddCommentsIntegration());
    }

    /**
     * Constructor
     * @param publisher
     */
    public JiraAddCommentsIntegrationStepConfig(JiraAddCommentsIntegration publisher) {
        super(publisher);
    }


    protected JiraAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        // The cast holds when the integration is a JiraAddCommentsIntegration, which both public
        // constructors supply; the boolean constructor leaves the integration to the superclass,
        // and any other type throws ClassCastException here.
        JiraAddCommentsStep step = new JiraAddCommentsStep((JiraAddCommentsIntegration) getIntegration());
        
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    
    @Override
    public StepConfig duplicate() {
        // The new config receives the result of the integration's duplicate call rather than this
        // config's integration object; common attributes follow once it exists.
        JiraAddCommentsIntegrationStepConfig result = 
            new JiraAddCommentsIntegrationStepConfig((JiraAddCommentsIntegration) getIntegration().duplicate());
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
