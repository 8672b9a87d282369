package com.torrotix.anthill3.services.authtoken;

import com.torrotix.anthill3.domain.authtoken.AuthToken;
import com.torrotix.anthill3.domain.authtoken.AuthTokenFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.ServiceLifecycleException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Server-side token store. Every create, remove and context change commits the current UnitOfWork
 * itself, so a caller sees the change persisted as soon as the method returns.
 */
public final class AuthTokenServiceServer
    extends AuthTokenService {
    
    ////////////////////////
    //  Class Variables  //
    //////////////////////
    
    private static final Logger log = Logger.getLogger(AuthTokenServiceServer.class);
    
    ///////////////////////////
    //  Instance Variables  //
    /////////////////////////
    
    private final boolean allowAllTokens;
    /**
     * Created once per service and shared by all token creation; getRandom exposes the same
     * instance to subclasses.
     */
    private final Random random;
    
    ////////////////////
    //  Constructors  //
    ////////////////////
    
    /**
     * Protected constructor
     */
    protected AuthTokenServiceServer() {
        super();
        
        allowAllTokens = Boolean.valueOf(System.getProperty("allowAllTokens", "false"));
        random = new SecureRandom();
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#createToken(long)
     */
    public String createToken(long duration) {
        // first, create new token string that is at least 30 chars long
        byte[] bytes = new byte[24]; // 24 bytes -> 32 chars b64 encoded
        // The same steps are repeated in all three createToken overloads, so a change to token
        // length, encoding or expiry rules has to be made in each one.
        nextBytes(bytes);
        
        String tokenStr;
        try {
            // 24 is a multiple of 3, so the encoding has no '=' padding and every token is exactly
            // 32 ASCII characters from the Base64 alphabet.
            tokenStr = new String(Base64.encodeBase64(bytes), "US-ASCII");
        }
        catch (UnsupportedEncodingException impossible) {
            // this would be well and truly impossible...
            throw new AssertionError(impossible);
        }
        
        // now, translate the duration into an expiration
        long expiration;
        // Durations are milliseconds added to the wall clock. A duration of 3600000 at time T
        // expires at T plus one hour. A duration of 0 or -5 gives Long.MAX_VALUE, a token that
        // never expires.
        if (duration <= 0) {
            // for all negatives and for zero, set as late as possible
            expiration = Long.MAX_VALUE;
        }
        else {
            // set expiration to a time equal to now + the duration
            expiration = System.currentTimeMillis() + duration;
        }
        
        try {
            // finally, create the AuthToken;
            AuthToken token = new AuthToken(tokenStr, expiration);
            token.store();
            // The commit happens before the string is returned, so a caller that hands the token
            // out can rely on it already being stored. If storing or committing fails, the checked
            // error is rethrown unchecked and no string is returned.
            UnitOfWork.getCurrent().commit();
            return tokenStr;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#createToken(long, java.lang.String)
     */
    public String createToken(long duration, String description) {
        // first, create new token string that is at least 30 chars long
        byte[] bytes = new byte[24]; // 24 bytes -> 32 chars b64 encoded
        nextBytes(bytes);
        
        String tokenStr;
        try {
            tokenStr = new String(Base64.encodeBase64(bytes), "US-ASCII");
        }
        catch (UnsupportedEncodingException impossible) {
            // this would be well and truly impossible...
            throw new AssertionError(impossible);
        }
        
        // now, translate the duration into an expiration
        long expiration;
        if (duration <= 0) {
            // for all negatives and for zero, set as late as possible
            expiration = Long.MAX_VALUE;
        }
        else {
            // set expiration to a time equal to now + the duration
            expiration = System.currentTimeMillis() + duration;
        }
        
        try {
            // finally, create the AuthToken;
            AuthToken token = new AuthToken(tokenStr, expiration, description);
            token.store();
            UnitOfWork.getCurrent().commit();
            return tokenStr;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#createToken(User, long, java.lang.String)
     */
    public String createToken(User user, long duration, String description) {
        // first, create new token string that is at least 30 chars long
        byte[] bytes = new byte[24]; // 24 bytes -> 32 chars b64 encoded
        nextBytes(bytes);
        
        String tokenStr;
        try {
            tokenStr = new String(Base64.encodeBase64(bytes), "US-ASCII");
        }
        catch (UnsupportedEncodingException impossible) {
            // this would be well and truly impossible...
            throw new AssertionError(impossible);
        }
        
        // now, translate the duration into an expiration
        long expiration;
        if (duration <= 0) {
            // for all negatives and for zero, set as late as possible
            expiration = Long.MAX_VALUE;
        }
        else {
            // set expiration to a time equal to now + the duration
            expiration = System.currentTimeMillis() + duration;
        }
        
        try {
            // finally, create the AuthToken;
            AuthToken token = new AuthToken(tokenStr, expiration, user, description);
            token.store();
            UnitOfWork.getCurrent().commit();
            return tokenStr;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#lookupToken(java.lang.String)
     */
    public boolean lookupToken(String tokenStr) {
        // A null string is reported invalid without touching the store. A missing or expired token
        // also yields false, but a storage error is thrown rather than reported as false.
        boolean isValid = false;
        
        if (tokenStr != null) {
            // try to restore the AuthToken
            AuthToken token = null;
            try {
                token = AuthTokenFactory.getInstance().restoreForToken(tokenStr);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
            
            // if found, check the expiration
            if (token != null) {
                // Expired tokens are only logged here, not deleted; clear() removes them.
                if (!token.isExpired()) {
                    // token is valid
                    isValid = true;
                }
                else {
                    // tokens are invalid at expiration,
                    // log a warning but move on...
                    log.warn("Requested token is present but expired");
                }
            }
            
            // if flag set, allow all tokens
            if (allowAllTokens) {
                isValid = true;
            }
        }
        
        return isValid;
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#removeToken(java.lang.String)
     */
    public boolean removeToken(String tokenStr) {
        try {
            boolean result = false;
            // Returns true only when a matching token existed. The commit runs only in that case,
            // so an unknown string changes nothing.
            AuthToken token =
                    AuthTokenFactory.getInstance().restoreForToken(tokenStr);
            if (token != null) {
                result = true;
                token.delete();
                UnitOfWork.getCurrent().commit();
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#setTokenContextObjectRef(java.lang.String, com.torrotix.anthill3.domain.persistent.Handle)
     */
    public boolean setTokenContextObjectRef(String tokenStr, Handle objectRef) {
        boolean result = false;
        
        try {
        
            AuthToken authToken = null;
            authToken = AuthTokenFactory.getInstance().restoreForToken(tokenStr);
            
            if (authToken != null) {
                // The handle is filed under its own target class, which is the key
                // getTokenContextObjectRef reads it back by. An unknown token string returns false
                // and stores nothing.
                authToken.addContextHandle(objectRef.getTargetClass(), objectRef);
                UnitOfWork.getCurrent().commit();
                result = true;
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#getTokenContextObjectRef(java.lang.String, java.lang.Class)
     */
    public Handle getTokenContextObjectRef(String tokenStr, Class objClass) {
        Handle result = null;
        
        try {
            AuthToken authToken = null;
            authToken = AuthTokenFactory.getInstance().restoreForToken(tokenStr);
            // The context for the requested class must be loaded onto the token before
            // getContextHandle can return it.
            if (authToken != null) {
                AuthTokenFactory.getInstance().restoreContextForAuthToken(authToken, objClass);
                result = authToken.getContextHandle(objClass);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.services.authtoken.AuthTokenService#getAllTokenContextObjectRefs(java.lang.String)
     */
    public Handle[] getAllTokenContextObjectRefs(String tokenStr) {
        Handle[] result = null;
        
        try {
            AuthToken authToken = null;
            authToken = AuthTokenFactory.getInstance().restoreForToken(tokenStr);
            // All contexts are loaded first so the map holds every handle. The returned array
            // follows the map's value order.
            if (authToken != null) {
                AuthTokenFactory.getInstance().restoreAllContextsForAuthToken(authToken);
                result = authToken.getContextMap().values().toArray(new Handle[0]);
            }
            
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Deletes all expired AuthTokens
     */
    protected void clear() {
        // purge expired AuthTokens, keep the valid ones
        try {
            // All tokens are loaded and checked in memory, then a single commit applies every
            // delete. If loading fails, nothing is deleted.
            AuthToken[] tokens = AuthTokenFactory.getInstance().restoreAll();
            for (AuthToken token : tokens) {
                if (token.isExpired()) {
                    token.delete();
                }
            }
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Both calls run while holding this lock, so no other lifecycle call interleaves. clear() runs
     * twice: once in stop and once in start.
     */
    @Override
    public synchronized void restart() throws ServiceLifecycleException {
        stop();
        start();
    }

    @Override
    public synchronized void start() throws ServiceLifecycleException {
        // Starting only purges expired tokens; valid tokens survive a restart.
        clear();
    }

    @Override
    public synchronized void stop() throws ServiceLifecycleException {
        
        // These counts feed the shutdown log only. Null entries from the factory are skipped and
        // counted in neither total.
        int expiredTokens = 0;
        int validTokens = 0;
        
        Iterator itr = null;
        try {
            itr = Arrays.asList(AuthTokenFactory.getInstance().restoreAll()).iterator();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        while (itr != null && itr.hasNext()) {
            AuthToken token = (AuthToken) itr.next();
            
            if (token != null) {
                if(token.isExpired()) {
                    ++expiredTokens;
                }
                else {
                    ++validTokens;
                }
            }
            
        }
        
        if (expiredTokens > 0) {
            log.warn("Found " + expiredTokens + " expired AuthTokens at shutdown");
        }
        
        if (validTokens > 0) {
            log.warn("Found " + validTokens + " valid AuthTokens at shutdown");
        }
        
        // purge the expired AuthTokens
        clear();
    }
    
    
    /////////////////
    //  Utilities  //
    /////////////////
    
    protected Random getRandom() {
        return random;
    }
    
    /**
     * Equivalent to Random.nextBytes(byte[] bytes),
     * but synchronized on our Random instance
     */
    private void nextBytes(byte[] bytes) {
        // The lock is on the Random, not on this service, so token creation is not blocked by the
        // synchronized lifecycle methods.
        synchronized (random) {
            random.nextBytes(bytes);
        }
    }

}
