/*
 * Holds the settings of a bug-report integration: report name, issue id pattern, change-set
 * property name, and whether dependency change logs are included, which is false by default. Each
 * setter calls setDirty only when the new value differs from the stored one, comparing the strings
 * with ObjectUtil.isEqual and the flag with !=. duplicateCommonAttributes lets the base class copy
 * its attributes first, then copies these four onto the given instance and returns it.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

public abstract class BugReportIntegration<T extends BugReportIntegration>
    extends Integration<T> {

    private static final long serialVersionUID = 1L;
    
    private String reportName;
    private String issueIdPattern;
    private String changeSetPropertyName;
    /**
     * Private, so BugReportIntegrationXMLMarshaller reaches it only through the field metadata
     * named includeDependencyChangeLogs.
     */
    private boolean includeDependencyChangeLogs = false;

    public BugReportIntegration() {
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
    
    public boolean isIncludeDependencyChangeLogs() {
        return includeDependencyChangeLogs;
    }
    
    public void setIncludeDependencyChangeLogs(boolean includeDependencyChangeLogs) {
        if (this.includeDependencyChangeLogs != includeDependencyChangeLogs) {
            setDirty();
            
            this.includeDependencyChangeLogs = includeDependencyChangeLogs;
        }
    }
    
    public String getReportName() {
        return reportName;
    }
    
    public void setReportName(String reportName) {
        if (!ObjectUtil.isEqual(getReportName(), reportName)) {
            setDirty();
            this.reportName = reportName;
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

    @Override
    protected T duplicateCommonAttributes(T integration) {
        // Runs first so the copy has the base attributes before these settings are applied. The
        // copy's setters then dirty it for each value that differs from what it already holds.
        super.duplicateCommonAttributes(integration);
        
        integration.setIssueIdPattern(this.getIssueIdPattern());
        integration.setReportName(this.getReportName());
        integration.setIncludeDependencyChangeLogs(this.isIncludeDependencyChangeLogs());
        integration.setChangeSetPropertyName(this.getChangeSetPropertyName());
        
        return integration;
    }
}
