package com.torrotix.anthill3.domain.authorization;

import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.User;

import javax.security.auth.callback.Callback;

public interface AuthorizationModule {

    /**
     * Get the callbacks for this login module.
     * @return The callbacks.
     */
    public Callback[] getCallbacks();
    
    public String[] getUserRoles(User user, Callback[] callbacks) throws AuthorizationException;
}
