/*
 * Maps role names carried in an HTTP header to Anthill roles for a user. getCallbacks requests the
 * header named by rolesHeaderName, and getUserRoles splits its value by the delimiter, trims each
 * part and hands it to addSingleSignOnMappedRoles. That method collects roles from the explicit
 * mapping list and, when mappingExpression is set, from a regular-expression match that can look
 * up or create a role by name. Setters and mapping add/remove mark the realm dirty only when
 * something changes, and access to the mapping list is synchronized on the list itself.
 */
package com.torrotix.anthill3.domain.authorization.sso;

import com.torrotix.anthill3.domain.authentication.HttpHeaderCallback;
import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SingleSignOnAuthorizationRealm
        extends AuthorizationRealm {
    
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(SingleSignOnAuthorizationRealm.class);

    @XMLBasicElement(name="roleHeaderName")
    protected String rolesHeaderName;

    @XMLBasicElement(name="delimiter")
    protected String delimiter = ",";

    @XMLBasicElement(name="mappingExpression")
    protected String mappingExpression = "";

    /**
     * This list is both the mapping store and the lock used by add, remove and lookup. The
     * marshaller replaces it wholesale on unmarshal.
     */
    Collection<SingleSignOnRoleMapping> roleMappings = new ArrayList<SingleSignOnRoleMapping>();


    public SingleSignOnAuthorizationRealm() {
        this(true);
    }

    /**
     * Package-private constructor that the marshaller calls with false when restoring a stored
     * realm. The public constructor passes true.
     */
    SingleSignOnAuthorizationRealm(boolean isNew) {
        super(isNew);
    }


    public String getRolesHeaderName() {
        return rolesHeaderName;
    }


    public void setRolesHeaderName(String rolesHeaderName) {
        // StringUtils.equals is null-safe, so setting the same value again, including null to
        // null, leaves the dirty flag alone.
        if(!StringUtils.equals(this.rolesHeaderName, rolesHeaderName)) {
            setDirty();
            this.rolesHeaderName = rolesHeaderName;
        }
    }


    public void setDelimiter(String delimiter) {
        if (!StringUtils.equals(this.delimiter, delimiter)) {
            setDirty();
            this.delimiter = delimiter;
        }
    }

    public String getDelimiter() {
        return delimiter;
    }


    public void setMappingExpression(String mappingExpression) {
        if (!StringUtils.equals(this.mappingExpression, mappingExpression)) {
            setDirty();
            this.mappingExpression = mappingExpression;
        }
    }

    public String getMappingExpression() {
        return mappingExpression;
    }

    /**
     * Returns the live collection rather than a copy. Changes made through it bypass the duplicate
     * check and the dirty flag in addRoleMapping.
     */
    public Collection<SingleSignOnRoleMapping> getRoleMappings() {
        return this.roleMappings;
    }

    public void addRoleMapping(SingleSignOnRoleMapping mapping) {
        synchronized(roleMappings) {
            boolean shouldAdd = true;
            // A mapping counts as a duplicate only if its Anthill role is equal and its SSO name
            // is equal. An existing mapping whose role resolves to null never blocks an add.
            for(SingleSignOnRoleMapping existingMapping : getRoleMappings()) {
                if(existingMapping.getAnthillRole() != null
                        && existingMapping.getAnthillRole().equals(mapping.getAnthillRole())
                        && existingMapping.getSingleSignOnRoleName().equals(mapping.getSingleSignOnRoleName())) {
                    shouldAdd = false;
                    break;
                }
            }
            if(shouldAdd) {
                this.setDirty(true);
                this.roleMappings.add(mapping);
            }
        }
    }

    public boolean removeRoleMapping(SingleSignOnRoleMapping mapping) {
        boolean isRemoved = false;
        synchronized (roleMappings) {
            // SingleSignOnRoleMapping does not override equals, so removal succeeds only for the
            // same instance that was added.
            isRemoved = roleMappings.remove(mapping);
        }

        if (isRemoved ) {
            this.setDirty(true);
        }

        return isRemoved;
    }

    public boolean hasSingleSignOnMappedRoles() {
        return !roleMappings.isEmpty();
    }

  /**
     * Does this authorization provider allow updates of roles
     */
    @Override
    public boolean allowsRoleManagement() {
        return false;
    }

    @Override
    public Callback[] getCallbacks() {
        // getUserRoles reads callbacks[0] as an HttpHeaderCallback, so the header callback must
        // stay first in this array.
        return new Callback[] {new HttpHeaderCallback(getRolesHeaderName())};
    }

    @Override
    public Role[] getUserRoles(User user, Callback[] callbacks) throws AuthorizationException {
        // Keyed by role name, so a role reached through several header values or mappings is
        // returned once.
        Map<String, Role> mappedRoles = new HashMap<String, Role>();

        String roleHeader = ((HttpHeaderCallback) callbacks[0]).getHeaderValue();

        if(log.isDebugEnabled()) {
            log.debug(String.format("Found sso role header %s with value '%s'", rolesHeaderName, roleHeader));
        }

        // A missing header makes split return null, which becomes an empty array, and the user
        // gets no roles. Example: " admin, ,dev" with "," gives " admin", " " and "dev". After
        // trimming, the blank entry becomes null and is skipped.
        String[] externalRoleNames = StringUtils.split(roleHeader, delimiter);
        if(externalRoleNames == null) {
            externalRoleNames = new String[0];
        }

        if(log.isDebugEnabled()) {
            log.debug(String.format("Split sso role header into %d values using delimiter %s", externalRoleNames.length, delimiter));
        }

        for(String externalRoleName : externalRoleNames) {
            try {
                externalRoleName = StringUtils.trimToNull(externalRoleName);
                if(StringUtils.isNotEmpty(externalRoleName)) {
                    addSingleSignOnMappedRoles(externalRoleName, mappedRoles);
                }
            }
            catch (PersistenceException e) {

                // Only the message of the PersistenceException is carried into the
                // AuthorizationException, and the first failure stops processing of the remaining
                // names.
                throw new AuthorizationException("Error mapping User Roles: " + e.getMessage());
            }
        }

        // Returns an empty array when nothing is mapped.
        return mappedRoles.values().toArray(new Role[0]);
    }

    /**
     * Explicit mappings and the expression are both applied, so one SSO name can add roles from
     * each source.
     */
    protected void addSingleSignOnMappedRoles(String singleSignOnRoleName, Map<String, Role> mappedRoles) throws PersistenceException {
        boolean mapped = false;
        synchronized(roleMappings) {
            for(SingleSignOnRoleMapping mapping : getRoleMappings()) {
                // Matching against configured mappings uses exact, case-sensitive equals.
                if(mapping.getSingleSignOnRoleName().equals(singleSignOnRoleName)) {
                    Role role = mapping.getAnthillRole();
                    // mappings to deleted roles are skipped
                    if (role != null) {
                        mappedRoles.put(role.getName(), role);
                        log.debug("Mapped sso role " + singleSignOnRoleName + " to ahp role " + role.getName());
                        mapped = true;
                    }
                }
            }
        }

        if(StringUtils.isNotEmpty(mappingExpression)) {
            // The pattern is compiled on every call. A malformed expression throws
            // PatternSyntaxException, which is unchecked and not caught by getUserRoles.
            Pattern p = Pattern.compile(mappingExpression);
            Matcher m = p.matcher(singleSignOnRoleName);

            // matches() requires the whole SSO name to match. With "ahp-(.*)" and "ahp-dev", group
            // 1 gives the role name "dev". With no groups, the whole name "ahp-dev" is used.
            if(m.matches()) {
                String roleName = m.group();
                if (m.groupCount() > 0) {
                    roleName = m.group(1);
                }

                // Looks for the role among those already collected, then by name in storage, and
                // only as a last resort creates and stores a new role with that name. So a
                // matching header value can add roles to the system.
                Role role = mappedRoles.get(roleName);
                if(role == null) {
                    role = RoleFactory.getInstance().restoreForName(roleName);
                }

                if(role == null) {
                    role = new Role(true);
                    role.setName(roleName);
                    role.store();
                }
                mappedRoles.put(roleName, role);
                mapped = true;
                String msg = "sso role %s was mapped by expression %s to ahp role %s";
                if (role.isNew()) {
                    msg += " (new ahp role)";
                }
                log.debug(String.format(msg, singleSignOnRoleName, mappingExpression, roleName));
            } else {
                log.debug("sso role " + singleSignOnRoleName + " did not match " + mappingExpression);
            }
        }

        // mapped affects only this debug message, not the result.
        if(!mapped) {
            log.debug("sso role " + singleSignOnRoleName + " did not map to any ahp role");
        }
    }

}
