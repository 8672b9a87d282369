package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;

/**
 * Represent the origin for a build life stamp where the stamp was generated (and assigned) by a User.
 */
public class BuildLifeStampOriginUser implements BuildLifeStampOrigin {
    
    /**
     * Only the handle is serialized. The transient user is reloaded from it on demand.
     */
    private static final long serialVersionUID = 1L;
    
    private transient User user;
    protected Handle userHandle;
    
    
    /**
     * Constructor  with a user reference
     * 
     * @param user (not null)
     */
    BuildLifeStampOriginUser(User user) {
        if (user == null) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created without a User reference.");
        }
        this.userHandle = Handle.valueOf(user);
        this.user = user;
    }
    
    /**
     * Keeps only the handle. The user is loaded on the first getUser call.
     */
    BuildLifeStampOriginUser(Handle userHandle) {
        if (userHandle == null) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created without a User reference.");
        }
        this.userHandle = userHandle;
    }
    
    /**
     * @return The User instance that created this stamp
     */
    public User getUser() {
        // The user is null after deserialization or after the handle constructor. It is loaded
        // once from the handle and then cached.
        if (user == null && userHandle != null) {
            user = (User) userHandle.dereference();
        }
        return user;
    }
    
}
