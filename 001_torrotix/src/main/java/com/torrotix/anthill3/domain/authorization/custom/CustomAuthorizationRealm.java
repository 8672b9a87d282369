/*
 * Delegates authorization to an AuthorizationModule class named in the configuration, creating it
 * by reflection for each callback or role request, and maps the role names it returns onto
 * application roles. Each external name is mapped through explicit RoleMappings and an optional
 * regular expression. When neither gives a role, a stored role with the same name is used. The
 * expression path can create and store a role that does not exist yet. Configuration fields are
 * serialized to XML, and setters mark the realm dirty when a value changes.
 */
package com.torrotix.anthill3.domain.authorization.custom;

import com.torrotix.anthill3.domain.authorization.AuthorizationModule;
import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.authorization.RoleMapping;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class encapsulates the ability to call a class built to interface with an external
 * source, passing in the User and Callback objects
 */
@XMLSerializableElement(
        name="realm"
)
public class CustomAuthorizationRealm extends AuthorizationRealm {
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(CustomAuthorizationRealm.class);
    
    /**
     * Fully qualified class name handed to Class.forName; the class needs an accessible
     * no-argument constructor.
     */
    @XMLBasicElement(name="authModuleClass")
    private String authorizationModuleClass;

    /**
     * Property strings, trimmed on set; null until setPropertyArray is first called.
     */
    @XMLNestedCollectionElement(
        name="properties",
        nestedName="property",
        collectionType=String[].class,
        itemType=String.class
    )
    private String[] properties;

    /**
     * Regular expression that must match the whole external role name; null or empty disables
     * expression mapping.
     */
    @XMLBasicElement(name = "mappingExpression")
    protected String mappingExpression = null;

    @XMLNestedCollectionElement(
            name = "roleMappings",
            nestedName = "roleMapping",
            collectionType = ArrayList.class,
            itemType = RoleMapping.class
    )
    private Collection<RoleMapping> roleMappings = new ArrayList<RoleMapping>();

    /**
     * Constructor
     */
    public CustomAuthorizationRealm() {
        super();
    }
    
    /**
     * Constructor that stores state meta-info
     * @param isNew
     */
    CustomAuthorizationRealm(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#allowsRoleManagement()
     */
    public boolean allowsRoleManagement() {
        return false;
    }

    /**
     * Helper method to instantiate the AuthorizationModule class defined by the user
     * 
     * @return AuthorizationModule instance
     */
    private AuthorizationModule getModuleInstance() {
        AuthorizationModule module = null;
        
        try {
            // A fresh module is built on every call, so no module state carries over between
            // getCallbacks and getUserRoles.
            Class<AuthorizationModule> loginModuleClass = (Class<AuthorizationModule>) Class.forName(getAuthorizationModuleClass());
            module = loginModuleClass.newInstance();
        }
        catch (Exception e) {
            log.error("Unable to instantiate the AuthorizationModule: " + getAuthorizationModuleClass(), e);
            // Any failure, such as a missing class, no usable constructor or a class that is not
            // an AuthorizationModule, is logged with its cause and rethrown unchecked.
            throw new RuntimeException("Unable to instantiate the AuthorizationModule: " + getAuthorizationModuleClass());
        }
        
        return module;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#getCallbacks()
     */
    public Callback[] getCallbacks() {
        AuthorizationModule module = getModuleInstance();
        
        return module.getCallbacks();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#getUserRoles(com.torrotix.anthill3.domain.security.User, javax.security.auth.callback.Callback[])
     */
    public Role[] getUserRoles(User user, Callback[] callbacks) throws AuthorizationException {
        AuthorizationModule module = getModuleInstance();
        // Stays empty when the module returns null, and also fixes the element type for toArray
        // below.
        Role[] roleArray = new Role[0];
        log.warn("Calling custom AuthorizationModule for roles with user " + user.getName());        
        String[] roleNames = module.getUserRoles(user, callbacks);
        if (roleNames != null) {
            try {
                // A set merges roles reached from several external names, so each role appears
                // once in the result.
                Set<Role> roleSet = new HashSet<Role>();
                for (String roleName : roleNames) {
                    Collections.addAll(roleSet, getMappedRoles(roleName));
                }
                roleArray = roleSet.toArray(roleArray);
            } catch (PersistenceException e) {
                // Persistence errors from restoring or storing roles during mapping surface as an
                // AuthorizationException.
                throw new AuthorizationException("Unable to perform authorization due to a persistence error", e);
            }
        }
        return roleArray;
    }
    
    public String getAuthorizationModuleClass() {
        return authorizationModuleClass;
    }
    
    public void setAuthorizationModuleClass(String authorizationModuleClass) {
        if (!ObjectUtil.isEqual(getAuthorizationModuleClass(), authorizationModuleClass)) {
            setDirty();
            this.authorizationModuleClass = authorizationModuleClass;
        }
    }
    
    public void setPropertyArray(String[] arr) {
            
        // The realm is marked dirty on every call, even when the array is unchanged; every entry
        // must be non-null because each one is trimmed.
        setDirty(true);
        
        if (arr != null) {
            properties = arr.clone();
            for (int i = 0; i < arr.length; i++) {
                properties[i] = properties[i].trim();
            }
        }
        else {
            properties = new String[0];
        }
    }

    public String[] getPropertyArray() {
        // Callers get a copy, so editing it does not change the stored properties.
        return properties == null ? null : properties.clone();
    }
    
    public String getAllProperties() {
        // Each property is followed by a newline, so two properties give "a\nb\n"; no properties
        // give an empty string.
        StringBuilder sb = new StringBuilder("");
        String[] properties = getPropertyArray();
        
        if (properties != null) {
            for (String property : properties) {
                sb.append(property).append("\n");
            }
        }
        
        return sb.toString();
    }

    /**
     * @return true if role mappings or a mapping expression are configured
     */
    public boolean hasMappedRoles() {
        return !getRoleMappings().isEmpty() || StringUtils.isNotEmpty(mappingExpression);
    }

    /**
     * Sets the expression used to map callback roles to Ah+ roles.
     * If there is one parenthesized expression that expression is taken as
     * the Ah+ role name. additional parenthesized expressions are ignored.
     * @param expression
     */
    public void setMappingExpression(String expression) {
        if (!StringUtils.equals(mappingExpression, expression)) {
            setDirty();
            mappingExpression = expression;
        }
    }

    public String getMappingExpression() {
        return mappingExpression;
    }

    /**
     * @return A collection of Role Mappings that define
     * how external roles map to Anthill roles.
     */
    public Collection<RoleMapping> getRoleMappings() {
        return roleMappings;
    }

    public void addRoleMapping(String roleName, Role ahpRole) {
        addRoleMapping(new RoleMapping(roleName, ahpRole));
    }

    public void addRoleMapping(RoleMapping roleMapping) {
        synchronized (roleMappings) {
            boolean shouldAdd = true;
            // A duplicate needs an equal application role and an equal external name; a mapping
            // whose role is null never counts as a duplicate.
            for (RoleMapping mapping : getRoleMappings()) {
                if (mapping.getAnthillRole() != null && (mapping.getAnthillRole().equals(roleMapping.getAnthillRole())
                        && mapping.getRoleName().equals(roleMapping.getRoleName()))) {
                    shouldAdd = false;
                    break;
                }
            }
            if (shouldAdd) {
                setDirty(true);
                roleMappings.add(roleMapping);
            }
        }
    }

    public boolean removeRoleMapping(RoleMapping roleMapping) {
        boolean isRemoved = false;
        synchronized (roleMappings) {
            // Removal relies on RoleMapping.equals, and the dirty flag is set only when something
            // was removed.
            isRemoved = roleMappings.remove(roleMapping);
        }
        if (isRemoved) {
            setDirty(true);
        }
        return isRemoved;
    }

    /**
     * Gets the Ah+ roles defined for this role
     * @param roleName
     * @return the Ah+ roles for roleName, possibly empty
     */
    private Role[] getMappedRoles(String roleName) throws PersistenceException {
        // Keyed by role name, so a role reached both by an explicit mapping and by the expression
        // is kept once.
        Map<String, Role> mappedRoles = new HashMap<String, Role>();
        boolean mapped = false;
        for (RoleMapping roleMapping : getRoleMappings()) {
            if (roleMapping.getRoleName().equals(roleName) && roleMapping.getAnthillRole() != null) {
                Role ahpRole = roleMapping.getAnthillRole();
                mappedRoles.put(ahpRole.getName(), ahpRole);
                log.debug("Adding mapped role " + roleName + " to ahp role " + ahpRole.getName());
            }
        }
        if (StringUtils.isNotEmpty(mappingExpression)) {
            // The pattern is compiled on every call; an invalid expression throws
            // PatternSyntaxException, which is not caught here.
            Pattern p = Pattern.compile(mappingExpression);
            Matcher m = p.matcher(roleName);
            if (m.matches()) {
                // With expression "ext-(.*)" and name "ext-admin", group(1) gives "admin"; with no
                // groups the whole matched name is used.
                String ahpRoleName = m.group();
                if (m.groupCount() > 0) {
                    ahpRoleName = m.group(1);
                }
                Role ahpRole = mappedRoles.get(ahpRoleName);
                if (ahpRole == null) {
                    ahpRole = RoleFactory.getInstance().restoreForName(ahpRoleName);
                }
                if (ahpRole == null) {
                    // No role exists under the derived name, so a new one with that name is
                    // created and stored immediately.
                    ahpRole = new Role(true);
                    ahpRole.setName(ahpRoleName);
                    ahpRole.store();
                }
                mappedRoles.put(ahpRoleName, ahpRole);
                mapped = true;
                String msg = "role %s was mapped by expression %s to ahp role %s";
                if (ahpRole.isNew()) {
                    msg += " (new ahp role)";
                }
                log.debug(String.format(msg, roleName, mappingExpression, ahpRoleName));
            }
            else {
                log.debug("role " + roleName + " did not match " + mappingExpression);
            }
        }

        // Identity fallback runs only when neither explicit mappings nor the expression produced a
        // role; "admin" then maps to a stored role named exactly "admin" if there is one.
        if (mappedRoles.isEmpty()) {
            RoleFactory roleFactory = RoleFactory.getInstance();
            Role ahpRole = roleFactory.restoreForName(roleName);
            if (ahpRole != null) {
                log.debug("Adding (identity) mapped role " + roleName + " to ahp role " + ahpRole.getName());
                mappedRoles.put(ahpRole.getName(), ahpRole);
            }
        }

        // The flag is set only by a successful expression match, so this message also appears when
        // explicit mappings supplied roles.
        if (!mapped) {
            log.debug("role " + roleName + " did not map to any ahp role");
        }
        return mappedRoles.values().toArray(new Role[0]);
    }
    
}
