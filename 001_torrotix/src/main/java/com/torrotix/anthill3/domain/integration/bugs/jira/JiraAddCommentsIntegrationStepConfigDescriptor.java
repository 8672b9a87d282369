/*
 * Narrows the add-comments descriptor so that it accepts only a
 * JiraAddCommentsIntegrationStepConfig, leaving every part of the description to the superclass.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

public class JiraAddCommentsIntegrationStepConfigDescriptor
        extends AddCommentsIntegrationStepConfigDescriptor {
    

    /**
     * Constructor
     */
    public JiraAddCommentsIntegrationStepConfigDescriptor(
            JiraAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
