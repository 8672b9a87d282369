package com.torrotix.anthill3.agent.manager.services.heartbeat;

/**
 * Told each heartbeat that arrives from an agent.
 */
public interface HeartbeatListener {

    void heartbeatReceived(HeartbeatEvent event);
}
