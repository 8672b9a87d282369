package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.Map;

/**
 * Process-wide registry of agent endpoints and their last known status; the concrete behaviour
 * comes from the subclass configured in Spring.
 */
public abstract class AgentManager {
    private static AgentManager instance = null;

    /**
     * Upgrade levels are ordered integers; 0 means no upgrade support.
     */
    public static final int NO_UPGRADE_VERSION = 0;

    public static final int MONITOR_UPGRADE_VERSION = 1;

    /**
     * Points at the newest level, currently 1; when a new level is added, this must move to it.
     */
    public static final int CURRENT_UPGRADE_VERSION = MONITOR_UPGRADE_VERSION;

    /**
     * Resolved lazily on the first call and then cached; synchronized so that concurrent first
     * callers share one lookup. Later changes to the Spring bean are not picked up.
     */
    public static synchronized AgentManager getInstance() {
        if (instance == null) {
            // Fails with ClassCastException if the agent-manager bean is not an AgentManager.
            instance = (AgentManager) SpringSupport.getInstance().getBean("agent-manager");
        }

        return instance;
    }

    public AgentManager() {
        super();
    }

    /**
     * Shut down this AgentManager.
     */
    public abstract void shutdown();

    /**
     * 
     * @return true if this AgentManager has been shut down
     */
    public abstract boolean isShutdown();

    /**
     * Waits for this AgentManager to complete its shut down behavior.
     * 
     * @throws InterruptedException
     */
    public abstract void waitForShutdown() throws InterruptedException;

    /** Get an array of ServiceEndpoints managed by this pool. */
    public abstract ServiceEndpoint[] getEndpointArray();

    /** Get an array of ServiceEndpoints managed by this pool, filtered by the provided filter. */
    public abstract ServiceEndpoint[] getEndpointArray(EndpointFilter filter);

    /** Get an array of ServiceEndpoints managed by this pool. */
    public abstract ServiceEndpoint[] getConfiguredEndpointArray();

    /** Get an array of configured ServiceEndpoints based on the server group managed by this pool. */
    public abstract ServiceEndpoint[] getConfiguredEndpointArray(ServerGroup serverGroup);

    /** Get an array of on-line ServiceEndpoints managed by this pool. */
    public abstract ServiceEndpoint[] getOnLineEndpointArray();

    /** Get an array of on-line ServiceEndpoints managed by this pool for a given server group. */
    public abstract ServiceEndpoint[] getOnLineEndpointArray(ServerGroup serverGroup);

    /** Get an array of off-line ServiceEndpoints managed by this pool for a given server group. */
    public abstract ServiceEndpoint[] getOffLineEndpointArray(ServerGroup serverGroup);

    /** Get the retained status for an agent (if any). */
    public abstract AgentStatus getAgentStatus(Agent agent);

    /** Get the retained status for an agent (if any). */
    public abstract AgentStatus getAgentStatus(ServiceEndpoint endpoint);

    /** Get the retained status for an agent (if any). */
    public abstract AgentStatus getAgentStatus(String agentName);

    /** Get a map of all retained agent status. */
    public abstract Map<ServiceEndpoint, AgentStatus> getAgentStatusMap();

    /** Get the current number of configured Agents */
    public abstract int getCurrentNumberOfConfiguredAgents();
    
    /** Get an array of agent names who have version mismatches */
    public abstract String[] getVersionMismatchAgentNameArray();

    /** Get notified when an agent changes status. */
    public abstract void addAgentStatusChangeListener(AgentStatusChangeListener listener);

    /** Stop notification of agent status changes. */
    public abstract void removeAgentStatusChangeListener(AgentStatusChangeListener listener);

    /**
     * Returns whether or not the agent limit has been reached
     * @return true if the limit has been reached
     */
    public abstract boolean isAgentLimitReached();

    public abstract void synchronizeEnvironment(Agent agent);

    public abstract void ping(Agent agent);
    
    public abstract void markAgentOffline(Agent agent);

    /**
     * Hook for derived classes to apply variables reported by the agent.
     */
    protected void updateFromAgentVariables(Agent agent) {
        //Default method does nothing
    }
}
