package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.spring.SpringSupport;

import java.util.List;

/**
 * A singleton used to restart agents.
 */
public abstract class AgentRestartService {

    /**
     * This is set from the Spring bean agent-restart-service, and every later getInstance returns
     * that same object.
     */
    private static AgentRestartService instance = null;
    
    public static synchronized AgentRestartService getInstance() {
        // Both methods lock the class, so only one thread fetches the bean. If the bean lookup
        // yields null, the next call tries again.
        if (instance == null) {
            createInstance();
        }
        
        return instance;
    }
    
    private static synchronized void createInstance() {
        // The inner check repeats the outer one under the same class lock.
        if (instance == null) {
            instance = (AgentRestartService) SpringSupport.getInstance().getBean(
                    "agent-restart-service");
        }
    }
    
    /**
     * Request restart for the given set of agents.
     * 
     * @param agents The set of agents to restart.
     * @throws Exception An unrecoverable exception while trying to restart the agents.
     */
    public abstract void restartAgents(List<Agent> agents) throws Exception;
    
    /**
     * Queue an agent to be restarted.
     * @param agent The agent to restart.
     */
    public abstract void addAgentForRestart(Agent agent);
    
    /** @return Whether or not the service is in the process of restarting agents. */
    public abstract boolean isRestarting();
    
    /** @return The agent or agents currently being restarted. */
    public abstract Agent[] getAgentsBeingRestarted();
    
    /** @return The agent or agents currently queued to be restarted. */
    public abstract Agent[] getAgentsQueuedForRestart();
    
    /**
     * Starts the service.
     */
    public abstract void start();
    
    public abstract void shutdown();
}
