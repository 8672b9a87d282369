/*
 * Makes a control client for an endpoint by wrapping a new method call sender for that endpoint in
 * a caller bound to AgentControlService. The expected agent version comes from AnthillVersion.
 */
package com.torrotix.anthill3.agent.manager.services.control;

import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

/**
 * Makes agent control clients for endpoints; agents are expected to have the agent version
 * this server makes available. Registered under "ClientFactory".
 */
public class AgentControlServiceClientFactory implements Service {

    public static final String SERVICE_NAME = "ClientFactory";

    private final MethodCallSenderFactory senderFactory;

    public AgentControlServiceClientFactory(MethodCallSenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public AgentControlServiceClient newAgentControlServiceClient(ServiceEndpoint endpoint) {
        // Each call asks the sender factory for a new sender and reads the available agent version
        // at that moment.
        return new AgentControlServiceClient(
            new ServiceMethodCaller(senderFactory.newMethodCallSender(endpoint),
                AgentControlServiceClient.AGENT_CONTROL_SERVICE),
            AnthillVersion.getInstance().getAvailableAgentVersion());
    }
}
