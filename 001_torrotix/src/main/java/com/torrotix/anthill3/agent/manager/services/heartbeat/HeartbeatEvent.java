/*
 * Carries one agent heartbeat as an immutable serializable value with endpoint, name, host,
 * version, upgrade version and startup time. It is what ServerHeartbeatService expects inside
 * ObjectMessages.
 */
package com.torrotix.anthill3.agent.manager.services.heartbeat;

import com.torrotix.devilfish.client.ServiceEndpoint;

import java.io.Serializable;

/**
 * A heartbeat of an agent: who it is, where it is reached and what it runs.
 */
public class HeartbeatEvent implements Serializable {

    /**
     * A fixed serial version lets sender and receiver deserialize the same form across builds.
     */
    private static final long serialVersionUID = 1L;

    private final ServiceEndpoint endpoint;

    private final String name;

    private final String hostname;

    private final String version;

    private final int upgradeVersion;

    private final long agentStartupTime;

    public HeartbeatEvent(ServiceEndpoint endpoint, String name, String hostname, String version,
            int upgradeVersion, long agentStartupTime) {
        // Only the endpoint is required; name, hostname and version may be null.
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        this.endpoint = endpoint;
        this.name = name;
        this.hostname = hostname;
        this.version = version;
        this.upgradeVersion = upgradeVersion;
        this.agentStartupTime = agentStartupTime;
    }

    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public String getVersion() {
        return version;
    }

    public int getUpgradeVersion() {
        return upgradeVersion;
    }

    public long getAgentStartupTime() {
        return agentStartupTime;
    }

    @Override
    public String toString() {
        // Lists every field, including nulls.
        return "HeartbeatEvent[endpoint=" + endpoint + ", name=" + name + ", hostname=" + hostname
            + ", version=" + version + ", upgradeVersion=" + upgradeVersion
            + ", agentStartupTime=" + agentStartupTime + "]";
    }
}
