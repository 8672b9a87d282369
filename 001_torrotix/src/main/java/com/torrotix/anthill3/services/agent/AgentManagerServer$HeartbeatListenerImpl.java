/*
 * Handles each heartbeat from an agent. It takes the endpoint, name, hostname, version, upgrade
 * version and startup time from the event. It marks the agent online through
 * AgentManagerServer.markAgentOnLine, then tells the manager's heartbeat monitor that a response
 * arrived. The work runs inside a UnitOfWork created for the system user, which is closed whether
 * or not the calls succeed.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatEvent;
import com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatListener;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.devilfish.client.ServiceEndpoint;

class HeartbeatListenerImpl implements HeartbeatListener {
    private final AgentManagerServer manager;

    /**
     * @param manager The AgentManagerServer to send heartbeat events to.
     */
    public HeartbeatListenerImpl(AgentManagerServer manager) {
        this.manager = manager;
    }

    /**
     * @see com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatListener#heartbeatReceived(com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatEvent)
     */
    public void heartbeatReceived(HeartbeatEvent e) {
        // The guard skips building the event's string when debug logging is off.
        if (AgentManagerServer.log().isDebugEnabled()) {
            AgentManagerServer.log().debug("Heartbeat received: " + e.toString());
        }
        ServiceEndpoint endpoint = e.getEndpoint();
        String name = e.getName();
        String hostname = e.getHostname();
        String version = e.getVersion();
        int upgradeVersion = e.getUpgradeVersion();
        long agentStartupTime = e.getAgentStartupTime();
        UnitOfWork uow = null;
        
        try {
            uow = UnitOfWork.create(UserFactory.getSystemUser());
            manager.markAgentOnLine(endpoint, name, hostname, version, upgradeVersion, agentStartupTime);
            // Reached only if markAgentOnLine returns normally; if it throws, the monitor is not
            // told of this heartbeat.
            AgentManagerServer.getHeartbeatMonitor(manager).receivedHeartbeatResponse(endpoint);
        }
        catch (Exception ex) {
            // Exceptions are logged rather than rethrown, so a failing heartbeat never propagates
            // to the caller of heartbeatReceived.
            AgentManagerServer.log().error(ex.getMessage(), ex);
        }
        finally  {
            // uow stays null when UnitOfWork.create itself threw, and then there is nothing to
            // close.
            if (uow != null) {
                uow.close();
            }
        }
    }
}
