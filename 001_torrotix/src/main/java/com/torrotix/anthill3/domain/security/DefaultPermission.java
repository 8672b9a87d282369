/*
 * A persistent record that grants one action name on a resource type to a role. Its fields are set
 * only through the constructors and read through the getters. DefaultPermissionFactory restores
 * these records by id, all at once, or for one resource type.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

public class DefaultPermission 
extends AbstractPersistent {
    /** The serialization version id. */  
    private static final long serialVersionUID = 1L;
    
    // ==========================================================
    //  Attributes
    // ==========================================================

    private Role role = null;
    private ResourceType resourceType = null;
    private String action = null;
    
    /**
     * Leaves resource type, action and role null; isNew is handed on to AbstractPersistent.
     */
    public DefaultPermission(boolean isNew) {
        super(isNew);
    }
    
    public DefaultPermission(boolean isNew, 
                        ResourceType resourceType,
                        String action,
                        Role role) {
        super(isNew);
        this.resourceType = resourceType;
        this.action = action;
        this.role = role;
    }
    
    /**
     * Builds a permission that has not been saved, by passing isNew as true.
     */
    public DefaultPermission(ResourceType resourceType,
                        String action,
                        Role role) {
        this(true, resourceType, action, role);
    }
    
    // ==========================================================
    //  Instance Management Methods
    // ==========================================================
    
    public Role getRole() {
        return role;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }
    
    public String getAction() {
        return action;
    }
}
