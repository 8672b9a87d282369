/*
 * Holds LDAP settings for finding a user's roles and maps the LDAP role names found onto
 * application roles through LDAPRoleMapping entries. The directory-aware getUserRoles uses one of
 * two strategies. It can read a role attribute from the user entry, optionally treating each value
 * as another DN to read. Or it can run a templated search under a role base, optionally searching
 * again for groups that contain each group found. Both strategies collect mapped roles into a
 * shared set, and authorization fails when mappings exist but none applies. The callback-based
 * getUserRoles reads stored roles instead, and setters mark the realm dirty only on change.
 */
package com.torrotix.anthill3.domain.authorization.ldap;

import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.security.auth.callback.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LDAPAuthorizationRealm
extends AuthorizationRealm {
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(LDAPAuthorizationRealm.class);
    
    /**
     * Attribute on the user entry whose values are LDAP role names; when non-empty it selects the
     * attribute strategy over the search strategy.
     */
    @XMLBasicElement(
            name="roleAttribute"
    )
    String roleAttribute;

    /**
     * When true, each role attribute value is also read as a DN whose own role attribute is
     * followed.
     */
    @XMLBasicElement(
            name="roleAttributeRecursion"
    )
    boolean roleAttributeRecursion;
    
    /**
     * Search base for the role search strategy.
     */
    @XMLBasicElement(
            name="roleBase"
    )
    String roleBase;
    
    @XMLBasicElement(
            name="roleSearchSubtree"
    )
    boolean roleSearchSubtree;
    
    /**
     * MessageFormat pattern for the role search: {0} receives the escaped entry DN and {1} the
     * escaped user name.
     */
    @XMLBasicElement(
            name="roleSearch"
    )
    String roleSearch;
    
    /**
     * Attribute on each found group that holds its LDAP role names; it is also the only attribute
     * the search asks for.
     */
    @XMLBasicElement(
            name="roleName"
    )
    String roleName;
    
    /**
     * When true, the DN of each group found is searched for as a member in turn.
     */
    @XMLBasicElement(
            name="isRecursiveGroupSearch"
    )
    boolean isRecursiveGroupSearch;   
    
    /**
     * Guarded by synchronizing on the collection itself in add, remove and lookup.
     */
    Collection<LDAPRoleMapping> roleMappings;
       
    public LDAPAuthorizationRealm() {
        super();
        roleMappings = new ArrayList<LDAPRoleMapping>();
    }
    
    protected LDAPAuthorizationRealm(boolean isNew) {
        super(isNew);
        roleMappings = new ArrayList<LDAPRoleMapping>();
    }
    
    public boolean isRecursiveGroupSearch() {
        return isRecursiveGroupSearch;
    }
    public String getRoleAttribute() {
        return roleAttribute;
    }
    
    public void setIsRecursiveGroupSearch(boolean isRecursive) {
        if (this.isRecursiveGroupSearch != isRecursive) {
            setDirty(true);
            this.isRecursiveGroupSearch = isRecursive;
        }
    }
    
    public void setRoleAttribute(String roleAttr) {
        if (!ObjectUtil.isEqual(this.roleAttribute, roleAttr)) {
            setDirty(true);
            this.roleAttribute = roleAttr;
        }
    }

    /**
     * @return true if the role attribute is subject to recursion
     */
    public boolean isUsingRoleAttributeRecursion() {
        return roleAttributeRecursion;
    }
    
    /**
     * @param recursion true if attribute is subject to recursion
     */
    public void setUsingRoleAttributeRecursion(boolean recursion) {
        if (roleAttributeRecursion != recursion) {
            setDirty();
            roleAttributeRecursion = recursion;
        }
    }
    
    public String getRoleBase() {
        return roleBase;
    }
    
    public void setRoleBase(String base) {
        if (!ObjectUtil.isEqual(roleBase, base)) {
            setDirty(true);
            roleBase = base;
        }
    }
    
    public boolean getRoleSearchSubtree() {
        return roleSearchSubtree;
    }
    
    public void setRoleSearchSubtree(boolean subtree) {
        if (roleSearchSubtree != subtree) {
            setDirty(true);
            roleSearchSubtree = subtree;
        }
    }
    
    public String getRoleSearch() {
        return roleSearch;
    }
    
    public void setRoleSearch(String search) {
        if (!ObjectUtil.isEqual(roleSearch, search)) {
            setDirty(true);
            roleSearch = search;
        }
    }
    
    public String getRoleName() {
        return roleName;
    }
    
    public void setRoleName(String name) {
        if (!ObjectUtil.isEqual(roleName, name)) {
            setDirty(true);
            roleName = name;
        }
    }
    
    public Collection<LDAPRoleMapping> getRoleMappings() {
        return roleMappings;
    }
    
    public void addRoleMapping(LDAPRoleMapping roleMapping) {
        synchronized (roleMappings) {
            boolean shouldAdd = true;
            for (LDAPRoleMapping mapping : getRoleMappings()) {
                // A duplicate needs an equal application role and an equal LDAP name; a mapping
                // with a null role never blocks an addition.
                if (mapping.getAnthillRole() != null && (mapping.getAnthillRole().equals(roleMapping.getAnthillRole())
                        && mapping.getLDAPRoleName().equals(roleMapping.getLDAPRoleName()))) {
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
    
    public boolean removeRoleMapping(LDAPRoleMapping roleMapping) {
        boolean isRemoved = false;
        synchronized (roleMappings) {
            isRemoved = roleMappings.remove(roleMapping);
        }
        
        if (isRemoved) {
            setDirty(true);
        }
        
        return isRemoved;
    }
    
    public Role[] getLDAPMappedRoles(String ldapRoleName)
    throws PersistenceException {
        Collection<Role> mappedRoles = new HashSet<Role>();
        
        // The lock keeps a concurrent add or remove from changing the collection while it is being
        // iterated.
        synchronized(roleMappings) {
            for (LDAPRoleMapping mapping : getRoleMappings()) {
                if (mapping.getLDAPRoleName().equals(ldapRoleName) && mapping.getAnthillRole() != null) {
                    mappedRoles.add(mapping.getAnthillRole());
                }
            }
        }
        
        // Gathered in a set, so two mappings to the same role for one LDAP name yield it once.
        return mappedRoles.toArray(new Role[mappedRoles.size()]);
    }
    
    public boolean hasLDAPMappedRoles() {
        return !roleMappings.isEmpty();
    }
    
    public boolean allowsRoleManagement() {
        return false;
    }
    
    @Override
    public Callback[] getCallbacks() {
        return null;
    }

    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#getUserRoles(com.torrotix.anthill3.domain.security.User, javax.security.auth.callback.Callback[])
     */
    @Override
    public Role[] getUserRoles(User user, Callback[] callbacks)
            throws AuthorizationException {
        try {
            // Reads the roles stored for the user without contacting the directory.
            return RoleFactory.getInstance().restoreAllForUser(user);
        }
        catch (PersistenceException e) {
            throw new AuthorizationException(e);
        }
    }
    
    
    
    /**
     * Searches for groups containing the given entry and collects their mapped roles,
     * following group membership recursively if configured.
     * @param context
     * @param userDN
     * @param userName
     * @param collection
     * @param previousDNs
     * @throws NamingException
     * @throws PersistenceException
     */
    private void searchRolesRecursive(InitialDirContext context, String userDN, String userName, Set<Role> collection, Set<String> previousDNs) 
    	throws NamingException, PersistenceException {
    	
        MessageFormat searchFormat = new MessageFormat(getRoleSearch());
        // With roleSearch "(member={0})" and DN "cn=a(b),o=x", the filter becomes
        // "(member=cn=a\28b\29,o=x)".
        String search = searchFormat.format(new String[] { escapeSearch(userDN), escapeSearch(userName) });
        log.debug("LDAP Role Search: " + search);
        
        SearchControls controls = new SearchControls();
        if (getRoleSearchSubtree()) {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        else {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }
        // Only the role name attribute is requested, so each result carries just the values that
        // get mapped.
        controls.setReturningAttributes(new String[] { getRoleName() });
        NamingEnumeration<SearchResult> results = context.search(getRoleBase(),
                search, controls);
        while (results.hasMore()) {
            SearchResult result = results.next();
            String groupDN = result.getNameInNamespace();
            Attributes attrs = result.getAttributes();
            Attribute atr = attrs.get(getRoleName());
            if (atr != null) {
                NamingEnumeration<?> enu = atr.getAll();
                while (enu.hasMore()) {
                    // Values are cast to String; a non-string attribute value throws
                    // ClassCastException, which the caller wraps.
                    String ldapRole = (String) enu.next();
                    log.debug("Found LDAP Role for User: " + ldapRole);
                    
                    Role[] mappedRoles = getLDAPMappedRoles(ldapRole);
                    for (Role mappedRole : mappedRoles) {
                        log.debug("Mapped LDAP Role to Anthill Role for User: " + mappedRole.getName());
                        collection.add(mappedRole);
                    }
                }
            }
            
            // add returns false for a group already seen, which stops cycles between groups; the
            // group DN then serves as both arguments of the next search.
            if (previousDNs.add(groupDN) && isRecursiveGroupSearch) {
                log.debug("Searching for groups containing: " + groupDN);
                searchRolesRecursive(context, groupDN, groupDN, collection, previousDNs);
            }
        }
    }
    
    public Role[] getUserRoles(InitialDirContext context, String userDN, String userName) 
    throws AuthorizationException {
        Set<Role> collection = new HashSet<Role>();
        Set<String> previousDNs = new HashSet<String>();
        try { 			
            // Without any mappings the directory is never queried and an empty array is returned
            // without error.
            if (hasLDAPMappedRoles()) {
                log.debug("LDAP Role Mapping configured");
                // The attribute strategy takes precedence; if neither roleAttribute nor roleName
                // is set, nothing is collected and the check below rejects the user.
                if (getRoleAttribute() != null && getRoleAttribute().length() > 0) {
                    log.debug("LDAP Role Mapping Method: Attribute");
                    // Local to the attribute strategy, separate from the previousDNs used by the
                    // search strategy.
                    Set<String> processedDNs = new HashSet<String>();
                    try {
                        addRolesToCollectionFromLDAPAttributes(collection, processedDNs, context, userDN);
				    }
                    catch (NamingException e) {
					    throw new AuthorizationException(e);
				    }
			    }
                else if (getRoleName() != null && getRoleName().length() > 0) {
                    log.debug("LDAP Role Mapping Method: Search");
                    searchRolesRecursive(context, userDN, userName, collection, previousDNs);
                }
		
                // Mappings exist but none matched, for example a user whose groups are all
                // unmapped, so login is refused.
                if (collection.size() == 0) {
                    throw new AuthorizationException("User does not have sufficient priviledges to login");
                }
            }
            else {
            	log.debug("Did not find LDAP Role Mappings");
            }
        }
        catch (PersistenceException e) {
            log.debug("Error occurred during LDAP Authorization: " + e.getMessage(), e);
		    throw new AuthorizationException(e);
		}
		catch (NamingException e) {
            log.debug("Error occurred during LDAP Authorization: " + e.getMessage(), e);
            throw new AuthorizationException(e);
		}
		catch (Exception e) {
            // Also wraps runtime failures, such as a ClassCastException on a non-string attribute
            // value.
            log.debug("Error occurred during LDAP Authorization: " + e.getMessage(), e);
            throw new AuthorizationException(e);
		}
        
        return collection.toArray(new Role[collection.size()]);
    }

   
    
    /**
     * @param collection
     * @param processedDNs
     * @param context
     * @param dn
     * @throws NamingException
     * @throws PersistenceException
     */
    protected void addRolesToCollectionFromLDAPAttributes(Set<Role> collection,
            Set<String> processedDNs, InitialDirContext context, String dn)
            throws NamingException, PersistenceException {
        // LdapName rejects a malformed DN with a NamingException; only the role attribute is
        // fetched.
        Attributes attrs = context.getAttributes(new LdapName(dn), new String[] { getRoleAttribute() });
        Attribute atr = attrs.get(getRoleAttribute());
        if (atr != null) {
            NamingEnumeration<?> enu = atr.getAll();
            while (enu.hasMore()) {
                String ldapRoleName = (String) enu.next();
                Role[] mappedRoles = getLDAPMappedRoles(ldapRoleName);
                for (Role mappedRole : mappedRoles) {
                    collection.add(mappedRole);
                }
                
                // processedDNs records each value already followed, so a group naming itself or a
                // cycle of groups stops after one visit each.
                if (isUsingRoleAttributeRecursion()
                        && !processedDNs.contains(ldapRoleName)) {
                    processedDNs.add(ldapRoleName);
                    addRolesToCollectionFromLDAPAttributes(collection,
                            processedDNs, context, ldapRoleName);
                }
            }
        }
    }
    
    /**
     * This replaces characters that have special meaning to LDAP searches with escaped versions.
     * @param s A basic string.
     * @return The following replacements have been made: "(" becomes "\\28", ")" becomes "\\29",
     * "*" becomes "\\2A", "\" becomes "\\5c", NUL becomes "\\00".
     */
    private String escapeSearch(final String s) {
        String search = s;
        // The backslash is replaced first so that the backslashes added by the later replacements
        // are not escaped again; "a*(b" becomes "a\2A\28b".
        search = StringUtils.replace(search, "\\", "\\5c");
        search = StringUtils.replace(search, "(", "\\28");
        search = StringUtils.replace(search, ")", "\\29");
        search = StringUtils.replace(search, "*", "\\2A");
        search = StringUtils.replace(search, "\0", "\\00");
        return search;
    }
}
