/*
 * Holds a JiraResolveIssueIntegration as step configuration. buildStep turns it into a runnable
 * JiraResolveIssueStep, and duplicate produces a new config around the integration's duplicate.
 * Shared step attributes are copied in both cases once the object exists.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.jira.JiraResolveIssueStep;

public class JiraResolveIssueIntegrationStepConfig
        extends ResolveIssueIntegrationStepConfig {

    private static final long serialVersionUID = -2691507039327348609L;

    public JiraResolveIssueIntegrationStepConfig() {
        super(new JiraResolveIssueIntegration());
    }

    /**
     * Constructor
     * @param publisher
     */
    public JiraResolveIssueIntegrationStepConfig(JiraResolveIssueIntegration publisher) {
        super(publisher);
    }


    protected JiraResolveIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        // The cast needs a JiraResolveIssueIntegration, which the public constructors pass in; the
        // boolean constructor leaves the integration to the superclass.
        JiraResolveIssueStep step = new JiraResolveIssueStep((JiraResolveIssueIntegration) getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }


    @Override
    public StepConfig duplicate() {
        JiraResolveIssueIntegrationStepConfig result =
            new JiraResolveIssueIntegrationStepConfig((JiraResolveIssueIntegration) getIntegration().duplicate());

        // Applied after construction because the shared attributes are written onto the finished
        // copy.
        duplicateCommonAttributes(result);

        return result;
    }
}
