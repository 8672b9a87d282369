/*
 * Records that a role may perform a named action on a Resource, as a persistent object.
 * Permissions built from a DefaultPermission are flagged as default and must share the resource's
 * type; isDeleteable reports true, since deleteable is never changed here.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Persistent;

/**
* Class to represent a role's permission on a resource
*/
public class Permission extends AbstractPersistent 
{
    private static final long serialVersionUID = 84728448854393129L;
    
    private Role role = null;
    private Resource resource = null;
    private String action = null;
    private boolean deleteable = true;
    private boolean defaultPermission = false;

    /**
     * Leaves role, resource and action null.
     */
    protected Permission(boolean isNew) {
        super(isNew);
    }

    protected Permission(boolean isNew, Resource resource, String action, Role role) {
        super(isNew);
        this.resource = resource;
        this.action = action;
        this.role = role;
    }
    
    /**
     * Passes true as isNew to the superclass.
     */
    public Permission(Resource resource, String action, Role role) {
        this(true, resource, action, role);
    }
    
    /**
     * Fields and the default flag are set before the type check; on a mismatch the constructor
     * throws IllegalArgumentException, so the caller never receives the object.
     */
    Permission(DefaultPermission perm, Resource resource) {
        this(true, resource, perm.getAction(), perm.getRole());
        this.defaultPermission = true;
        if (!perm.getResourceType().equals(resource.getResourceType())) {
            throw new IllegalArgumentException("Resource type does not match default permission resource type");
        }
    }

    boolean isDefaultPermission() {
        return this.defaultPermission;
    }
    
    public Role getRole() {
        return role;
    }

    public Resource getResource() {
        return resource;
    }

    public String getAction() {
        return action;
    }

    public boolean isDeleteable() {
        return this.deleteable;
    }
    
    /**
     * Obtain the persistent represented by the resource
     */
    public Persistent getPersistent() {
        // Resolved through the resource's own handle lookup.
        return this.resource.getPersistent();
    }

}
