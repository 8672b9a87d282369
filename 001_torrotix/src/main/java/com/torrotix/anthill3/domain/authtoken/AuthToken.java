/*
 * Holds an access token string bound to one user id, with an expiry time in epoch milliseconds, a
 * description, creation and last-use data, and a map from class to the handle of an object tied to
 * the token. The constructors resolve the owner from the current UnitOfWork and require
 * SECURITY_ADMIN when it differs from the current user. setDirty and delete repeat that check, so
 * the context-map mutators, which call setDirty, are gated the same way. The context map is
 * created lazily on the first add.
 */
package com.torrotix.anthill3.domain.authtoken;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class AuthToken extends AbstractPersistent {

    
    /**
     * The constructor turns any negative expiration, this one included, into Long.MAX_VALUE, so
     * isExpired stays false.
     */
    static public final long NEVER_EXPIRE = -1;
    private static final long serialVersionUID = 4272406632845321197L;
    
    String token;
    
    Long userId;
    long expiration;
    String description;
    Date created;
    Date lastUsed;
    String lastUsedHost;
    
    /* Maps a class to the handle of the object of that class associated with this token.
     */
    transient PersistentMap<Class<?>, Handle> contextMap;
    
    
    
    /**
     * Builds a token that is not new: no owner check runs and no fields are set here.
     */
    protected AuthToken(boolean isNew) {
        super(isNew);
        
        
        contextMap = null;
    }
    
    
    public AuthToken(String token, long expiration) {
        this(token, expiration, UnitOfWork.getCurrent().getUser(), null);
    }
    
    public AuthToken(String token, long expiration, String description) {
        this(token, expiration, UnitOfWork.getCurrent().getUser(), description);
    }
    
    
    /**
     * @param user if null, defaults to the user performing this action.
     **/
    public AuthToken(String token, long expiration, User user, String description) {
        super(true);
        if (user == null) { 
            user = UnitOfWork.getCurrent().getUser();
        }
        
        User currentUser = UnitOfWork.getCurrent().getUser();
        // ObjectUtils.equals also treats two null ids as equal, so only a real mismatch needs the
        // admin permission.
        if (!ObjectUtils.equals(user.getId(), currentUser.getId())) {
            SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        }
        
        this.token = token;
        
        // Example: NEVER_EXPIRE (-1) becomes Long.MAX_VALUE, which System.currentTimeMillis()
        // never exceeds.
        if (expiration < 0) {
            expiration = Long.MAX_VALUE;
        }
        
        this.expiration = expiration;
        this.userId = user.getId();
        this.description = description;
        this.created = new Date();
        this.lastUsed = null;
        this.lastUsedHost = null;
    }
    
    
    /**
     * @return true if this token is expired.
     */
    public boolean isExpired() { 
        // The test is strictly greater, so at the exact expiration millisecond the token still
        // counts as valid.
        if (System.currentTimeMillis() > expiration) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return token;
    }

    
    /**
     * This will throw a security exception if the current user is not the owner
     * of this AuthToken and lacks the security admin permission.
     */
    @Override
    public void setDirty() {
        User currentUser = UnitOfWork.getCurrent().getUser();
        // The check is against the stored owner, so another user's token can be changed only with
        // SECURITY_ADMIN; otherwise assertPermission throws before the object is marked dirty.
        if (!ObjectUtils.equals(getUserId(), currentUser.getId())) {
            SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        }
        
        super.setDirty();
    }


    @Override
    public void delete() throws UnableToDeleteException {
        User currentUser = UnitOfWork.getCurrent().getUser();
        if (!ObjectUtils.equals(getUserId(), currentUser.getId())) {
            SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        }
        
        super.delete();
    }


    public Long getUserId() {
        return userId;
    }

    
    public long getExpiration() {
        return expiration;
    }


    public String getDescription() {
        return description;
    }


    public String getToken() {
        return token;
    }
    
    
    public Date getCreatedDate() { 
        return ObjectUtils.clone(created);
    }
    
    
    public Date getLastUsedDate() { 
        // lastUsed starts null and ObjectUtils.clone returns null for null, so an unused token
        // yields null; otherwise a copy protects the stored date.
        return ObjectUtils.clone(lastUsed);
    }
    
    
    public String getLastUsedHost() { 
        return lastUsedHost;
    }


    public Map<Class<?>, Handle> getContextMap() {
        return contextMap;
    }
    
    
    public void setContextMap(PersistentMap<Class<?>, Handle> contextMap) {
        this.contextMap = contextMap;
    }
    
    public void addContextHandle(Class<?> clazz, Handle handle) {
        if (getContextMap() == null) {
            setContextMap(new PersistentHashMap<Class<?>, Handle>());
        }
        
        // Marking dirty before the put means a failed permission check leaves the map contents
        // unchanged.
        setDirty();
        
        getContextMap().put(clazz, handle);
    }
    
    
    public void removeContextHandle(Class<?> clazz) {
        // Without a map there is nothing to remove, so neither the permission check nor the dirty
        // mark happens.
        if (getContextMap() != null) {
            setDirty();
            getContextMap().remove(clazz);
        }
    }
    
    
    public Handle getContextHandle(Class<?> clazz) {
        // Stays null both when no map exists and when the class has no entry.
        Handle result = null;
        
        if (getContextMap() != null) {
            result = getContextMap().get(clazz);
        }
        
        return result;
    }
    
}
