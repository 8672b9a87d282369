/*
 * Extends the create-issue integration with a single text value, environment. The value is guarded
 * by dirty tracking and carried onto the target when common attributes are duplicated.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class JiraCreateIssueIntegration<T extends JiraCreateIssueIntegration>
    extends CreateIssueIntegration<T> {
    
    private static final long serialVersionUID = -7602219936716049790L;

    private String environment;

    /**
     * Constructor
     */
    public JiraCreateIssueIntegration() {
        super();
    }
    
    /**
     * @return environment
     */
    public String getEnvironment() {
        return environment;
    }


    /**
     * @param environment 
     */
    public void setEnvironment(String environment) {
        // Calls setDirty and assigns only when the new value differs, so setting an equal value
        // leaves the dirty state as it was.
        if (!ObjectUtil.isEqual(getEnvironment(), environment)) {
            setDirty();
            this.environment = environment;
        }
    }
    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        // Goes through the target's setter, so the target is marked dirty only if its environment
        // differed.
        integration.setEnvironment(getEnvironment());
        
        return integration;
    }
}
