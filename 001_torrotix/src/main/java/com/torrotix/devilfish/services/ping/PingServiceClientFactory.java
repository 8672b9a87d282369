/*
 * Builds PingServiceClient objects for an endpoint: the sender factory gives a MethodCallSender
 * that reaches that endpoint, and a ServiceMethodCaller wraps it with the PingService name, so
 * that each ping is run on the PingService found in the registry of the process that receives the
 * call.
 */
package com.torrotix.devilfish.services.ping;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

/**
 * Makes clients of the PingService at an endpoint. Registered under "PingServiceClientFactory".
 */
public class PingServiceClientFactory implements Service {

    public static final String SERVICE_NAME = "PingServiceClientFactory";

    private final MethodCallSenderFactory senderFactory;

    /**
     * Leaves the sender factory null, so newPingServiceClient only works on instances made with
     * the other constructor.
     */
    protected PingServiceClientFactory() {
        this.senderFactory = null;
    }

    public PingServiceClientFactory(MethodCallSenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Each call makes a new sender and caller, so clients share no connection state.
     */
    public PingServiceClient newPingServiceClient(ServiceEndpoint endpoint) {
        return new PingServiceClient(new ServiceMethodCaller(
            senderFactory.newMethodCallSender(endpoint), PingService.SERVICE_NAME));
    }
}
