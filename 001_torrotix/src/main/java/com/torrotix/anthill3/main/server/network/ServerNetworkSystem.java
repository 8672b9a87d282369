/*
 * Starts and stops the server's network side as one service. acquireResources builds a JMS
 * service, a license event server, a Devilfish accept server, a JMS agent communication system and
 * a RelayManager, then starts them in a fixed order. Shutdown runs through latches: beginStop
 * shuts down the Devilfish server, stops the event server and agent communication system, and
 * interrupts the relay manager. Those last three share one latch whose release stops the JMS
 * service, and the JMS service's own latch then calls completeStop. releaseResources waits for the
 * Devilfish server to finish shutting down.
 */
package com.torrotix.anthill3.main.server.network;

import com.torrotix.anthill3.agent.jms.JmsService;
import com.torrotix.anthill3.agent.manager.network.jms.JmsAgentCommunicationSystem;
import com.torrotix.anthill3.domain.agentrelay.AgentRelayFactory;
import com.torrotix.anthill3.main.server.network.jms.JmsAgentCommunicationConfiguration;
import com.torrotix.anthill3.relay.command.RelayCommandProtocol;
import com.torrotix.anthill3.relay.command.RelayStatusProtocol;
import com.torrotix.anthill3.services.license.LicenseEventManager;
import com.torrotix.anthill3.services.license.events.EventMarshallerRegistry;
import com.torrotix.anthill3.services.license.events.EventMarshallingEngine;
import com.torrotix.anthill3.services.license.events.LicenseAnnounceEventMarshaller;
import com.torrotix.anthill3.services.license.events.LicenseDuplicateEventMarshaller;
import com.torrotix.anthill3.services.license.eventserver.LicenseEventServer;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.concurrent.ActionCountDownLatch;
import com.torrotix.commons.util.concurrent.Service;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.dvlf.AcceptDevilfishServer;
import com.torrotix.devilfish.server.dvlf.DevilfishServer;
import com.torrotix.devilfish.services.socket.SocketService;
import com.torrotix.devilfish.services.var.VarService;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.apache.activemq.command.ActiveMQTopic;
import org.apache.log4j.Logger;

/**
 * Takes its shutdown latch through the Service base; every constructor argument is required.
 */
public class ServerNetworkSystem
extends Service {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log = Logger.getLogger(ServerNetworkSystem.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final ServiceRegistry serviceRegistry;

    /**
     * Bind address and port for the Devilfish accept server.
     */
    private final InetSocketAddress devilfishAddress;

    /**
     * Address given to both the license event server and LicenseEventManager.
     */
    private final InetSocketAddress eventAddress;

    /**
     * Client socket factory, passed to the JMS service and the socket service.
     */
    private final SocketFactory socketFactory;

    /**
     * Server socket factory, shared by the JMS service and the Devilfish server.
     */
    private final ServerSocketFactory serverSocketFactory;

    /**
     * The component fields are volatile because acquireResources writes them and the stop methods
     * read them; each stays null if startup failed before it was built.
     */
    private volatile LicenseEventServer eventServer;

    private volatile JmsAgentCommunicationSystem agentCommunicationSystem;

    private volatile DevilfishServer devilfishServer;

    private volatile JmsService jmsService;

    private volatile RelayManager relayManager;

    //----------------------------------------------------------------------------------------------
    public ServerNetworkSystem(
            CountDownLatch shutdownLatch,
            ServiceRegistry serviceRegistry,
            SocketFactory socketFactory,
            ServerSocketFactory serverSocketFactory,
            InetSocketAddress devilfishAddress,
            InetSocketAddress eventAddress) {
        super(shutdownLatch);

        // Null arguments fail fast with a NullPointerException naming the parameter.
        if (serviceRegistry == null) {
            throw new NullPointerException("serviceRegistry");
        }

        if (socketFactory == null) {
            throw new NullPointerException("socketFactory");
        }

        if (serverSocketFactory == null) {
            throw new NullPointerException("serverSocketFactory");
        }

        if (devilfishAddress == null) {
            throw new NullPointerException("devilfishAddress");
        }

        if (eventAddress == null) {
            throw new NullPointerException("eventAddress");
        }

        this.serviceRegistry = serviceRegistry;
        this.socketFactory = socketFactory;
        this.serverSocketFactory = serverSocketFactory;
        this.devilfishAddress = devilfishAddress;
        this.eventAddress = eventAddress;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void acquireResources()
    throws Exception {
        final JmsAgentCommunicationConfiguration config = new JmsAgentCommunicationConfiguration();
        // Broker, timeout and retry settings are read from VarService before any component is
        // built.
        config.load(VarService.getInstance());

        // Counts down once; its action calls completeStop, so this service's stop finishes only
        // after the JMS service, the last component to stop, has shut down.
        final CountDownLatch jmsShutdownLatch = new ActionCountDownLatch(1, new Runnable() {
            public void run() {
                completeStop();
            }
        });

        this.jmsService = new JmsService(
                jmsShutdownLatch,
                this.socketFactory,
                this.serverSocketFactory,
                config.isStartBroker(),
                config.getBrokerConfigUrl(),
                config.getBrokerUrl());

        // the jms service is stopped once its three users have shut down
        final CountDownLatch jmsUserShutdownLatch = new ActionCountDownLatch(3, new Runnable() {
            // The count of 3 matches the services handed this latch: the event server, the agent
            // communication system and the relay manager. Giving it to another service needs a
            // higher count.
            @Override
            public void run() {
                // Reads the jmsService field when the latch runs out; it was assigned just above,
                // before any holder of this latch existed.
                ServerNetworkSystem.stop(jmsService);
            }
        });

        // The event server's marshalling engine is set up with these two license event
        // marshallers.
        final EventMarshallerRegistry marshallerRegistry = new EventMarshallerRegistry();
        marshallerRegistry.register(new LicenseAnnounceEventMarshaller());
        marshallerRegistry.register(new LicenseDuplicateEventMarshaller());
        final EventMarshallingEngine marshallingEngine = new EventMarshallingEngine();
        marshallingEngine.setMarshallerRegistry(marshallerRegistry);

        this.eventServer =
            new LicenseEventServer(
                jmsUserShutdownLatch,
                this.eventAddress,
                marshallingEngine
            );

        // LicenseEventManager is started with a fresh unique id and the event address, registered
        // as the event server's listener, and then announces the license; the event server itself
        // is only started further down.
        LicenseEventManager.start(UniqueIDGenerator.getNextID(), this.eventAddress);
        this.eventServer.addListener(LicenseEventManager.getInstance());
        LicenseEventManager.getInstance().fireLicenseAnnounced();

        // Binds to the host and port of devilfishAddress and is given the shared service registry.
        this.devilfishServer =
            new AcceptDevilfishServer(
                this.serverSocketFactory,
                this.devilfishAddress.getAddress(),
                this.devilfishAddress.getPort(),
                this.serviceRegistry
            );

        // Timeouts and the command result retry limit come from the loaded configuration.
        this.agentCommunicationSystem =
            new JmsAgentCommunicationSystem(
                    jmsUserShutdownLatch,
                this.jmsService,
                this.serviceRegistry,
                config.getDefaultTimeout(),
                config.getCommandResultTimeout(),
                config.getMaxCommandResultRetries(),
                true);

        final RelayStatusProtocol statusProtocol = new RelayStatusProtocol();
        final RelayCommandProtocol commandProtocol = new RelayCommandProtocol();
        // Both topics are ActiveMQ topics named by the same protocol objects that encode and
        // decode the messages on them.
        this.relayManager =
            new RelayManager(
                jmsUserShutdownLatch,
                this.jmsService,
                AgentRelayFactory.getInstance(),
                statusProtocol,
                commandProtocol,
                new ActiveMQTopic(commandProtocol.commandTopic()),
                new ActiveMQTopic(statusProtocol.statusTopic()));

        log.info("Starting Server...");

        // set up the socket service
        this.serviceRegistry.addService(new SocketService(this.socketFactory));

        if (log.isDebugEnabled()) {
            log.debug("Starting event server");
        }

        // A failed event server start is logged and startup goes on; a failure in any later start
        // call propagates out of acquireResources.
        try {
            this.eventServer.start();
        } catch (Exception e) {
            log.error("License event server start failed", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Starting devilfish server");
        }

        this.devilfishServer.start();

        if (log.isDebugEnabled()) {
            log.debug("Starting jms server");
        }

        // JMS starts before the agent communication system and relay manager, which are both built
        // on it; the relay manager's thread takes its connection from this service as soon as it
        // runs.
        this.jmsService.start();

        if (log.isDebugEnabled()) {
            log.debug("Starting agent communication system");
        }

        this.agentCommunicationSystem.start();

        if (log.isDebugEnabled()) {
            log.debug("Starting relay manager");
        }

        this.relayManager.start();

        // Server is started...
        log.info("Server started");
    }

    //----------------------------------------------------------------------------------------------
    protected void releaseResources() {
        // The field is read once into a local; it is null if acquireResources failed before the
        // server was built, and then there is nothing to wait for.
        final DevilfishServer devilfishServer = this.devilfishServer;
        if (devilfishServer != null) {
            try {
                devilfishServer.waitForShutdown();
            } catch (InterruptedException e) {
                // The wait is abandoned, but the interrupt flag is restored so callers can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void beginStop() {
        // Same single read and null guard as in releaseResources.
        final DevilfishServer devilfishServer = this.devilfishServer;
        if (devilfishServer != null) {
            devilfishServer.shutdown();
        }

        // Stopping these two services and interrupting the relay manager lets the shared latch run
        // out, which stops JMS and then triggers completeStop.
        stop(this.eventServer);
        stop(this.agentCommunicationSystem);
        // The relay manager's receive loop notices the interrupt within about its one-second
        // receive timeout.
        interrupt(this.relayManager);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Logger getLogger() {
        // Supplies this class's logger to the Service base.
        return log;
    }
}
