/*
 * Forwards each variable operation to a remote VarService. Every method hands ServiceMethodCaller
 * the remote method name, a Class array of parameter types and an argument array of the same
 * length, and casts the reply for the methods that return one. The client keeps no state besides
 * the caller and does no checking or caching of its own. Any IOException or
 * InternalServiceException from the caller passes straight out, since none is caught here.
 */
package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.IOException;

/**
 * Reaches the VarService of a remote process. Subclasses that reach it another way override
 * every method and use the no-argument constructor.
 */
public class VarServiceClient {

    /**
     * Set only by the constructors; it is null only for subclasses built with the no-argument
     * constructor, and on those the methods below throw NullPointerException unless overridden.
     */
    private final ServiceMethodCaller caller;

    protected VarServiceClient() {
        this.caller = null;
    }

    public VarServiceClient(ServiceMethodCaller caller) {
        this.caller = caller;
    }

    public String getVarValue(String name)
    throws IOException, InternalServiceException {
        // The name and the Class array must match the remote method's signature; the reply is cast
        // to String, so a reply of another type throws ClassCastException here.
        return (String) caller.call("getVarValue", new Class[] {String.class}, new Object[] {name});
    }

    public String resolve(String name)
    throws IOException, InternalServiceException {
        return (String) caller.call("resolve", new Class[] {String.class}, new Object[] {name});
    }

    public void setVarValue(String name, String value)
    throws IOException, InternalServiceException {
        caller.call("setVarValue", new Class[] {String.class, String.class}, new Object[] {name, value});
    }

    public void removeVar(String name)
    throws IOException, InternalServiceException {
        caller.call("removeVar", new Class[] {String.class}, new Object[] {name});
    }

    public void resetToDefaults()
    throws IOException, InternalServiceException {
        // Methods without parameters send empty type and argument arrays, not null.
        caller.call("resetToDefaults", new Class[0], new Object[0]);
    }

    public void persist()
    throws IOException, InternalServiceException {
        caller.call("persist", new Class[0], new Object[0]);
    }

    public void restore()
    throws IOException, InternalServiceException {
        caller.call("restore", new Class[0], new Object[0]);
    }

    public Variable[] list()
    throws IOException, InternalServiceException {
        // The reply must be a Variable array, or the cast fails.
        return (Variable[]) caller.call("list", new Class[0], new Object[0]);
    }
}
