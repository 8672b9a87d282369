package com.torrotix.anthill3.domain.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RoleSummary is not a persistent object 
 * it will lists all resources for a particular role 
 * for which it has role access.
 */
public class RoleSummary
implements Serializable
{
    // //
    // Class data
    // //

    /**
     * Serial Version UID
     * 
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;

    // //
    // Instance data
    // //

    private Role role; 
    /**
     * Kept alongside permissionMap. The list records every added action in order, duplicates
     * included, while the map keeps one permission per action.
     */
    private List resourceActionList;
    private Map permissionMap;

    public RoleSummary()
    {
        role = null;
        resourceActionList = new ArrayList();
        permissionMap = new HashMap();
    }


    public Role getRole()
    {
        return role;
    }
    
    
    public void setRole(Role role)
    {
        this.role = role;
    }


    public List getResourceActionList()
    {
        return resourceActionList;
    }


    /**
     * Returns the collections of permissions for this role.
     */
    public Collection getPermissions()
    {
        // A read-only view of the map's values, not a copy, so it reflects later adds.
        return Collections.unmodifiableCollection(permissionMap.values());
    }
    
    
    public void addPermission(Permission permission)
    {
        resourceActionList.add(permission.getAction());
        // A second permission with the same action replaces the first in the map but adds another
        // list entry.
        permissionMap.put(permission.getAction(), permission);
    }
    
    public Permission getPermission(String action)
    {
        return (Permission) permissionMap.get(action);
    }
}
