package com.torrotix.anthill3.services.authtoken;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * An AuthTokenService client.
 */
public class AuthTokenServiceClient extends AuthTokenService {
    
    /**
     * Looks up the actual AuthTokenService instance on the server.
     */
    static class AuthTokenServiceTargetObjectSelector implements TargetObjectSelector {
        /** Version number for serialization. */
        private static final long serialVersionUID = 1L;

        /**
         * Evaluated where the method call is executed. There getInstance returns that process's
         * configured service, so the call lands on it rather than on this client.
         */
        public Object getTargetObject() {
            Object result = AuthTokenService.getInstance();
            return result;
        }
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public String createToken(long duration) {
        // Token creation is refused here, so callers on the client side must get tokens from the
        // server.
        throw new UnsupportedOperationException("Tokens can only be created on the server");
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public String createToken(long duration, String description) {
        throw new UnsupportedOperationException("Tokens can only be created on the server");
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public String createToken(User user, long duration, String description) {
        throw new UnsupportedOperationException("Tokens can only be created on the server");
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     */
    @Override
    public boolean lookupToken(String tokenStr) {
        // The formal parameter types.
        Class[] types = {String.class,};
        
        // The actual parameter values.
        Object[] args = {tokenStr,};
        
        // The selector holds no state, so a fresh one per call costs nothing.
        TargetObjectSelector tos = new AuthTokenServiceTargetObjectSelector();
        
        // The name and parameter types must match a method declared on AuthTokenService, or the
        // call cannot be resolved on the executing side.
        MethodCall methodCall = new MethodCall("lookupToken", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // A null result would fail on unboxing; that NullPointerException is caught below and
            // wrapped.
            Boolean result = (Boolean)methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            // Every Throwable, Errors included, becomes AnthillRuntimeException, so callers deal
            // with a single unchecked type.
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public boolean removeToken(String tokenStr) {
        // Removal is refused here, like creation; only lookup and context references go to the
        // server.
        throw new UnsupportedOperationException("Tokens can only be removed on the server");
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     */
    @Override
    public boolean setTokenContextObjectRef(String tokenStr, Handle objectRef) {
        // The formal parameter types.
        Class[] types = {String.class, Handle.class};
        
        // The actual parameter values.
        Object[] args = {tokenStr, objectRef};
        
        TargetObjectSelector tos = new AuthTokenServiceTargetObjectSelector();
        
        // The handle is sent as a call argument together with the token string.
        MethodCall methodCall = new MethodCall("setTokenContextObjectRef", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // As in lookupToken, a null result fails on unboxing and reaches the caller wrapped in
            // AnthillRuntimeException.
            Boolean result = (Boolean)methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     */
    @Override
    public Handle getTokenContextObjectRef(String tokenStr, Class objClass) {
        // The formal parameter types.
        Class[] types = {String.class, Class.class};
        
        // The actual parameter values.
        Object[] args = {tokenStr, objClass};
        
        TargetObjectSelector tos = new AuthTokenServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getTokenContextObjectRef", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // A null result passes through the cast and is returned unchanged.
            Handle result = (Handle) methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     */
    @Override
    public Handle[] getAllTokenContextObjectRefs(String tokenStr) {
        // The formal parameter types.
        Class[] types = {String.class};
        
        // The actual parameter values.
        Object[] args = {tokenStr};
        
        TargetObjectSelector tos = new AuthTokenServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllTokenContextObjectRefs", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // Any replayed value that is not a Handle[] causes a ClassCastException, which is
            // wrapped below.
            Handle[] result = (Handle[])methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public void start() throws ServiceLifecycleException {
        // Empty
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public void stop() throws ServiceLifecycleException {
        // Empty
    }

    /**
     * Please read the documentation on the AuthTokenService interface for more information about AuthTokenService responsibilities.
     * 
     * Not used by client.
     */
    @Override
    public void restart() throws ServiceLifecycleException {
        // Empty
    }
}
