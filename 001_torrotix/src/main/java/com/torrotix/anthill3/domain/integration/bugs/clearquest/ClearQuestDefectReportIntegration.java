/*
 * Specializes the generic bug-report integration, differing only in returning defects as its
 * change-set property name.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

public class ClearQuestDefectReportIntegration<T extends ClearQuestDefectReportIntegration>
extends BugReportIntegration<T> {
    
    @Override
    public String getChangeSetPropertyName() {
        return "defects";
    }
}
