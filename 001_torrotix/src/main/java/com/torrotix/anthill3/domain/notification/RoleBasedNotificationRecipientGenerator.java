/*
 * Holds an ordered list of roles and turns it into notification recipients by restoring every user
 * of each role through the user factory and merging them into one set. The add and remove methods
 * call setDirty only when the list actually changes, so adding a duplicate or removing an absent
 * role leaves the object clean.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.commons.util.CollectionUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleBasedNotificationRecipientGenerator
extends NotificationRecipientGenerator {
    /**
     * addRole never adds a role already present; the XML marshaller fills this field by its name,
     * so renaming it breaks restoring.
     */
    List roleList = new LinkedList();

    public RoleBasedNotificationRecipientGenerator() {
        super(true);
    }
    
    RoleBasedNotificationRecipientGenerator(boolean isNew) {
        super(isNew);
    }

    public Role[] getRoles() {
        return (Role[]) roleList.toArray(new Role[roleList.size()]);
    }

    public void addRole(Role role) {
        if (!roleList.contains(role)) {
            setDirty();
            roleList.add(role);
        }
    }

    public boolean hasRole(Role role) {
        return roleList.contains(role);
    }

    public void removeRole(Role role) {
        if (roleList.remove(role)) {
            setDirty();
        }
    }

    public void removeAllRoles() {
        if (roleList.size() > 0) {
            setDirty();
            roleList.clear();
        }
    }

    /**
     * The context map is not consulted; a user holding two listed roles appears once, and the
     * array order follows the hash set rather than the role order. A lookup failure for any role
     * aborts the whole call with an unchecked exception.
     */
    public NotificationRecipient[] determineRecipientArrayFor(Map<String, Object> context) {
        // collect in a set so we don't add in duplicates
        Set userSet = new HashSet();

        for (int i = 0; i < roleList.size(); i++) {
            Role role = (Role) roleList.get(i);
            try {
                User[] users = UserFactory.getInstance().restoreAllForRole(
                    role);
                CollectionUtil.addAll(userSet, users);
            }
            catch (PersistenceException error) {
                throw new PersistenceRuntimeException(
                    "Error restoring users for role " + role.getName(), error);
            }
        }

        // return the array
        return ((User[]) userSet.toArray(new User[userSet.size()]));
    }
}
