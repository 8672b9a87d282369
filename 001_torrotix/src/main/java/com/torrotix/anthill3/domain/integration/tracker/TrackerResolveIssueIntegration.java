/*
 * Holds the issue id and target status for a tracker integration that resolves an issue, besides
 * the inherited project name. Each setter compares the new value with the current one and, on a
 * change, marks the object dirty before storing it. Duplication copies both values after the
 * parent's common attributes.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.commons.util.ObjectUtil;

public class TrackerResolveIssueIntegration<T extends TrackerResolveIssueIntegration>
    extends TrackerIntegration<T> {
    private static final long serialVersionUID = 1L;
    
    private String issueId;
    private String status;
    
    
    public String getIssueId() {
        return issueId;
    }
    
    
    public void setIssueId(String issueId) {
        if (!ObjectUtil.isEqual(getIssueId(), issueId)) {
            setDirty();
            this.issueId = issueId;
        }
    }
    
    
    public String getStatus() {
        return status;
    }
    
    
    /**
     * Passing the current status, for example "closed" again, leaves the object untouched and not
     * dirty.
     */
    public void setStatus(String state) {
        if (!ObjectUtil.isEqual(getStatus(), state)) {
            setDirty();
            this.status = state;
        }
    }

    
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setIssueId(getIssueId());
        integration.setStatus(getStatus());
        
        return integration;
    }
}
