/*
 * Holds the values used to create an issue: project key, assignee, summary and issue description.
 * Each setter stores a new value and calls setDirty only when ObjectUtil.isEqual reports that it
 * differs from the current one. duplicateCommonAttributes copies the base attributes and then
 * these four onto the given instance, and returns that instance.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

public abstract class CreateIssueIntegration<T extends CreateIssueIntegration> extends Integration<T> {

    private String projectKey;
    private String assignee;
    private String summary;
    /**
     * Kept apart from the description returned by the inherited getDescription, which the
     * marshallers in this package write as an element of its own.
     */
    private String issueDescription;
    
    public CreateIssueIntegration() {
        super();
    }

    public String getProjectKey() {
        return projectKey;
    }
    
    public void setProjectKey(String projectKey) {
        if (!ObjectUtil.isEqual(getProjectKey(), projectKey)) {
            setDirty();
            this.projectKey = projectKey;
        }
    }

    public String getSummary() {
        return summary;
    }
    
    public void setSummary(String summary) {
        if (!ObjectUtil.isEqual(getSummary(), summary)) {
            setDirty();
            this.summary = summary;
        }
    }
        
    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String description) {
        if (!ObjectUtil.isEqual(getIssueDescription(), description)) {
            setDirty();
            this.issueDescription = description;
        }
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        if (!ObjectUtil.isEqual(getAssignee(), assignee)) {
            setDirty();
            this.assignee = assignee;
        }
    }

    @Override
    protected T duplicateCommonAttributes(T integration) {
        // The base attributes are copied before these four. Each setter on the copy dirties it
        // only for a value that changes.
        super.duplicateCommonAttributes(integration);
        
        integration.setProjectKey(this.getProjectKey());
        integration.setAssignee(this.getAssignee());
        integration.setIssueDescription(this.getIssueDescription());
        integration.setSummary(this.getSummary());
        
        return integration;
    }
}
