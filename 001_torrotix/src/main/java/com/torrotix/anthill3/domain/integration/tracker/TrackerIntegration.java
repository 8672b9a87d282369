/*
 * Base for tracker integrations that adds a project name to the generic integration. The setter
 * marks the object dirty only on a real change. Duplication copies the project name after the
 * parent's common attributes, and the subclasses shown extend duplication the same way.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

public abstract class TrackerIntegration<T extends TrackerIntegration>
    extends Integration<T> {
    private String projectName;
    
    
    public String getProjectName() {
        return projectName;
    }
    
    
    public void setProjectName(String projectName) {
        if (!ObjectUtil.isEqual(projectName, this.projectName)) {
            setDirty();
            this.projectName = projectName;
        }
    }
    
    
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setProjectName(getProjectName());
        
        return integration;
    }
}
