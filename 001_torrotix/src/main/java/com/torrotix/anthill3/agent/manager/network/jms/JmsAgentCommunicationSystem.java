package com.torrotix.anthill3.agent.manager.network.jms;

import com.torrotix.anthill3.agent.jms.JmsService;
import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClientFactory;
import com.torrotix.anthill3.agent.manager.services.heartbeat.ServerHeartbeatService;
import com.torrotix.commons.util.concurrent.Service;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.CommandServiceClientFactory;
import com.torrotix.devilfish.services.environment.EnvironmentServiceClientFactory;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.devilfish.services.jms.JmsMethodCallServiceClient;
import com.torrotix.devilfish.services.jms.JmsServiceEndpoint;
import com.torrotix.devilfish.services.method.MethodCallSender;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.MethodCallServiceClient;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;

import org.apache.log4j.Logger;

/**
 * Links this process with the agents. It puts into the service registry the client factories
 * through which the agents' services are reached (var, ping, environment, file, command and agent
 * control), and the heartbeat service that hears from them. An agent at a JmsServiceEndpoint is
 * reached through the JMS broker, one at a DvlfServiceEndpoint over a devilfish socket.
 */
public class JmsAgentCommunicationSystem
extends Service {

    private static final Logger log = Logger.getLogger(JmsAgentCommunicationSystem.class);

    private final JmsService jmsService;

    private final ServiceRegistry serviceRegistry;

    private final long defaultTimeout;

    private final long commandResultTimeout;

    private final int maxCommandResultRetries;

    private final boolean receiveHeartbeats;

    private volatile ServerHeartbeatService heartbeatService;

    /**
     * @param defaultTimeout how long to wait for the reply to a request to an agent, in ms
     * @param commandResultTimeout how long one wait for the result of a command lasts, in ms
     * @param maxCommandResultRetries how many waits for a command result in a row may go
     *        unanswered before the command is given up
     * @param receiveHeartbeats whether to register the heartbeat service and receive heartbeats
     */
    public JmsAgentCommunicationSystem(
            CountDownLatch shutdownLatch,
            JmsService jmsService,
            ServiceRegistry serviceRegistry,
            long defaultTimeout,
            long commandResultTimeout,
            int maxCommandResultRetries,
            boolean receiveHeartbeats) {
        super(shutdownLatch);

        if (jmsService == null) {
            throw new NullPointerException("jmsService");
        }
        if (serviceRegistry == null) {
            throw new NullPointerException("serviceRegistry");
        }

        this.jmsService = jmsService;
        this.serviceRegistry = serviceRegistry;
        this.defaultTimeout = defaultTimeout;
        this.commandResultTimeout = commandResultTimeout;
        this.maxCommandResultRetries = maxCommandResultRetries;
        this.receiveHeartbeats = receiveHeartbeats;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void acquireResources()
    throws Exception {
        MethodCallSenderFactory senders = newSenderFactory(defaultTimeout);
        // a wait for a command result lasts up to commandResultTimeout at the agent before the
        // reply is sent
        MethodCallSenderFactory commandSenders = newSenderFactory(defaultTimeout + commandResultTimeout);

        serviceRegistry.addService(new VarServiceClientFactory(senders));
        serviceRegistry.addService(new PingServiceClientFactory(senders));
        serviceRegistry.addService(new EnvironmentServiceClientFactory(senders));
        serviceRegistry.addService(new FileServiceClientFactory(senders));
        serviceRegistry.addService(new CommandServiceClientFactory(commandSenders,
            commandResultTimeout, maxCommandResultRetries));
        serviceRegistry.addService(new AgentControlServiceClientFactory(senders));

        if (receiveHeartbeats) {
            Connection connection = getConnection();
            ServerHeartbeatService service = new ServerHeartbeatService();
            service.start(connection);
            heartbeatService = service;
            serviceRegistry.addService(service);
        }
        log.info("Agent communication system started");
    }

    @Override
    protected void beginStop() {
        completeStop();
    }

    @Override
    protected void releaseResources() {
        ServerHeartbeatService service = heartbeatService;
        heartbeatService = null;
        if (service != null) {
            service.stop();
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    //----------------------------------------------------------------------------------------------
    private MethodCallSenderFactory newSenderFactory(final long timeout) {
        return new MethodCallSenderFactory() {
            public MethodCallSender newMethodCallSender(ServiceEndpoint endpoint) {
                if (endpoint instanceof DvlfServiceEndpoint) {
                    return new MethodCallServiceClient(endpoint);
                }
                if (endpoint instanceof JmsServiceEndpoint) {
                    return new JmsMethodCallServiceClient(getConnection(), (JmsServiceEndpoint) endpoint, timeout);
                }
                throw new IllegalArgumentException("Unsupported endpoint: " + endpoint);
            }
        };
    }

    private Connection getConnection() {
        Connection connection = jmsService.getConnection();
        if (connection == null) {
            throw new IllegalStateException("The JMS service is not connected");
        }
        return connection;
    }
}
