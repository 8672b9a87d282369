/*
 * Client side of the XMPP IM service: each operation is forwarded as a MethodCall carrying the
 * method name, the declared parameter types and the arguments, run through the shared
 * AnthillClient, and its result replayed here. A fresh XmppImServiceTargetObjectSelector on each
 * call makes the XMPP service from the Spring context the receiver. The void sends wrap failures
 * in the checked AnthillException. The getters declare no checked exception, so they wrap failures
 * in AnthillRuntimeException. start and stop do nothing.
 */
package com.torrotix.anthill3.services.im.xmpp;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * Client side for the XMPP IM Service
 */
public class XmppImServiceClient extends XmppImService {

    /*
     * @see XmppImService#start()
     */
    public void start() throws ServiceLifecycleException {
        // empty
    }

    /*
     * @see XmppImService#stop()
     */
    public void stop() throws ServiceLifecycleException {
        // empty
    }

    /*
     * @see XmppImService#isConnected()
     */
    public boolean isConnected() {
        // Empty types and args arrays pick the no-argument isConnected on the target.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new XmppImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isConnected", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // Unboxing the Boolean means a null result throws NullPointerException inside the try,
            // so it reaches the caller wrapped like any other failure.
            return (Boolean)methodCallResult.replay();
        }
        catch (Throwable t) {
            // Catching Throwable also wraps Errors, not only exceptions.
            throw new AnthillRuntimeException(t);
        }
    }

    /*
     * @see XmppImService#getLastErrorMessage()
     */
    public String getLastErrorMessage() {
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new XmppImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLastErrorMessage", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // If the result is not a String, the cast throws ClassCastException, which is caught
            // and wrapped too.
            return (String)methodCallResult.replay();
        }
        catch (Throwable t) {
            throw new AnthillRuntimeException(t);
        }
    }
    
    /*
     * @see XmppImService#getLastConnectionError()
     */
    public String getLastConnectionError() {
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new XmppImServiceTargetObjectSelector();
        // getLastConnectionError and getLastErrorMessage are separate remote methods with the same
        // call shape; only the name string differs.
        MethodCall methodCall = new MethodCall("getLastConnectionError", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            return (String)methodCallResult.replay();
        }
        catch (Throwable t) {
            throw new AnthillRuntimeException(t);
        }
    }

    /*
     * @see XmppImService#sendMessage(java.lang.String, java.lang.String)
     */
    public void sendMessage(String toRecipient, String message) throws AnthillException {
        // Both sendMessage overloads share a name, so these two String types are the only thing
        // that separates this call from the array variant below.
        Class<?>[] types = new Class[] { String.class, String.class };
        Object[] args = new Object[] { toRecipient, message };
        TargetObjectSelector tos = new XmppImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("sendMessage", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // The replayed value is discarded because sendMessage is void, but replay still runs
            // inside the try, so anything it throws is wrapped.
            methodCallResult.replay();
        }
        catch (Throwable t) {
            throw new AnthillException(t);
        }
    }

    /*
     * @see XmppImService#sendMessage(java.lang.String[], java.lang.String)
     */
    public void sendMessage(String[] toRecipientArray, String message) throws AnthillException {
        // String[].class selects the multi-recipient overload, and the whole array is passed as
        // one argument.
        Class<?>[] types = new Class[] { String[].class, String.class };
        Object[] args = new Object[] { toRecipientArray, message };
        TargetObjectSelector tos = new XmppImServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("sendMessage", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable t) {
            throw new AnthillException(t);
        }
    }
    
    /**
     * Get the master client from the Anthill client
     * 
     * @return AnthillClient instance
     */
    protected AnthillClient getAnthillClient() {
        // Protected so that a subclass can supply another client; all five operations go through
        // it.
        return AnthillClient.getInstance();
    }

}
