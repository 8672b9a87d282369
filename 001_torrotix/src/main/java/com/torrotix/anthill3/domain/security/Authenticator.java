package com.torrotix.anthill3.domain.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates users and sets the authenticated user on the current unit of work. The shared
 * instance authenticates through JAAS.
 */
public abstract class Authenticator {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static Authenticator instance = new JAASAuthenticator();
    
    /**
     * @return the shared authenticator
     */
    public static Authenticator getInstance() {
        return instance;
    }
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * Authenticates the given credentials. With a request and no name and password, the
     * credentials may come from the request itself.
     *
     * @param request the HTTP request, or null outside a web request
     * @param name the user name, or null
     * @param pass the password, or null
     * @return the authenticated user
     * @throws AuthorizationException if the credentials are rejected
     */
    public abstract User authenticateUser(HttpServletRequest request, String name, String pass)
    throws AuthorizationException;
    
    
    /**
     * Authenticates as the guest user.
     *
     * @return the guest user
     * @throws AuthorizationException if the guest user cannot be had
     */
    public abstract User authenticateGuest()
    throws AuthorizationException;
}
