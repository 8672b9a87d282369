/*
 * Subscribes to the heartbeat topic over a given JMS connection and passes each HeartbeatEvent to
 * every registered listener. start must run before messages arrive and stop closes the consumer
 * and session. Both are synchronized, but onMessage runs on the JMS provider's delivery thread.
 */
package com.torrotix.anthill3.agent.manager.services.heartbeat;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.jms.JmsUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Receives the heartbeats agents publish on the heartbeat topic, as ObjectMessages holding a
 * HeartbeatEvent, and tells them to its listeners. Registered under "ServerHeartbeatService".
 */
public class ServerHeartbeatService implements Service, MessageListener {

    private static final Logger log = Logger.getLogger(ServerHeartbeatService.class);

    public static final String SERVICE_NAME = "ServerHeartbeatService";

    public static final String HEARTBEAT_TOPIC = "anthill3.agent.heartbeat";

    /**
     * Copy-on-write lets listeners be added while a heartbeat is being handed out; each delivery
     * iterates over a snapshot.
     */
    private final List<HeartbeatListener> listeners = new CopyOnWriteArrayList<HeartbeatListener>();

    private Session session;

    private MessageConsumer consumer;

    public ServerHeartbeatService() {
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void addListener(HeartbeatListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts receiving heartbeats over the connection.
     */
    public synchronized void start(Connection connection)
    throws JMSException {
        // Non-transacted with AUTO_ACKNOWLEDGE, so each message is acknowledged once onMessage
        // returns.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        consumer = session.createConsumer(session.createTopic(HEARTBEAT_TOPIC));
        // Registering this as listener makes delivery asynchronous.
        consumer.setMessageListener(this);
    }

    public synchronized void stop() {
        JmsUtils.close(consumer);
        JmsUtils.close(session);
        consumer = null;
        session = null;
    }

    public void onMessage(Message message) {
        try {
            // A non-object message yields a null body, which falls through to the warning branch.
            Serializable body = message instanceof ObjectMessage ? ((ObjectMessage) message).getObject() : null;
            if (body instanceof HeartbeatEvent) {
                fireHeartbeatReceived((HeartbeatEvent) body);
            }
            else {
                log.warn("Ignoring message on heartbeat topic: " + message);
            }
        }
        catch (JMSException e) {
            log.error("Unable to read heartbeat", e);
        }
    }

    protected void fireHeartbeatReceived(HeartbeatEvent event) {
        for (HeartbeatListener listener : listeners) {
            try {
                listener.heartbeatReceived(event);
            }
            catch (RuntimeException e) {
                log.error("Heartbeat listener failed", e);
            }
        }
    }
}
