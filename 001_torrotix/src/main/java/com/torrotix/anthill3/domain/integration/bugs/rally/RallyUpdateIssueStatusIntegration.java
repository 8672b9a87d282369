/*
 * Adds one string, newStatus, to what ResolveIssueIntegration holds for a Rally update-status
 * step. setNewStatus marks the object dirty only when ObjectUtil.isEqual finds the new value
 * different. duplicateCommonAttributes copies newStatus through that setter after the superclass
 * has copied its own attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Represents a Rally update issue status integration configuration.
 */
//------------------------------------------------------------------------------
public class RallyUpdateIssueStatusIntegration<T extends RallyUpdateIssueStatusIntegration>
    extends ResolveIssueIntegration<T>  {
    
    private static final long serialVersionUID = -7602219936716049790L;

    private String newStatus;
    
    /**
     * Default Constructor
     */
    // --------------------------------------------------------------------------
    public RallyUpdateIssueStatusIntegration() {
        super();
    }

    
    /**
     * @return Returns the newStatus.
     */
    // --------------------------------------------------------------------------
    public String getNewStatus() {
        return newStatus;
    }


    /**
     * @param newStatus The newStatus to set.
     */
    // --------------------------------------------------------------------------
    public void setNewStatus(String newStatus) {
        // Example: with newStatus "Open", setNewStatus("Open") changes nothing, while
        // setNewStatus("Fixed") calls setDirty and then stores "Fixed".
        if (!ObjectUtil.isEqual(getNewStatus(), newStatus)) {
            setDirty();
            this.newStatus = newStatus;
        }
    }

    /**
     * @param anIntegration integration to copy common attributes to
     */
    // --------------------------------------------------------------------------
    @Override
    protected T duplicateCommonAttributes(T anIntegration) {
        super.duplicateCommonAttributes(anIntegration);
        
        // Copied through the setter, so the target is marked dirty when its current status differs
        // from this one.
        anIntegration.setNewStatus(getNewStatus());
        
        return anIntegration;
    }

}
