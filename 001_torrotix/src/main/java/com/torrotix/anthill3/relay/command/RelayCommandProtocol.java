/*
 * Builds the command messages that tell one relay to activate or deactivate, and names the topic
 * they are sent on. Both commands share one marshal path, which puts the relay id and the command
 * string into a MapMessage under fixed keys.
 */
package com.torrotix.anthill3.relay.command;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;

/**
 * Commands to relays go on the command topic as MapMessages holding the relayId of the relay
 * meant and the command, ACTIVATE or DEACTIVATE.
 */
public class RelayCommandProtocol {

    public static final String COMMAND_TOPIC = "anthill3.relay.command";

    public static final String RELAY_ID = "relayId";

    public static final String COMMAND = "command";

    public static final String ACTIVATE = "ACTIVATE";

    public static final String DEACTIVATE = "DEACTIVATE";

    public RelayCommandProtocol() {
    }

    /**
     * Returns the constant, so callers can take the topic name from an instance.
     */
    public String commandTopic() {
        return COMMAND_TOPIC;
    }

    public MapMessage marshalActivate(Session session, String relayId)
    throws JMSException {
        return marshal(session, relayId, ACTIVATE);
    }

    public MapMessage marshalDeactivate(Session session, String relayId)
    throws JMSException {
        return marshal(session, relayId, DEACTIVATE);
    }

    /**
     * The message is created by the given session, and any JMSException from it or from the
     * setters goes straight to the caller.
     */
    private MapMessage marshal(Session session, String relayId, String command)
    throws JMSException {
        MapMessage message = session.createMapMessage();
        message.setString(RELAY_ID, relayId);
        message.setString(COMMAND, command);
        return message;
    }
}
