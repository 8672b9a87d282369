/*
 * Holds the status, project name and domain name that a resolve-issue integration carries on top
 * of ResolveIssueIntegration, and copies them when the integration is duplicated. The type
 * parameter lets duplicateCommonAttributes accept and return the concrete subclass type.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.DomainNameBound;
import com.torrotix.anthill3.domain.integration.bugs.ProjectNameBound;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class QualityCenterResolveIssueIntegration<T extends QualityCenterResolveIssueIntegration>
extends ResolveIssueIntegration<T>
implements ProjectNameBound, DomainNameBound  {

    private String status;

    private String projectName;

    private String domainName;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // The object is marked dirty only when ObjectUtil.isEqual reports a change, so setting an
        // equal value leaves it clean. setDirty runs before the field is assigned.
        if (!ObjectUtil.isEqual(getStatus(), status)) {
            setDirty();
            this.status = status;
        }
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        // Same change-only dirty marking as setStatus.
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

    @Override
    protected T duplicateCommonAttributes(T integration) {
        // Inherited attributes are copied first. The three fields then go through the target's
        // setters, so the copy is marked dirty wherever a value differs from what it held.
        super.duplicateCommonAttributes(integration);
        integration.setDomainName(this.getDomainName());
        integration.setStatus(this.getStatus());
        integration.setProjectName(this.getProjectName());

        return integration;
    }

}
