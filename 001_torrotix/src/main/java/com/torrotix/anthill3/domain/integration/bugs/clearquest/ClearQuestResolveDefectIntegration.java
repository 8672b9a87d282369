/*
 * Resolve-issue integration for ClearQuest that adds one persistent property, the resolution to
 * give a defect, on top of the inherited resolve-issue attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class ClearQuestResolveDefectIntegration<T extends ClearQuestResolveDefectIntegration> extends ResolveIssueIntegration<T> {
    
    //**********************************************************************************************
    // PERSISTENT
    //**********************************************************************************************
    private String resolution;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    
    /**
     * @return the resolution
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * Sets the resolution to be assigned to the defect when this activity is performed.
     * @param resolution the resolution to set
     */
    public void setResolution(String resolution) {
        // Marks the object dirty only when the value actually changes as judged by
        // ObjectUtil.isEqual, so setting the same resolution again leaves the dirty state
        // untouched.
        if (!ObjectUtil.isEqual(getResolution(), resolution)) {
            setDirty();
            this.resolution = resolution;
        }
    }
    
    
    protected T duplicateCommonAttributes(T integration) {
        // The superclass copies the shared attributes first; the resolution is then copied through
        // the setter, so the copy is marked dirty whenever its value differed.
        super.duplicateCommonAttributes(integration);
        
        integration.setResolution(getResolution());
        
        return integration;
    }

}
