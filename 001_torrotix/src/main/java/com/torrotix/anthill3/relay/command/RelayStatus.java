/*
 * Immutable, serializable record of one relay's report about itself. The constructor requires a
 * relay id, but name and hostname may be null, and the getters and toString return the fields
 * unchanged.
 */
package com.torrotix.anthill3.relay.command;

import java.io.Serializable;

/**
 * What an agent relay reports of itself: its id, name, host and whether it is active.
 */
public class RelayStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String relayId;

    private final String name;

    private final String hostname;

    private final boolean active;

    /**
     * Only relayId is checked, so a null name or hostname is kept and prints as "null" in
     * toString.
     */
    public RelayStatus(String relayId, String name, String hostname, boolean active) {
        if (relayId == null) {
            throw new NullPointerException("relayId");
        }
        this.relayId = relayId;
        this.name = name;
        this.hostname = hostname;
        this.active = active;
    }

    public String getRelayId() {
        return relayId;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "RelayStatus[relayId=" + relayId + ", name=" + name + ", hostname=" + hostname
            + ", active=" + active + "]";
    }
}
