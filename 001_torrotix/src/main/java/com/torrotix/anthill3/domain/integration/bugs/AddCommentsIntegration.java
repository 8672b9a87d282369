/*
 * Holds the settings of an integration that adds comments to issues: an issue id pattern, the name
 * of a change-set property, extra comment text and a FailMode that starts as FAIL_FAST. Each
 * setter compares the new value with the current one through ObjectUtil.isEqual and calls setDirty
 * only on a change, so assigning the same value again leaves the object as it was.
 * duplicateCommonAttributes lets the base class copy its attributes, then copies all four settings
 * onto the given instance of the same subtype.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

public abstract class AddCommentsIntegration<T extends AddCommentsIntegration> extends Integration<T> {
    
    /**
     * The XML importer-exporter and marshaller store a FailMode by its constant name and read it
     * back with FailMode.valueOf, so renaming a constant stops stored values from loading.
     */
    public enum FailMode {
        WARN_ONLY, FAIL_FAST, FAIL_ON_NO_UPDATES;
    }
    
    String issueIdPattern;
    String changeSetPropertyName;
    String additionalComment;
    
    /**
     * Package-private so AddCommentsIntegrationXMLMarshaller can assign it directly. That
     * assignment skips setFailMode and therefore skips setDirty.
     */
    FailMode failMode = FailMode.FAIL_FAST;
    
    public AddCommentsIntegration() {
        super();
    }
    
    public String getIssueIdPattern() {
        return issueIdPattern;
    }
    
    public void setIssueIdPattern(String issueIdPattern) {
        if (!ObjectUtil.isEqual(getIssueIdPattern(), issueIdPattern)) {
            setDirty();
            this.issueIdPattern = issueIdPattern;
        }
    }
    
    public String getAdditionalComment() {
        return additionalComment;
    }
    
    public void setAdditionalComment(String additionalComment) {
        if (!ObjectUtil.isEqual(getAdditionalComment(), additionalComment)) {
            setDirty();
            this.additionalComment = additionalComment;
        }
    }

    public String getChangeSetPropertyName() {
        return changeSetPropertyName;
    }

    public void setChangeSetPropertyName(String changeSetPropertyName) {
        if (!ObjectUtil.isEqual(getChangeSetPropertyName(), changeSetPropertyName)) {
            setDirty();
            this.changeSetPropertyName = changeSetPropertyName;
        }
    }
    
    public FailMode getFailMode() {
        return failMode;
    }
    
    public void setFailMode(FailMode failMode) {
        if (!ObjectUtil.isEqual(this.failMode, failMode)) {
            setDirty();
            this.failMode = failMode;
        }
    }

    @Override
    protected T duplicateCommonAttributes(T integration) {
        // The base attributes are copied first, then the text settings and the fail mode. Each
        // setter dirties the copy only where its value changes.
        super.duplicateCommonAttributes(integration);
        
        integration.setIssueIdPattern(this.getIssueIdPattern());
        integration.setAdditionalComment(this.getAdditionalComment());
        integration.setChangeSetPropertyName(this.getChangeSetPropertyName());
        integration.setFailMode(this.getFailMode());
        
        return integration;
    }
}
