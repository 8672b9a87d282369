/*
 * A registered service that builds CommandServiceClient instances. Each client wraps a new
 * method-call sender for the given endpoint in a ServiceMethodCaller aimed at the CommandService
 * name. All clients from one factory share the poll time and retry count fixed at construction.
 */
package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

/**
 * Makes clients of the CommandService at an endpoint. Registered under
 * "CommandServiceClientFactory".
 */
public class CommandServiceClientFactory implements Service {

    public static final String SERVICE_NAME = "CommandServiceClientFactory";

    private final MethodCallSenderFactory senderFactory;

    private final long pollTime;

    private final int maxRetries;

    /**
     * @see CommandServiceClient#CommandServiceClient(ServiceMethodCaller, long, int)
     */
    public CommandServiceClientFactory(MethodCallSenderFactory senderFactory, long pollTime, int maxRetries) {
        this.senderFactory = senderFactory;
        this.pollTime = pollTime;
        this.maxRetries = maxRetries;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Asks the sender factory for a new sender on every call. The factory keeps no reference to
     * the clients it returns.
     */
    public CommandServiceClient newCommandServiceClient(ServiceEndpoint endpoint) {
        return new CommandServiceClient(new ServiceMethodCaller(
            senderFactory.newMethodCallSender(endpoint), CommandService.SERVICE_NAME),
            pollTime, maxRetries);
    }
}
