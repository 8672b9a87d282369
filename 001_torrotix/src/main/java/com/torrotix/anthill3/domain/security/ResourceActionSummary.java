package com.torrotix.anthill3.domain.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for indicating a status summary on a particular 
 * resource/action combination.
 */
public class ResourceActionSummary implements Serializable 
{
    private static final long serialVersionUID = 1L;
    private String action;
    /**
     * The list holds Permission objects and is returned live.
     */
    private List permissionList = new ArrayList();

    /**
     * Resource Action
     * @return Returns the action.
     */
    public String getResourceAction() {
        // ResourceSummary.getActionSummary calls equals on this value, so it must be non-null once
        // added there.
        return this.action;
    }
    /**
     * Resource Action
     * @param action The action to set.
     */
    public void setResourceAction(String action) {
        this.action = action;
    }
    /**
     * List of Permissions
     * @return Returns the permissionList.
     */
    public List getPermissionList() {
        return this.permissionList;
    }
    
    /**
     * Add Permission
     */
    public void addPermission(Permission permission) {
        this.permissionList.add(permission);
    }
}
