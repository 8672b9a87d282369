/*
 * Holds, per thread, the set of users whose login attempts failed during one authentication. A
 * caller creates a context and binds it so getCurrent() returns it on that thread, then unbinds it
 * when done.
 */
package com.torrotix.anthill3.domain.security;

import java.util.HashSet;
import java.util.Set;

public class RealmAuthenticationLookupContext 
{
    
    /**
     * getCurrent() returns null on a thread with nothing bound.
     */
    private static final ThreadLocal<RealmAuthenticationLookupContext> thread2context = 
        new ThreadLocal<RealmAuthenticationLookupContext>();
    
    public static RealmAuthenticationLookupContext getCurrent() {
        RealmAuthenticationLookupContext result = thread2context.get();
        return result;
    }

    
    private Set<User> users = new HashSet<User>();
    
    public RealmAuthenticationLookupContext() {
    }
    
    public void bind() {
        thread2context.set(this);
    }
    
    public void unbind() {
        // Clears the slot only if this context is still the bound one, leaving a context bound
        // later in place.
        if (equals(thread2context.get())) {
            thread2context.set(null);
        }
    }
    
    public Set<User> getFailedUsers() {
        return this.users;
    }
    
    public void addFailedUser(User user) {
        this.users.add(user);
    }
    
    /**
     * Get the first user in the failed user collection.
     *  
     * @return The first failed user, null if no failed users found.
     */
    public User getFirstUser() {
        User result = null;
        // users is a HashSet, so "first" is whatever iteration yields first, not the earliest
        // added; duplicates by equals collapse, and an empty set gives null.
        if (getFailedUsers().iterator().hasNext()) {
            result = getFailedUsers().iterator().next();
        }
        return result;
    }
    
}
