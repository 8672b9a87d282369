/*
 * Persistent role entity holding a name and flags for deletable, active, user role and second
 * authentication. Only setName and setSecondAuthRequired call setDirty; setUserRole changes the
 * flag without marking the object dirty.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Roles are the logical grouping of permissions.
 */
public class Role
extends AbstractPersistent
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Fixed ids for the built-in roles.
     */
    public static final Long ROLE_ID_USER = 1L;
    public static final Long ROLE_ID_BUILD_MASTER = 2L;
    public static final Long ROLE_ID_SYSTEM_ADMIN = 3L;
    
    // //
    // Instance Data
    // //

    private String name;

    /**
     * New roles start deletable and active, and this class has no setter for either flag.
     */
    private boolean deleteable = true;
    private boolean active = true;
    
    private boolean userRole;
    
    private boolean secondAuthRequired = false;
    
    
    // //
    // Constuctors
    // //
    
    
    /**
     * Constructor.
     * 
     * @param isNew
     */
    public Role(boolean isNew)
    {
        super(isNew);
    }
    
    
    /**
     * Constructor.
     * 
     * @param forTesting
     */
    public Role(Boolean forTesting)
    {
        super(forTesting.booleanValue());
    }
    

    // //
    // Accessors
    // //
    
    @Override
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns the text after the first dot, or the whole name when there is no dot; for example
     * "a.b.c" gives "b.c".
     */
    public String getUserName() 
    {
        String userName = name;
        
        int index = name.indexOf(".");
        if (index >= 0) {
            userName = name.substring(index + 1);
        }
        
        return userName;
    }
    
    public void setName(String name)
    {
        // The null-tolerant equality check skips marking the role dirty when the name does not
        // change.
        if (!ObjectUtil.isEqual(this.name, name))
        {
            setDirty();
            this.name = name;
        }
    }

    public boolean isDeleteable()
    {
        return deleteable;
    }

    public boolean isUserRole()
    {
        return userRole;
    }
    
    /**
     * Returns whether or not the Role is active.  
     */
    public boolean isActive()
    {
        return active;
    }

    public void setUserRole(boolean userRole)
    {
        this.userRole = userRole;
    }

    public boolean isSecondAuthRequired()
    {
        return secondAuthRequired;
    }

    public void setSecondAuthRequired(boolean secondAuthRequired)
    {
        // Unlike setName, this marks the role dirty on every call, even when the value is
        // unchanged.
        setDirty();
        this.secondAuthRequired = secondAuthRequired;
    }

    
    // //
    // Business methods
    // //
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Role: ");
        sb.append(getId());
        sb.append(", ");
        sb.append(name);
        return sb.toString();
    }
}
