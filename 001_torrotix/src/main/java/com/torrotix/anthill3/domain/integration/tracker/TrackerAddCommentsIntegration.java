/*
 * Holds the issue-id pattern and additional comment text for a tracker integration that adds
 * comments, on top of the inherited project name. Each setter marks the object dirty only when the
 * value really changes. Duplication copies both fields onto the target after the parent's common
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.commons.util.ObjectUtil;

public class TrackerAddCommentsIntegration<T extends TrackerAddCommentsIntegration>
    extends TrackerIntegration<T> {
    private static final long serialVersionUID = 1L;
    
    private String issueIdPattern;
    private String additionalComment;
    
    
    public String getAdditionalComment() {
        return additionalComment;
    }
    
    
    /**
     * The check uses ObjectUtil.isEqual, so setting "done" and then "done" again calls setDirty
     * only the first time.
     */
    public void setAdditionalComment(String comment) {
        if (!ObjectUtil.isEqual(getAdditionalComment(), comment)) {
            setDirty();
            additionalComment = comment;
        }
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
    
    
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setIssueIdPattern(getIssueIdPattern());
        integration.setAdditionalComment(getAdditionalComment());
        
        return integration;
    }
}
