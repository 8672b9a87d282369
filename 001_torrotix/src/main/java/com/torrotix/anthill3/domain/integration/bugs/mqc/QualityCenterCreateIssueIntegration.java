/*
 * Holds the Quality Center settings for creating an issue on top of the create-issue integration:
 * detected-by, priority, status, severity, detection date, project name, domain name and an
 * additional-parameters string. Each setter compares the new value with the current one through
 * ObjectUtil.isEqual and calls setDirty and stores the value only on a change.
 * duplicateCommonAttributes lets the superclass copy its attributes, then copies all eight fields
 * onto the target.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.anthill3.domain.integration.bugs.DomainNameBound;
import com.torrotix.anthill3.domain.integration.bugs.ProjectNameBound;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Date;

public class QualityCenterCreateIssueIntegration<T extends QualityCenterCreateIssueIntegration> 
        extends CreateIssueIntegration<T>
        implements ProjectNameBound, DomainNameBound {

    private String detectedBy;
    private String priority;
    private String status;
    private String severity;
    private Date detectionDate;
    private String projectName;
    private String domainName;
    private String additionalParameters;

    public String getDetectedBy() {
        return detectedBy;
    }

    public void setDetectedBy(String detectedBy) {
        if (!ObjectUtil.isEqual(getDetectedBy(), detectedBy)) {
            setDirty();
            this.detectedBy = detectedBy;
        }
    }

    public Date getDetectionDate() {
        // Returns a clone, so a caller who mutates the returned Date cannot change the stored
        // value or get past the dirty check.
        return detectionDate == null ? null : (Date)detectionDate.clone();
    }

    public void setDetectionDate(Date detectionDate) {
        if (!ObjectUtil.isEqual(getDetectionDate(), detectionDate)) {
            setDirty();
            // The incoming date is cloned too, so later changes to the caller's Date object leave
            // this field untouched.
            this.detectionDate = detectionDate == null ? null : (Date)detectionDate.clone();
        }
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        if (!ObjectUtil.isEqual(getPriority(), priority)) {
            setDirty();
            this.priority = priority;
        }
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        if (!ObjectUtil.isEqual(getSeverity(), severity)) {
            setDirty();
            this.severity = severity;
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        if (!ObjectUtil.isEqual(getStatus(), status)) {
            setDirty();
            this.status = status;
        }
    }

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

    public String getAdditionalParameters() {
        return additionalParameters;
    }

    public void setAdditionalParameters(String additionalParameters) {
        if (!ObjectUtil.isEqual(getAdditionalParameters(), additionalParameters)) {
            setDirty();
            this.additionalParameters = additionalParameters;
        }
    }

    /**
     * Every value goes through the target's setters, each of which marks the target dirty on
     * change. The date passes through both this getter and the target's setter, so it is cloned
     * twice and the copy shares no Date object with this integration.
     */
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setDetectedBy(getDetectedBy());
        integration.setPriority(getPriority());
        integration.setStatus(getStatus());
        integration.setSeverity(getSeverity());
        integration.setDetectionDate(getDetectionDate());
        integration.setProjectName(getProjectName());
        integration.setDomainName(getDomainName());
        integration.setAdditionalParameters(getAdditionalParameters());
        
        return integration;
    }
}
