/*
 * Forwards each YahooImService call through the AnthillClient as a MethodCall instead of doing the
 * work locally. Each method packs a method name, the exact parameter types and the arguments into
 * a MethodCall. That call's YahooImServiceTargetObjectSelector names the service instance as
 * receiver. The method executes the call and reads the outcome back through replay(). Any
 * Throwable raised along the way is wrapped: into the checked AnthillException for the two
 * sendMessage overloads, and into AnthillRuntimeException for the two getters, whose signatures
 * declare no checked exception. start and stop do nothing here.
 */
package com.torrotix.anthill3.services.im.yahoo;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * A client for the YahooImService proxies across the service API.
 *
 */
public class YahooImServiceClient extends YahooImService {
    //**************************************************************************
    // Interface
    //**************************************************************************


    /**
     * @see com.torrotix.anthill3.services.im.yahoo.YahooImService#start()
     */
    @Override
    public void start()
        throws ServiceLifecycleException {
    }


    /**
     * @see com.torrotix.anthill3.services.im.yahoo.YahooImService#stop()
     */
    @Override
    public void stop()
        throws ServiceLifecycleException {
    }

    
    /**
     * @see com.torrotix.anthill3.services.im.yahoo.YahooImService#sendMessage(String, String)
     */
    @Override
    public void sendMessage(String user, String message)
        throws AnthillException {
        // The declared types must match the target signature exactly; String here versus String[]
        // in the other overload is what tells the two sendMessage methods apart.
        Class[] types = {
            String.class,
            String.class
        };
        
        Object args[] = {
            user,
            message
        };

        // The selector has no instance state and resolves the receiver through
        // YahooImService.getInstance(), so a fresh one per call is enough.
        TargetObjectSelector tos = new YahooImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("sendMessage", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);

            // The value returned by replay() is discarded because sendMessage returns nothing.
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillException(e);
        }
    }

    @Override
    public void sendMessage(String[] toRecipientArray, String message) 
    throws AnthillException {
        // String[].class matches the array-taking overload; declaring String.class here would name
        // the single-recipient overload instead.
        Class[] types = {
            String[].class,
            String.class
        };
        
        Object args[] = {
            toRecipientArray,
            message
        };

        TargetObjectSelector tos = new YahooImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("sendMessage", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);

            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillException(e);
        }
    }

    @Override
    public int getSessionStatus() {
        // Empty type and argument arrays describe the no-argument getSessionStatus.
        Class[] types = new Class[0];
        
        Object args[] = new Object[0];

        TargetObjectSelector tos = new YahooImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getSessionStatus", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);

            // The Integer result is unboxed to int; a null result would raise NullPointerException
            // inside the try, which the catch below also wraps.
            return (Integer)methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public String getLastConnectionError() {
        Class[] types = new Class[0];
        
        Object args[] = new Object[0];

        TargetObjectSelector tos = new YahooImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLastConnectionError", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);

            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    //**************************************************************************
    // Subclass Overrides
    //**************************************************************************


    /**
     * @return the anthill client
     */
    protected AnthillClient getAnthillClient() {
        // Overriding this lets a subclass route every call above through a different
        // AnthillClient.
        return AnthillClient.getInstance();
    }
}
