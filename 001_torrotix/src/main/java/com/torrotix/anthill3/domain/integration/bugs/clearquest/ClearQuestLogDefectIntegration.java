/*
 * Extends the create-issue integration with severity and priority strings. Each setter marks the
 * object dirty only when ObjectUtil.isEqual finds the new value differs from the current one.
 * duplicateCommonAttributes copies both values after the parent's attributes, going through the
 * setters. As a result, the copy is marked dirty whenever a copied value differs from what it
 * held.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class ClearQuestLogDefectIntegration<T extends ClearQuestLogDefectIntegration>
extends CreateIssueIntegration<T> {
    private String severity;
    private String priority;

    /**
     * CTOR
     */
    public ClearQuestLogDefectIntegration() {
        // nothing extra to do
    }
    
    /**
     * @return severity
     */
    public String getSeverity() {
        return severity;
    }

    /**
     * @param severity
     */
    public void setSeverity(String severity) {
        // setDirty runs before the field is assigned. Setting "High" twice marks the object dirty
        // only on the first call.
        if (!ObjectUtil.isEqual(getSeverity(), severity)) {
            this.setDirty();
            this.severity = severity;
        }
    }

    /**
     * @return priority
     */
    public String getPriority() {
        return priority;
    }

    /**
     * @param priority
     */
    public void setPriority(String priority) {
        // The same rule applies as for severity: an unchanged priority neither marks the object
        // dirty nor reassigns the field.
        if (!ObjectUtil.isEqual(getPriority(), priority)) {
            this.setDirty();
            this.priority = priority;
        }
    }
    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        // The parent copies its attributes first, then severity and priority are layered on
        // through the setters.
        super.duplicateCommonAttributes(integration);
        
        integration.setSeverity(getSeverity());
        integration.setPriority(getPriority());

        return integration;    
    }
}
