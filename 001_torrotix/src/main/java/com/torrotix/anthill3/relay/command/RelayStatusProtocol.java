/*
 * Names the topic relays publish status on and the map keys its messages use. It turns a received
 * message into a RelayStatus, rejecting non-map messages and any message that lacks the id or the
 * active flag.
 */
package com.torrotix.anthill3.relay.command;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Relays publish their status on the status topic as MapMessages holding the strings relayId,
 * name and hostname and the boolean active.
 */
public class RelayStatusProtocol {

    public static final String STATUS_TOPIC = "anthill3.relay.status";

    public static final String RELAY_ID = "relayId";

    public static final String NAME = "name";

    public static final String HOSTNAME = "hostname";

    public static final String ACTIVE = "active";

    public RelayStatusProtocol() {
    }

    public String statusTopic() {
        return STATUS_TOPIC;
    }

    public RelayStatus unmarshalStatus(Message message)
    throws JMSException, InvalidMessageException {
        // Any other message type, including null, is rejected here before the cast.
        if (!(message instanceof MapMessage)) {
            throw new InvalidMessageException("Relay status is not a map message: " + message);
        }
        MapMessage map = (MapMessage) message;
        String relayId = map.getString(RELAY_ID);
        // A missing active item is rejected here so that getBoolean never reads an absent flag.
        // Name and hostname may be absent, and getString then returns null for them.
        if (relayId == null || !map.itemExists(ACTIVE)) {
            throw new InvalidMessageException("Relay status without " + RELAY_ID + " or " + ACTIVE
                + ": " + message);
        }
        return new RelayStatus(relayId, map.getString(NAME), map.getString(HOSTNAME), map.getBoolean(ACTIVE));
    }
}
