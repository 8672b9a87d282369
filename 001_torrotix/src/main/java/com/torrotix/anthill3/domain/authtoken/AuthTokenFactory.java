/*
 * Singleton that reads and updates AuthToken objects through UnitOfWork.getCurrent(), so every
 * call relies on a current unit of work being set. Lookups by id go straight to that scope.
 * Lookups by token string or user, the context loads and the last-use update are each wrapped in a
 * delegate that names a method, its parameter types and the arguments, and are then handed to
 * executeDelegate.
 */
package com.torrotix.anthill3.domain.authtoken;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class AuthTokenFactory extends Factory {
    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static AuthTokenFactory instance = new AuthTokenFactory();

    public static AuthTokenFactory getInstance() {
        return instance;
    }

    public AuthToken restore(Long id) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        return scope.restore(AuthToken.class, id);
    }

    public AuthToken[] restoreAll() throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        // restoreAll returns the base Persistent type, so the elements are copied into a typed
        // array; System.arraycopy checks each element's type at runtime.
        Persistent[] temp = scope.restoreAll(AuthToken.class);
        AuthToken[] result = new AuthToken[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }
    
    public AuthToken restoreForToken(String token) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The name and Class array pair one to one with the arguments that follow, so the
        // parameter types and the argument list must stay in step.
        GenericDelegate delegate = 
                    new GenericDelegate(AuthToken.class, "restoreForToken", new Class[] {String.class}, token);

        // The delegate's result is cast to AuthToken, so it has to be a single token or null.
        return (AuthToken) scope.executeDelegate(delegate);
    }

    public AuthToken[] restoreAllAuthTokensForUser(User user) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(AuthToken.class, 
                                "restoreAllAuthTokensForUser", 
                                new Class[] {User.class}, 
                                user);

        return (AuthToken[]) scope.executeDelegate(delegate);
    }
    

    public void restoreAllContextsForAuthToken(AuthToken authToken) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(AuthToken.class, 
                                "restoreAllContextsForAuth", 
                                new Class[] {AuthToken.class}, 
                                authToken);

        // Like restoreContextForAuthToken below, this discards the delegate's result and returns
        // nothing to the caller.
        scope.executeDelegate(delegate);
    }

    public void restoreContextForAuthToken(AuthToken authToken, Class<?> clazz) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(AuthToken.class, 
                                "restoreContextForAuth", 
                                new Class[] {AuthToken.class, Class.class}, 
                                authToken, clazz);

        scope.executeDelegate(delegate);
    }
    
    public void updateLastUsedForToken(AuthToken token, String host) throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // This is the one delegate here built as GenericWriteTransactionDelegate; the other
        // delegates are plain GenericDelegate.
        GenericDelegate delegate = 
            new GenericWriteTransactionDelegate(AuthToken.class, 
                                "updateLastUsedForToken", 
                                new Class[] {AuthToken.class, String.class}, 
                                token, host);

        scope.executeDelegate(delegate);
    }
}
