/*
 * Maps a role name from an external authorization system to a stored role. The role is kept as a
 * Handle, which is what is serialized to XML, alongside a transient cached Role that is loaded
 * from the handle on first use. The name and id lookups fall back to a placeholder or to null when
 * there is no role.
 */
package com.torrotix.anthill3.domain.authorization;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.commons.util.xml.HandleMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.io.Serializable;

@XMLSerializableElement(name="roleMapping")
public class RoleMapping
implements Serializable {
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    /*
     * Instance members
     */
    @XMLBasicElement(name="roleName")
    private String roleName;
    @XMLBasicElement(name="anthillRole", strategy = HandleMarshallingStrategy.class)
    private Handle anthillRoleHandle;
    
    /**
     * Because this field is transient, only the handle survives Java serialization, and
     * initAnthillRole reloads the role on demand.
     */
    private transient Role anthillRole;

    /**
     * Construct for marshalling
     */
    public RoleMapping() {
        super();
    }

    /**
     * Construct with given role name and role
     * @param roleName
     * @param role
     */
    public RoleMapping(String roleName, Role role) {
        super();
        setRoleName(roleName);
        setAnthillRole(role);
    }

    /**
     * @return the name of the role in the external authorization infrastructure
     */
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    protected void initAnthillRole() {
        // Dereferences only when a handle exists and nothing is cached yet, so the role is loaded
        // at most once; if dereference yields null, the next call tries again.
        if (anthillRoleHandle != null && anthillRole == null) {
            anthillRole = (Role) anthillRoleHandle.dereference();
        }
    }

    public Role getAnthillRole() {
        initAnthillRole();
        return anthillRole;
    }
    
    public Long getAnthillRoleId() {
        Long anthillRoleId = null;
        // Reads the id from the handle without loading the role, and returns null when no handle
        // is set.
        if (anthillRoleHandle != null) {
            anthillRoleId = anthillRoleHandle.getId();
        }
        return anthillRoleId;
    }
    
    public String getAnthillRoleName() {
        // Used when no role can be obtained; toString then shows, for example, Role Mapping:
        // admins -> <deleted role>.
        String name = "<deleted role>";
        Role role = this.getAnthillRole();
        if (role != null) {
            name = role.getName();
        }
        return name;
    }

    public void setAnthillRole(Role anthillRole) {
        // The handle and the cached role are replaced together, so getAnthillRole never returns a
        // role left over from an earlier handle.
        this.anthillRoleHandle = Handle.valueOf(anthillRole);
        this.anthillRole = anthillRole;
    }

    public String toString() {
        return "Role Mapping: " + getRoleName() + " -> " + getAnthillRoleName();
    }
}
