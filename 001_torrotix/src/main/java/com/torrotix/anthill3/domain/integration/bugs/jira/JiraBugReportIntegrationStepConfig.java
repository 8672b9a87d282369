/*
 * Holds a JiraBugReportIntegration as step configuration and builds one of two things from it: a
 * runnable JiraBugReportPublisherStep or a separate config. In both cases the common step
 * attributes are copied after the new object is built.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.jira.JiraBugReportPublisherStep;

public class JiraBugReportIntegrationStepConfig
        extends BugReportIntegrationStepConfig {
    
    private static final long serialVersionUID = -2691507039327348609L;

    
    public JiraBugReportIntegrationStepConfig() {
        super(new JiraBugReportIntegration());
    }

    
    /**
     * Constructor
     * @param publisher
     */
    public JiraBugReportIntegrationStepConfig(JiraBugReportIntegration publisher) {
        super(publisher);
    }


    protected JiraBugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        // The cast is valid only while the integration is a JiraBugReportIntegration, as the
        // public constructors supply; the boolean constructor leaves that to the superclass.
        JiraBugReportPublisherStep step = new JiraBugReportPublisherStep((JiraBugReportIntegration) getIntegration());
        
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    
    @Override
    public StepConfig duplicate() {
        // Wraps the integration's duplicate in a new config first, so duplicateCommonAttributes
        // has a target to write onto.
        JiraBugReportIntegrationStepConfig result = 
            new JiraBugReportIntegrationStepConfig((JiraBugReportIntegration) getIntegration().duplicate());
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
