/*
 * Each call to newEnvironmentServiceClient builds a new client for the given endpoint. The
 * injected sender factory makes a method call sender for that endpoint, and a ServiceMethodCaller
 * aims its calls at EnvironmentService.SERVICE_NAME, so setEnvironment reaches the remote
 * EnvironmentService.
 */
package com.torrotix.devilfish.services.environment;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

/**
 * Makes clients of the EnvironmentService at an endpoint. Registered under
 * "EnvironmentServiceClientFactory".
 */
public class EnvironmentServiceClientFactory implements Service {

    public static final String SERVICE_NAME = "EnvironmentServiceClientFactory";

    /**
     * This is the only state the factory holds, and nothing is kept per endpoint.
     */
    private final MethodCallSenderFactory senderFactory;

    public EnvironmentServiceClientFactory(MethodCallSenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public EnvironmentServiceClient newEnvironmentServiceClient(ServiceEndpoint endpoint) {
        return new EnvironmentServiceClient(new ServiceMethodCaller(
            senderFactory.newMethodCallSender(endpoint), EnvironmentService.SERVICE_NAME));
    }
}
