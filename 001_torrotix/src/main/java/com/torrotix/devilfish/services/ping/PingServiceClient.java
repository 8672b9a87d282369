package com.torrotix.devilfish.services.ping;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.IOException;

/**
 * Pings the PingService of a remote process.
 */
public class PingServiceClient {

    private final ServiceMethodCaller caller;

    protected PingServiceClient() {
        this.caller = null;
    }

    public PingServiceClient(ServiceMethodCaller caller) {
        this.caller = caller;
    }

    /**
     * Returns when the remote process answered.
     */
    public void ping()
    throws IOException, InternalServiceException {
        caller.call("ping", new Class[0], new Object[0]);
    }
}
