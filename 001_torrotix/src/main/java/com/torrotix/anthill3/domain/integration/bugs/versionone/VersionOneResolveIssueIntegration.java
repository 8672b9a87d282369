/*
 * Holds the VersionOne-specific settings for resolving an issue: a status, a resolution reason,
 * resolution details and a closing-defect flag. Each setter compares the new value with the
 * current one, and only when they differ does it mark the object dirty and store the value.
 * Setting an equal value therefore leaves the dirty state alone. duplicateCommonAttributes copies
 * all four values onto a target after the parent copies its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class VersionOneResolveIssueIntegration<T extends VersionOneResolveIssueIntegration> extends ResolveIssueIntegration<T> {

    /*--------- Private Attributes  -----------*/
    private String status;
    private String resolutionReason;
    private String resolutionDetails;
    /**
     * Defaults to false, so calling setClosingDefect(false) on a fresh instance does not mark it
     * dirty.
     */
    private boolean isClosingDefect = false;
 
    /*--------- Public Methods ------------*/

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        if (!ObjectUtil.isEqual(getStatus(), status)) {
            setDirty();
            this.status = status;
        }
    }

    public String getResolutionReason() {
        return resolutionReason;
    }

    public void setResolutionReason(String resolutionReason) {
        if (!ObjectUtil.isEqual(getResolutionReason(), resolutionReason)) {
            setDirty();
            this.resolutionReason = resolutionReason;
        }
    }

    public String getResolutionDetails() {
        return resolutionDetails;
    }
    
    public void setResolutionDetails(String resolutionDetails) {
        if (!ObjectUtil.isEqual(resolutionDetails, getResolutionDetails())) {
            setDirty();
            this.resolutionDetails = resolutionDetails;
        }
    }

    public boolean isClosingDefect() {
        return isClosingDefect;
    }

    public void setClosingDefect(boolean isClosingDefect) {
        if (isClosingDefect() != isClosingDefect) {
            setDirty();
            this.isClosingDefect = isClosingDefect;
        }
    }

    /**
     * Returns the same target it was given, after the parent's copy and the four setters have run;
     * each setter marks the target dirty wherever its value differed.
     */
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setStatus(getStatus());
        integration.setResolutionDetails(getResolutionDetails());
        integration.setResolutionReason(getResolutionReason());
        integration.setClosingDefect(isClosingDefect());
        
        return integration;
    }
}
