package com.torrotix.anthill3.domain.authorization.ldap;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.Role;

import java.io.Serializable;

/**
 * Used to represent a mapping between a LDAP role and an AnthillPro role
 */
public class LDAPRoleMapping
    implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The LDAP role name
     */
    String ldapRoleName;
    
    /**
     * A handle to the AnthillPro role
     */
    Handle anthillRoleHandle;
    
    /**
     * Used to store the AnthillPro Role
     */
    private Role anthillRole;
    
    /**
     * @return The ldapRoleName.
     */
    public String getLDAPRoleName() {
        return ldapRoleName;
    }
    
    /**
     * @param ldapRoleName The ldapRoleName to set.
     */
    public void setLDAPRoleName(String ldapRoleName) {
        this.ldapRoleName = ldapRoleName;
    }

    /**
     * @return The role.
     */
    public Role getAnthillRole() {
        // The role is fetched from the handle on the first call and cached. A null result is not
        // cached, so every later call tries again.
        if (this.anthillRole == null && this.anthillRoleHandle != null) {
            this.anthillRole = 
                (Role) this.anthillRoleHandle.dereference();
        }
        return anthillRole;
    }
    
    /**
     * @return The role id.
     */
    public Long getAnthillRoleId() {
        // Null when no handle is set. The marshallers write this value as the mapping's role id.
        Long anthillRoleId = null;
        if (anthillRoleHandle != null) {
            anthillRoleId = anthillRoleHandle.getId();
        }
        return anthillRoleId;
    }
    
    /**
     * @return The role name.
     */
    public String getAnthillRoleName() {
        // This placeholder is returned when no handle is set or the handle no longer resolves to a
        // role.
        String name = "<deleted role>";
        
        if (this.anthillRole == null && this.anthillRoleHandle != null) {
            this.anthillRole = (Role) this.anthillRoleHandle.dereference();
        }
        
        if (this.anthillRole != null) {
            name = this.anthillRole.getName();
        }
        return name;
    }

    /**
     * @param role The role to set.
     */
    public void setAnthillRole(Role role) {
        // The handle and the cached role are set together, so getAnthillRole never dereferences a
        // role set here.
        this.anthillRoleHandle = new Handle(role);
        this.anthillRole = role;
    }
    
    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return ("LDAP Role Mapping: " + this.ldapRoleName + " -> " + getAnthillRoleName());
    }
}
