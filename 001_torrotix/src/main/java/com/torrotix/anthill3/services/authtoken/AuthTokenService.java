package com.torrotix.anthill3.services.authtoken;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.spring.SpringSupport;

/**
 * The concrete service is the Spring bean named "auth-token-service"; callers should go through
 * getInstance rather than construct one.
 */
public abstract class AuthTokenService {
    /**
     * Filled lazily on first access. It is only read and written under the class lock.
     */
    private static AuthTokenService instance = null;
    
    public static final String AUTH_TOKEN_HEADER = "Authorization-Token";
    
    /**
     * Synchronized so that concurrent first calls create exactly one instance.
     */
    public static synchronized AuthTokenService getInstance() {
        if (instance == null) {
            createInstance();
        }
        
        return instance;
    }
    
    /**
     * Reached from getInstance with the class lock already held. The repeated null check keeps a
     * second call from replacing an existing instance.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            instance = (AuthTokenService) SpringSupport.getInstance().getBean("auth-token-service");
        }
    }
    
    /**
     * <p>Create a token for the current user</p>
     * 
     * @param   duration        How long this authentication token will live
     * 
     * @return  the String form of this token
     */
    public abstract String createToken(long duration);
    
    /**
     * <p>Create a token for the current user</p>
     * 
     * @param   duration        How long this authentication token will live
     * @param   sessionInfo     Information describing the token
     * 
     * @return  the String form of this token
     */
    public abstract String createToken(long duration, String sessionInfo);
    
    /**
     * <p>Create a token for the specified user</p>
     * 
     * @param   user            The user this token is to be valid for
     * @param   duration        How long this authentication token will live
     * @param   sessionInfo     Information describing the token
     * 
     * @return  the String form of this token
     */
    public abstract String createToken(User user, long duration, String sessionInfo);
    
    /**
     * <p>Lookup a token's validity</p>
     * 
     * @param   token   The string form of the token
     * 
     * @return  whether the token is valid
     */
    public abstract boolean lookupToken(String token);
    
    /**
     * <p>Remove a token</p>
     * 
     * @param   token   The string form of the token
     * 
     * @return  whether the token was removed successfully
     */
    public abstract boolean removeToken(String token);
    
    /**
     * Sets an object reference that can be accessed using the token.
     */
    public abstract boolean setTokenContextObjectRef(String token, Handle objRef);
    
    /**
     * Gets the object reference of the given class stored with the token.
     */
    public abstract Handle getTokenContextObjectRef(String token, Class objClass);
    
    /**
     * Returns every object reference stored with the token, not only those of one class.
     */
    public abstract Handle[] getAllTokenContextObjectRefs(String token);
    
    /**
     * Start the service.
     */
    abstract public void start() throws ServiceLifecycleException;
    
    /**
     * Stop the service.
     */
    abstract public void stop() throws ServiceLifecycleException;
    
    /**
     * Restart the service.
     */
    abstract public void restart() throws ServiceLifecycleException;
}
