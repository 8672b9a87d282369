/*
 * Holds a report name and issue-id pattern for a tracker issue-report integration, besides the
 * inherited project name. Each setter assigns the new value and then marks the object dirty, but
 * only when ObjectUtil.isEqual finds a change. Duplication copies both fields through the target's
 * setters after the parent's attributes, so the target becomes dirty wherever its values differed.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.commons.util.ObjectUtil;

public class TrackerIssueReportIntegration<T extends TrackerIssueReportIntegration>
    extends TrackerIntegration<T> {
    private static final long serialVersionUID = 1L;
    
    private String reportName;
    private String issueIdPattern;
    
    
    public String getReportName() {
        return reportName;
    }
    
    
    public void setReportName(String reportName) {
        if (!ObjectUtil.isEqual(reportName, this.reportName)) {
            this.reportName = reportName;
            setDirty();
        }
    }
    
    
    public String getIssueIdPattern() {
        return issueIdPattern;
    }
    
    
    public void setIssueIdPattern(String issueIdPattern) {
        if (!ObjectUtil.isEqual(issueIdPattern, this.issueIdPattern)) {
            this.issueIdPattern = issueIdPattern;
            setDirty();
        }
    }


    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setReportName(getReportName());
        integration.setIssueIdPattern(getIssueIdPattern());
        
        return integration;
    }
}
