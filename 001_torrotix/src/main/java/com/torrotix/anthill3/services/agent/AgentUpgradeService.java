package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.spring.SpringSupport;

import java.util.List;

/**
 * Singleton resolved lazily from the Spring context.
 */
public abstract class AgentUpgradeService {
    /**
     * Singleton instance
     */
    private static AgentUpgradeService instance = null;

    /**
     * Get the singleton instance
     *
     * @return the instance
     */
    public static synchronized AgentUpgradeService getInstance() {
        // Synchronized, so concurrent first calls create the instance only once.
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    /**
     * Create the singleton instance
     */
    private static synchronized void createInstance() {
        // The bean named "agent-upgrade-service" must be an AgentUpgradeService, or the cast
        // throws ClassCastException.
        if (instance == null) {
            // Get bean from spring.
            instance = (AgentUpgradeService) SpringSupport.getInstance().getBean("agent-upgrade-service");
        }
    }

    /**
     * Upgrade multiple agents.
     *
     * @param agents the agents to upgrade
     * @throws Exception
     */
    public abstract void upgradeAgents(List<Agent> agents) throws Exception;

    /**
     * Adds an agent to the list of agents that is to be upgraded
     * at a later time
     *
     * @param agent the agent to add to the upgrade list
     */
    public abstract void addAgentForUpgrade(Agent agent);

    /**
     * Gets a flag that indicates whether or not an agent is being upgraded.
     *
     * @return  True if an agent is being upgraded, false otherwise
     */
    public abstract boolean isUpgrading();

    /**
     * Gets an array of agents that are being upgraded.
     *
     * @return an array of Agent instances being upgraded.
     */
    public abstract Agent[] getAgentsBeingUpgraded();

    /**
     * Gets an array of agents that are queued for upgrade.
     *
     * @return an array of Agent instances queued for upgrade.
     */
    public abstract Agent[] getAgentsQueuedForUpgrade();

    /**
     * Start any services necessary.
     */
    public abstract void start();

    /**
     * Clean up and shutdown.
     */
    public abstract void shutdown();
}
