/*
 * Forwards each variable-service operation to a remote endpoint by packing the method name,
 * parameter types and arguments into a MethodCall and passing it to the shared AnthillClient for
 * execution. Each call builds a fresh VarServiceClientTargetObjectSelector from the stored
 * endpoint, so this class never decides which object on the far side receives the call. The value
 * of each call comes from replay() on the returned MethodCallResult. Any Throwable from executing
 * or replaying a call is rethrown as AnthillRuntimeException, not as the declared checked
 * exceptions. The endpoint is the only state kept between calls.
 */
package com.torrotix.anthill3.services.var;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;

/**
 * Client for talking with the Var Service.
 *
 */
class VarServiceClientRemote extends VarServiceClient {


    /**
     * Set once by the constructor and handed to every selector this client creates, so all calls
     * from one instance go to the same endpoint.
     */
    private ServiceEndpoint serviceEndpoint;


    /**
     * CTOR
     */
    VarServiceClientRemote(ServiceEndpoint service) {
        serviceEndpoint = service;
    }


    /**
     * Looked up on every call rather than cached. Being protected, it lets a subclass substitute
     * another client, for example in a test.
     */
    protected AnthillClient getAnthillClient() {
        return AnthillClient.getInstance();
    }


    protected ServiceEndpoint getEndpoint() {
        return serviceEndpoint;
    }


    //--------------------------------------------------------------------------
    // VarService Methods
    //--------------------------------------------------------------------------
    /**
     * See VarServiceServer.getVarValue for doc.
     */
    public String getVarValue(String name)
    throws IOException, InternalServiceException {
        // The call is identified by its name plus this type array, so the types must match the
        // remote method's signature and line up one to one with args.
        Class[] types = new Class[] { String.class };
        Object[] args = new Object[] { name };

        // A new selector is made per call. It resolves the actual target from the endpoint when
        // the call is run.
        TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(getEndpoint());

        // Create a method call.
        MethodCall methodCall = new MethodCall("getVarValue", types, args, tos);

        // Execute the method call
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // The cast sits inside the try, so a result of the wrong type raises
            // ClassCastException, which is wrapped like any other failure.
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            // Catching Throwable means errors, runtime exceptions and whatever replay() throws all
            // reach the caller as AnthillRuntimeException.
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @param name
     * @return the resolved text
     */
    public String resolve(String name)
        throws IOException, InternalServiceException {
        // Built exactly like getVarValue: one String argument and a String result. Only the remote
        // method name differs.
        Class[] types = new Class[] { String.class };
        Object[] args = new Object[] { name };

        TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(getEndpoint());

        // Create a method call.
        MethodCall methodCall = new MethodCall("resolve", types, args, tos);

        // Execute the method call
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * See VarServiceServer.setVarValue for doc.
     */
    public void setVarValue(String name, String value)
        throws IOException, InternalServiceException {
        // Both parameters are String and must stay in the order name, value, matching the args
        // array below.
        Class[] types = new Class[] { String.class, String.class };
        Object[] args = new Object[] { name, value };

        TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(getEndpoint());

        // Create a method call.
        MethodCall methodCall = new MethodCall("setVarValue", types, args, tos);

        // Execute the method call
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // The replayed value is discarded for a void method. The call still runs, so anything
            // it throws is wrapped below.
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * See VarServiceServer.removeVar for doc.
     */
    public void removeVar(String name)
        throws IOException, InternalServiceException {
        Class[] types = new Class[] { String.class };
        Object[] args = new Object[] { name };

        TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(getEndpoint());

        // Create a method call.
        MethodCall methodCall = new MethodCall("removeVar", types, args, tos);

        // Execute the method call
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * See VarServiceServer.resetToDefaults for doc.
     */
    public void resetToDefaults()
        throws IOException, InternalServiceException {
        // Empty type and argument arrays select the no-argument remote method.
        Class[] types = new Class[] { };
        Object[] args = new Object[] { };

        TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(getEndpoint());

        // Create a method call.
        MethodCall methodCall = new MethodCall("resetToDefaults", types, args, tos);

        // Execute the method call
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Same pattern as resetToDefaults: a no-argument call with its result discarded.
     */
    public void persist()
        throws IOException,
        InternalServiceException {

            Class[] types = new Class[] {};
            Object[] args = new Object[] {};

            TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(
                getEndpoint());

            // Create a method call.
            MethodCall methodCall = new MethodCall("persist", types, args, tos);

            // Execute the method call
            MethodCallResult methodCallResult = null;
            try {
                methodCallResult = getAnthillClient()
                .executeMethodCall(methodCall);
                methodCallResult.replay();
            }
            catch (Throwable e) {
                throw new AnthillRuntimeException(e);
            }
        }

    /**
     * Same pattern as persist, calling the remote "restore" method with no arguments.
     */
    public void restore()
    throws IOException,
    InternalServiceException {

        Class[] types = new Class[] {};
        Object[] args = new Object[] {};

        TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(
            getEndpoint());

        // Create a method call.
        MethodCall methodCall = new MethodCall("restore", types, args, tos);

        // Execute the method call
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient()
            .executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    @Override
    public Variable[] list()
        throws IOException,
        InternalServiceException {

            Class[] types = new Class[] {};
            Object[] args = new Object[] {};

            TargetObjectSelector tos = new VarServiceClientTargetObjectSelector(
                getEndpoint());

            // Create a method call.
            MethodCall methodCall = new MethodCall("list", types, args, tos);

            // Execute the method call
            MethodCallResult methodCallResult = null;
            try {
                methodCallResult = getAnthillClient()
                .executeMethodCall(methodCall);
                // The replayed result must be a Variable array. Anything else fails the cast and
                // is wrapped below.
                return (Variable[]) methodCallResult.replay();
            }
            catch (Throwable e) {
                throw new AnthillRuntimeException(e);
            }
        }

}
