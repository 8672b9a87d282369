package com.torrotix.devilfish.services.environment;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets the environment of the EnvironmentService of a remote process.
 */
public class EnvironmentServiceClient {

    private final ServiceMethodCaller caller;

    public EnvironmentServiceClient(ServiceMethodCaller caller) {
        this.caller = caller;
    }

    public void setEnvironment(Map environment)
    throws IOException, InternalServiceException {
        // sent as a plain HashMap, whatever map the caller holds
        HashMap copy = environment != null ? new HashMap(environment) : new HashMap();
        caller.call("setEnvironment", new Class[] {Map.class}, new Object[] {copy});
    }
}
