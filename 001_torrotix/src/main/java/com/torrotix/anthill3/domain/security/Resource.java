package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Resource is anything that is "securable" in Anthill. This comprises
 * most objects, associations, special types of entries, etc. that in one way
 * or another can be identified as its own object that needs to be protected.
 * This may also be something that needs to be additionally access controlled
 * in Anthill. Authorization is applied to Resources that are backed by an 
 * object of Persistent. These can be distinguished by ResourceType.
 */
public class Resource extends AbstractPersistent
implements Named
{
    /** Version Id for serialization */
    private static final long serialVersionUID = 2137160827484481535L;

    /** A summarizing name of the instance of this Resource. */
    String name;
    
    /** The handle of the ResourceType of this Resource. */
    Handle resourceTypeHandle;
    
    /** The ResourceType of this Resource. */
    ResourceType resourceType;
    
    /** The handle of the persistent that has a resource object */
    Handle handle;
    
    /** The persistent this resource is for */
    private transient Persistent persistent;
    
    /** Permissions */
    List<Permission> permissions = null;
    

    /**
     * Constructor.
     */
    protected Resource(boolean isNew) {
        super(isNew);
    }

    /**
     * Constructor.
     * 
     * @param isNew passed to super(isNew)
     * @param name the name of this Resource.
     * @param resourceType the ResourceType of this Resource.
     * @param handle the Handle of the persistent this resource is for
     */
    public Resource(boolean isNew, String name, ResourceType resourceType, Handle handle) {
        this(isNew);
        this.name = name;
        this.resourceType = resourceType;
        this.resourceTypeHandle = Handle.valueOf(resourceType);
        this.handle = handle;
        
        // A new resource builds its permission set right away. An existing one loads it lazily on
        // first access.
        if (isNew) {
            getPermissions();
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Named#getName()
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Sets the name, marking this Resource dirty if it changed.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty(true);
            this.name = name;
        }
    }

    /**
     * Since these are persisted to the database we need to be able to retrieve this object's type.
     * This method accomplishes this in a fairly straightforward manner.
     * 
     * @return the ResourceType of this object.
     */
    public ResourceType getResourceType() {
        // Dereferenced lazily when only the handle is set.
        if (resourceType == null && resourceTypeHandle != null) {
            resourceType = (ResourceType) resourceTypeHandle.dereference();
        }
        return resourceType;
    }
    
    /**
     * Gets the handle representing the entity/instance for which this is a resource.
     * 
     * @returns the handle representing the entity/instance for which this is a resource.
     */
    public Handle getHandle() {
        return this.handle;
    }

    /**
     * Gets the persistent entity for which this resource is a part.
     * 
     * @return the persistent
     */
    public Persistent getPersistent() {
        if (this.persistent == null) {
            // The field is transient, so after deserialization it is null and is re-dereferenced
            // from handle, which must then be non-null.
            this.persistent = this.handle.dereference();
        }
        
        return this.persistent;
    }
    
    protected List<Permission> getPermissions() {
        // Built once. Later calls return the same list without reloading.
        if (this.permissions == null) {
            this.permissions = new ArrayList<Permission>();
            
            try {
                if (!isNew()) {
                    // existing object case -- just restore the database state
                    Collections.addAll(this.permissions, PermissionFactory.getInstance().restoreAllForResource(this));
                }
                else {
                    // For a new resource, permissions are added in this order: the system user's
                    // role gets every action of the type, then the owner's role gets every action,
                    // then the type's defaults.
                    User sysUser = UserFactory.getSystemUser();
                    Role sysUserRole = RoleFactory.getInstance().restoreUserRole(sysUser);
                    ResourceType type = getResourceType();
                    // getResourceType() must be non-null here, so a new resource needs its type
                    // set.
                    ResourceAction actions [] = type.getActions();

                    // add an entry for each action for the system user
                    for (ResourceAction action : actions) {
                        this.permissions.add(new Permission(this, action.getName(), sysUserRole));
                    }
                    
                    //Add owner permissions only to new object if owner is not the system user
                    User owner = UnitOfWork.getCurrent().getUser();
                    // Skipped when there is no current user or it is the system user. An owner
                    // with no user role gets no permissions either.
                    if (owner != null && !sysUser.equals(owner)) {
                        Role ownerRole = RoleFactory.getInstance().restoreUserRole(owner);
                        if (ownerRole != null) {
                            for (ResourceAction action : actions) {
                                this.permissions.add(new Permission(true, this, action.getName(), ownerRole));
                            }
                        }
                    }
                    
                    // apply default permissions
                    // this follows both system user and owner permission assignment
                    DefaultPermissionFactory defaultPermFactory = DefaultPermissionFactory.getInstance();
                    DefaultPermission defaults[] = defaultPermFactory.restoreAllForResourceType(getResourceType());
                    
                    for (DefaultPermission defaultPerm : defaults) {
                        this.permissions.add(new Permission(defaultPerm, this));
                    }
                }
            }
            catch (PersistenceException e) {
                // Rethrown unchecked because the constructor and store() call this method and
                // declare no checked exceptions.
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return this.permissions;
    }

    /**
     * Adds a permission to the resource
     */
    public void addPermission(Permission permission) {
        // Forces the load first, so the added permission joins the restored or default ones.
        getPermissions().add(permission);
    }

    public void store() {
        super.store();
        
        // A no-op when the list is already built, as it is for any resource constructed with isNew
        // true.
        if (isNew()) {
            getPermissions();
        }
    }

    public void delete() {
        super.delete();
    }

    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        // Permissions count as references only once the list has been loaded; a null list adds
        // nothing.
        helper.addIfNotNull(this.permissions);
        return helper.getArray();
    }

}
