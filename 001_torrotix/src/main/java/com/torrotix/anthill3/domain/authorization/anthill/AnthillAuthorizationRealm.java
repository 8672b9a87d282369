/*
 * Supplies a user's roles from the role store and falls back to a configurable list of initial
 * roles when the store has none for that user. The initial list is written to XML as role ids and
 * read back through the nested RoleMarshallingStrategy, which restores each id through
 * RoleFactory. The add and remove methods mark the realm dirty so that a change gets persisted.
 * Role management is allowed, and no callbacks are requested from the caller.
 */
package com.torrotix.anthill3.domain.authorization.anthill;

import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.UnableToConvertException;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;

import org.apache.log4j.Logger;

@XMLSerializableElement(
    name="realm"
)
public class AnthillAuthorizationRealm extends AuthorizationRealm {
    
    private static final Logger log = Logger.getLogger(AnthillAuthorizationRealm.class);

    private static final long serialVersionUID = 1L;
    
    /**
     * Converts each initial role to its numeric id for XML and back again; a null role is written
     * as a null string.
     */
    public static class RoleMarshallingStrategy implements ItemMarshallingStrategy<Role>{
        public String convertToString(Role role) {
            if (role == null) {
                return null;
            }
            
            return String.valueOf(role.getId());
        }

        public Role convertToObject(Class<Role> convertTo, String value) 
        throws MarshallingException, UnableToConvertException, ClassNotFoundException {
            // Long.valueOf is called outside the try, so a null or non-numeric value throws
            // NumberFormatException to the caller instead of being logged.
            Long roleId = Long.valueOf(value);
            
            try {
                return RoleFactory.getInstance().restore(roleId);
            }
            catch (PersistenceException e) {
                // A stored id whose role can no longer be restored yields null instead of aborting
                // the whole load.
                log.warn("Unable to restore initial Role [" + roleId + "] for Authentication " 
                    + "Realm. The Role could have been removed.");
                return null;
            }
        }
    }
    
    @XMLNestedCollectionElement(
        name="initialRoles",
        nestedName="initialRole",
        collectionType=ArrayList.class,
        itemType=Role.class,
        itemStrategy=RoleMarshallingStrategy.class
    )
    private List<Role> initialRoleList = new ArrayList<Role>();
    

    public AnthillAuthorizationRealm() {
        super();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#allowsRoleManagement()
     */
    public boolean allowsRoleManagement() {
        return true;
    }
    
    public AnthillAuthorizationRealm(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#getCallbacks()
     */
    public Callback[] getCallbacks() {
        return null;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.authorization.AuthorizationRealm#getUserRoles(com.torrotix.anthill3.domain.security.User, javax.security.auth.callback.Callback[])
     */
    public Role[] getUserRoles(User user, Callback[] callback) 
            throws AuthorizationException {
        try {
            Role[] roles = RoleFactory.getInstance().restoreAllForUser(user);
            
            // Roles stored for the user always win; the initial roles apply only when the store
            // returns null or an empty array, so a user with no stored roles gets every initial
            // role.
            if (roles == null || roles.length == 0) {
                roles = getInitialUserRoles();
            }
            
            return roles;
        }
        catch (PersistenceException e) {
            throw new AuthorizationException(e);
        }
    }
    
    public synchronized boolean addInitialUserRole(Role role) {
        // Duplicates by equals are rejected: the method returns false and leaves the dirty flag
        // alone.
        boolean isAdded = !initialRoleList.contains(role);
        
        if (isAdded) {
            initialRoleList.add(role);
            setDirty(true);
        }
        
        return isAdded;
    }
    
    public synchronized boolean removeInitialUserRole(Role role) {
        boolean isRemoved = initialRoleList.contains(role);
        
        if (isRemoved) {
            isRemoved = initialRoleList.remove(role);
            setDirty(true);
        }
        
        return isRemoved;
    }
    
    public Role[] getInitialUserRoles() {
        // The array is filled from the list at call time, so later changes to the list do not show
        // in an array already returned.
        return initialRoleList.toArray(new Role[initialRoleList.size()]);
    }
}
