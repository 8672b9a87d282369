/*
 * Adds a Quality Center project name and domain name to the bug-report integration, meeting the
 * ProjectNameBound and DomainNameBound contracts. Each setter calls setDirty only when
 * ObjectUtil.isEqual reports a change, and then stores the value. duplicateCommonAttributes copies
 * both names onto the target after the superclass has copied its share.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;
import com.torrotix.anthill3.domain.integration.bugs.DomainNameBound;
import com.torrotix.anthill3.domain.integration.bugs.ProjectNameBound;
import com.torrotix.commons.util.ObjectUtil;

public class QualityCenterBugReportIntegration<T extends QualityCenterBugReportIntegration> 
        extends BugReportIntegration<T>
        implements ProjectNameBound, DomainNameBound {

    private String projectName;
    private String domainName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        if (!ObjectUtil.isEqual(getProjectName(), projectName)) {
            setDirty();
            this.projectName = projectName;
        }
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        if (!ObjectUtil.isEqual(getDomainName(), domainName)) {
            setDirty();
            this.domainName = domainName;
        }
    }

    /**
     * The names go through the target's own setters, so the target is marked dirty whenever a name
     * differs from the value it held.
     */
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setProjectName(getProjectName());
        integration.setDomainName(getDomainName());

        return integration;
    }
}
