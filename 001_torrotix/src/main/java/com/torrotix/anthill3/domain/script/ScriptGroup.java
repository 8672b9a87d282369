/*
 * Persistent, permission-guarded container for scripts, with a name and a description. Every
 * change goes through setDirty, which first asserts the caller's write permission, and delete
 * checks the same permission. When a new group is stored for the first time, a security Resource
 * of the script-group type is created for it, and a later rename renames that resource too.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.commons.util.ObjectUtil;

public class ScriptGroup 
    extends AbstractPersistent {

    ////////////////////////////////
    // Constants
    //
    
    private static final long serialVersionUID = -3589260988714167223L;

    /**
     * Permission names checked through Authority for this group.
     */
    public static final String SEC_PERM_WRITE = "write";
    
    public static final String SEC_PERM_READ = "read";
    
    
    ////////////////////////////////
    // Properties
    //
    
    private String name = null;
    private String description = null;
    /**
     * Set on the first store of a new group, so the Resource is created once even if store runs
     * again while isNew() is still true.
     */
    private boolean isStored = false;


    ////////////////////////////////
    // Constructors
    //
    
    public ScriptGroup() {
        super();
    }


    public ScriptGroup(boolean isNew) {
        super(isNew);
    }


    ////////////////////////////////
    // Accessors Methods
    //
    
    public void setName(String newName) {
        // setDirty runs before the field changes, so a caller without write permission fails here
        // and the name stays as it was.
        if (!ObjectUtil.isEqual(this.name, newName)) {
            setDirty();
            this.name = newName;
            // Keeps the security resource name in step with the group; if no resource is found,
            // nothing is renamed.
            updateResourceName();
        }
    }
    

    public String getName() {
        return name;
    }


    public void setDescription(String newDescription) {
        // Always marks dirty, even for an unchanged description, and so always requires write
        // permission.
        setDirty(); 
        this.description = newDescription;
    }

    
    public String getDescription() {
        return description;
    }


    @Override
    public void setDirty() {
        // The assertion runs first, so a caller without write permission gets an exception and the
        // object is never marked dirty.
        Authority.getInstance().assertPermission(this, SEC_PERM_WRITE); 
        super.setDirty(); 
    }


    @Override
    public void delete()
    throws UnableToDeleteException {
        try {
            // The runtime authorization failure is turned into UnableToDeleteException so callers
            // of delete see one failure type.
            Authority.getInstance().assertPermission(this, SEC_PERM_WRITE);
        }
        catch (AuthorizationRuntimeException e) {
            throw new UnableToDeleteException(
                    "Can not delete ScriptGroup - " + e.getMessage(), e);
        }
        super.delete();
    }

    
    @Override
    public void store() {
        // The group is stored before the resource that points at it through new Handle(this) is
        // created.
        super.store();
        
        if (!isStored && isNew()) {
            isStored = true;
            
            try {
                // resource type id of script groups
                ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_SCRIPT_GROUP);
                // The resource takes the group's current name; later renames go through
                // updateResourceName.
                Resource resource = new Resource(true, getName(), resourceType, new Handle(this));
                resource.store();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    
    private void updateResourceName() {
        try {
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
            if (resource != null) {
                resource.setName(this.name);
                resource.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
