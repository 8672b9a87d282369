/*
 * Keeps a JiraCreateIssueIntegration as step configuration. buildStep turns it into a runnable
 * JiraCreateIssueStep, and duplicate produces a config built around the integration's duplicate.
 * Each method copies the shared step attributes after construction.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.jira.JiraCreateIssueStep;

public class JiraCreateIssueIntegrationStepConfig
        extends CreateIssueIntegrationStepConfig {
    
    private static final long serialVersionUID = -2691507039327348609L;


    public JiraCreateIssueIntegrationStepConfig() {
        super(new JiraCreateIssueIntegration());
    }


    /**
     * Constructor
     * @param publisher
     */
    public JiraCreateIssueIntegrationStepConfig(JiraCreateIssueIntegration publisher) {
        super(publisher);
    }


    protected JiraCreateIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        // Safe to cast only while the integration is a JiraCreateIssueIntegration, as both public
        // constructors provide; the boolean constructor defers that choice to the superclass.
        JiraCreateIssueStep step = new JiraCreateIssueStep((JiraCreateIssueIntegration) getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }


    @Override
    public StepConfig duplicate() {
        JiraCreateIssueIntegrationStepConfig result =
            new JiraCreateIssueIntegrationStepConfig((JiraCreateIssueIntegration) getIntegration().duplicate());

        // Runs after construction because it writes the shared attributes onto the already-built
        // copy.
        duplicateCommonAttributes(result);

        return result;
    }
}
