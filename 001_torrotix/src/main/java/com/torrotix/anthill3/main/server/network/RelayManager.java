/*
 * Keeps each agent relay's live state in line with its stored record. A background thread listens
 * on a JMS status topic and, for each status message, looks up the matching relay record, storing
 * a new one first if needed. When the reported state differs from the stored one, it publishes an
 * activate or deactivate command on the command topic, so the relay follows the stored flag. doRun
 * opens the session, consumer and producer, hands them to the receive loop, and closes them when
 * the loop ends; the loop stops once the thread is interrupted.
 */
package com.torrotix.anthill3.main.server.network;

import com.torrotix.anthill3.agent.jms.JmsService;
import com.torrotix.anthill3.domain.agentrelay.AgentRelay;
import com.torrotix.anthill3.domain.agentrelay.AgentRelayFactory;
import com.torrotix.anthill3.domain.agentrelay.AgentRelayLicenseException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.relay.command.InvalidMessageException;
import com.torrotix.anthill3.relay.command.RelayCommandProtocol;
import com.torrotix.anthill3.relay.command.RelayStatus;
import com.torrotix.anthill3.relay.command.RelayStatusProtocol;
import com.torrotix.commons.util.concurrent.ServiceThread;
import com.torrotix.devilfish.server.jms.JmsUtils;

import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs as a ServiceThread named after this class; ServerNetworkSystem passes in the same shutdown
 * latch it gives the event server and the agent communication system.
 */
class RelayManager
extends ServiceThread {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log = Logger.getLogger(RelayManager.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final JmsService jmsService;

    /**
     * Looks up stored relays by relay id; relays not found are created and stored through
     * AgentRelay.store().
     */
    private final AgentRelayFactory relayFactory;

    /**
     * Decodes messages read from the status topic into RelayStatus values.
     */
    private final RelayStatusProtocol statusProtocol;

    /**
     * Builds the activate and deactivate command messages published on the command topic.
     */
    private final RelayCommandProtocol commandProtocol;

    /**
     * Destination the producer publishes commands to.
     */
    private final Destination commandTopic;

    /**
     * Destination the consumer reads relay statuses from.
     */
    private final Destination statusTopic;

    //----------------------------------------------------------------------------------------------
    RelayManager(
            CountDownLatch shutdownLatch,
            JmsService jmsService,
            AgentRelayFactory relayFactory,
            RelayStatusProtocol statusProtocol,
            RelayCommandProtocol commandProtocol,
            Destination commandTopic,
            Destination statusTopic) {
        super(RelayManager.class.getSimpleName(), shutdownLatch);

        // Each argument is required; a null fails fast with a NullPointerException naming it,
        // before any field is set.
        if (jmsService == null) {
            throw new NullPointerException("jmsService");
        }

        if (relayFactory == null) {
            throw new NullPointerException("relayFactory");
        }

        if (statusProtocol == null) {
            throw new NullPointerException("statusProtocol");
        }

        if (commandProtocol == null) {
            throw new NullPointerException("commandProtocol");
        }

        if (commandTopic == null) {
            throw new NullPointerException("commandTopic");
        }

        if (statusTopic == null) {
            throw new NullPointerException("statusTopic");
        }

        this.jmsService = jmsService;
        this.relayFactory = relayFactory;
        this.statusProtocol = statusProtocol;
        this.commandProtocol = commandProtocol;
        this.commandTopic = commandTopic;
        this.statusTopic = statusTopic;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void doRun()
    throws Exception {
        // The connection comes from the JMS service and is not closed here; only the session and
        // the objects made from it are.
        final Connection connection = this.jmsService.getConnection();

        // Non-transacted with auto-acknowledge, so a status message counts as consumed once
        // receive returns it, even if handling it then fails; it is not redelivered.
        final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            final MessageConsumer consumer = session.createConsumer(this.statusTopic);
            try {
                final MessageProducer producer = session.createProducer(this.commandTopic);
                try {
                    // Blocks until the thread is interrupted or a JMSException escapes; the
                    // finally blocks then close producer, consumer and session in the reverse of
                    // their creation order.
                    synchronizeRelayStatuses(session, consumer, producer);
                } finally {
                    JmsUtils.close(producer);
                }
            } finally {
                JmsUtils.close(consumer);
            }
        } finally {
            JmsUtils.close(session);
        }
    }

    /**
     * Receives relay status messages until interrupted and sends an activate or deactivate
     * command whenever a relay's reported state differs from its stored state.
     */
    protected void synchronizeRelayStatuses(
            Session session,
            MessageConsumer messageConsumer,
            MessageProducer messageProducer)
    throws JMSException {
        // The 1000 ms receive timeout bounds how long an interrupt goes unnoticed: receive returns
        // null when no status arrives, and the loop checks the flag again.
        while (!isInterrupted()) {
            final Message message = messageConsumer.receive(1000);
            try {
                if (message != null) {
                    final RelayStatus status = this.statusProtocol.unmarshalStatus(message);
                    log.debug("Received relay status: " + status);

                    // Every status ends up with a stored relay; one not seen before is stored
                    // inactive, so a new relay that reports active is sent a deactivate.
                    final AgentRelay relay = restoreOrCreateRelay(status);

                    // The stored flag wins. For example, stored true and reported false sends
                    // activate, while stored false and reported true sends deactivate; matching
                    // states send nothing.
                    if (relay.isActive() != status.isActive()) {
                        final Message commandMessage;

                        final String relayId = status.getRelayId();
                        if (relay.isActive()) {
                            log.debug("Activating relay " + relayId);
                            commandMessage = this.commandProtocol.marshalActivate(session, relayId);
                        } else {
                            log.debug("Deactivating relay " + relayId);
                            commandMessage = this.commandProtocol.marshalDeactivate(session, relayId);
                        }

                        // A JMSException from send is not caught, so it ends the loop and the
                        // thread's run.
                        messageProducer.send(commandMessage);
                    }
                }
            } catch (PersistenceException e) {
                // A failed restore or store only skips this message; the loop keeps receiving.
                log.error("Unable to restore relay", e);
            } catch (InvalidMessageException e) {
                // A message error is logged and the loop moves on to the next message.
                log.error("Message error", e);
                continue;
            }
        }
    }

    /**
     * Restores the relay with the status' relay id, storing a new inactive relay if none exists.
     */
    protected AgentRelay restoreOrCreateRelay(RelayStatus status)
    throws PersistenceException {
        // Runs as the system user; the finally commits and closes the unit of work whether the
        // relay is found, newly stored, or an exception is thrown.
        final UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            AgentRelay relay;
            relay = this.relayFactory.restoreForAgentRelayId(status.getRelayId());

            if (relay == null) {
                log.debug("Creating new relay " + status.getRelayId());

                // Name, id and host are copied from the status before the first store.
                relay = new AgentRelay();
                relay.setName(status.getName());
                relay.setAgentRelayId(status.getRelayId());
                relay.setHost(status.getHostname());
                // A license error from setActive(false) is only logged at WARN, and the relay is
                // still stored.
                try {
                    relay.setActive(false);
                } catch (AgentRelayLicenseException e) {
                    if (log.isEnabledFor(Level.WARN)) { log.warn(e.toString()); }
                }
                relay.store();
            }

            return relay;
        } finally {
            uow.commitAndClose();
        }
    }

    /**
     * Supplies this class's logger to the ServiceThread base.
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
