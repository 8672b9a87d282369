/*
 * Registers under SERVICE_NAME and, for each endpoint asked for, builds a VarServiceClient whose
 * ServiceMethodCaller sends through a new sender from the sender factory, addressed to
 * VarService.SERVICE_NAME.
 */
package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

/**
 * Makes clients of the VarService at an endpoint. Registered under "VarServiceClientFactory".
 */
public class VarServiceClientFactory implements Service {

    public static final String SERVICE_NAME = "VarServiceClientFactory";

    private final MethodCallSenderFactory senderFactory;

    /**
     * Leaves senderFactory null, so newVarServiceClient throws NullPointerException unless a
     * subclass overrides it.
     */
    protected VarServiceClientFactory() {
        this.senderFactory = null;
    }

    public VarServiceClientFactory(MethodCallSenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        // A new sender and caller are made on every call, so two calls for one endpoint give two
        // separate clients.
        return new VarServiceClient(new ServiceMethodCaller(
            senderFactory.newMethodCallSender(endpoint), VarService.SERVICE_NAME));
    }
}
