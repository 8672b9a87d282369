/*
 * Holds the issue settings shared by resolve-issue integrations: an issue key, an issue id pattern
 * and a change-set property name. Each setter compares the old and new values with
 * ObjectUtil.isEqual and calls setDirty only on a real change. Duplication copies all three
 * settings onto the copy through those same setters.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * T is the concrete subclass, so duplicateCommonAttributes takes and returns that type without
 * casts.
 */
public abstract class ResolveIssueIntegration<T extends ResolveIssueIntegration>
extends Integration<T> {
    private String issueKey;
    
    private String issuePattern;
    
    private String changeSetPropertyName;
    
    public String getIssueKey() {
        return this.issueKey;
    }

    public void setIssueKey(String propertyName) {
        // Setting the same value again, for example null over null, leaves the object untouched
        // and does not call setDirty.
        if (!ObjectUtil.isEqual(this.issueKey, propertyName)) {
            setDirty();
            this.issueKey = propertyName;
        }
    }
    
    public String getIssueIdPattern() {
        return this.issuePattern;
    }

    public void setIssueIdPattern(String pattern) {
        if (!ObjectUtil.isEqual(this.issuePattern, pattern)) {
            setDirty();
            this.issuePattern = pattern;
        }
    }
    
    public String getChangeSetPropertyName() {
        return this.changeSetPropertyName;
    }

    public void setChangeSetPropertyName(String propertyName) {
        if (!ObjectUtil.isEqual(getChangeSetPropertyName(), propertyName)) {
            setDirty();
            this.changeSetPropertyName = propertyName;
        }
    }

    /**
     * Copies the issue key, issue id pattern and change set property name of
     * this integration onto the duplicate integration.
     *
     * @param integration the duplicate integration
     * @return the duplicate integration
     */
    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setIssueKey(getIssueKey());
        integration.setIssueIdPattern(getIssueIdPattern());
        integration.setChangeSetPropertyName(getChangeSetPropertyName());
        
        return integration;
    }
}
