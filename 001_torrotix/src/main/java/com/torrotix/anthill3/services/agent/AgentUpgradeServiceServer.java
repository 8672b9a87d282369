/*
 * Queues agent upgrades onto a daemon thread pool and tracks which agents are waiting and which
 * are being upgraded. upgradeAgents checks permissions, reads each agent's status from the agent
 * manager, picks the agents whose version differs from the available agent version, and passes
 * each to addAgentForUpgrade. That method records the agent in the queued set before submitting an
 * UpgradeRunnable; startedUpgradingAgent later moves the agent to the active set and
 * finishedUpgradingAgent drops it. The agent control client factory is looked up lazily from the
 * service registry unless one is set first.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClient;
import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClientFactory;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.commons.util.ConcurrentHashSet;
import com.torrotix.commons.util.concurrent.Java6ThreadPoolExecutor;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AgentUpgradeServiceServer extends AgentUpgradeService {

    static final Logger log = Logger.getLogger(AgentUpgradeServiceServer.class);
    
    /**
     * The key is built from the AgentUpgradeService class name, not this subclass, and is read as
     * a JVM system property.
     */
    private static final String MAX_CONCURRENT_UPGRADES_PROPERTY =
        AgentUpgradeService.class.getName() + ".maxConcurrentUpgrades";
    
    private final Java6ThreadPoolExecutor threadPool;
    private final Set<Agent> queuedUpgradeSet = new ConcurrentHashSet();
    private final Set<Agent> activeUpgradeSet = new ConcurrentHashSet();
    
    private SslSupport sslSupport;
    private boolean running;
    
    private ServiceRegistry serviceRegistry;
    private AgentControlServiceClientFactory agentControlServiceClientFactory;

    public AgentUpgradeServiceServer() {
        super();
        
        // The same property value is passed as both of the first two sizes; with no property set
        // both are 10, and with -D...maxConcurrentUpgrades=4 both are 4. The work queue is a
        // LinkedBlockingQueue with no capacity given.
        threadPool = new Java6ThreadPoolExecutor( 
                Integer.getInteger(MAX_CONCURRENT_UPGRADES_PROPERTY, 10),
                Integer.getInteger(MAX_CONCURRENT_UPGRADES_PROPERTY, 10),
                10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("AgentUpgradeThread", NamedThreadFactory.ThreadMode.DAEMON));
        
        // Lets idle workers end after the 10-second keep-alive above, so an idle server need not
        // hold threads.
        threadPool.allowCoreThreadTimeOut(true);
        
        start();
    }

    public synchronized void setSslSupport(SslSupport sslSupport) {
        this.sslSupport = sslSupport;
    }

    @Override
    public void upgradeAgents(List<Agent> agentList) throws Exception {
        SystemFunction.assertPermission(SystemFunction.ENV_ADMIN);

        AgentManager agentMgr = AgentManager.getInstance();
        List<Agent> upgradeList = new ArrayList<Agent>();

        for (Agent agent : agentList) {
            Authority.getInstance().assertPermission(agent, "write");

            ServiceEndpoint endpoint = agent.getEndpoint();
            if (endpoint == null) {
                log.info("Could not locate endpoint for agent " + agent.getName());
                continue;
            }

            try {
                AgentStatus status = agentMgr.getAgentStatus(endpoint);

                // Agents that need a manual upgrade and are reached through a DvlfServiceEndpoint
                // are queued without any version check.
                if (status.isManualUpgradeRequired()
                        && endpoint instanceof DvlfServiceEndpoint) {

                    upgradeList.add(agent);
                    log.info("Agent " + agent.getName()
                            + " is pre 3.6 version and was added for upgrade!");
                } else {
                    if (status.isOnline()) {
                        try {
                            String currentAgentVersion = status.getVersion();
                            
                            // When the status carries no version, the agent is asked directly over
                            // a control client.
                            if (currentAgentVersion == null) {
                                AgentControlServiceClient controller = newAgentControlServiceClient(endpoint);
                                currentAgentVersion = controller.getVersion();
                            }
                            
                            // The comparison ignores case, so "3.6.1" against "3.6.1" skips the
                            // agent; a null version from the agent compares unequal and queues it.
                            if (!AnthillVersion.getInstance().getAvailableAgentVersion()
                                    .equalsIgnoreCase(currentAgentVersion)) {
                                // our ah3 version and the agent's ah3 version don't
                                // match, so add this one to the upgrade list
                                upgradeList.add(agent);
                            }
                            else {
                                log.info("Agent " + agent.getName()
                                        + " had a version " + currentAgentVersion
                                        + " which matches the current available version so"
                                        + " it will not be upgraded!");
                            } 
                        }
                        catch (Exception e) {
                            // could not connect to agent, cannot get its version
                            throw new Exception("Could not connect to agent: " + agent.getName() + " to verify version.", e);
                        }
                    }
                    else {
                        log.info("Agent " + agent.getName() + " is not online and will not be upgraded");
                    }
                }
            } catch (Exception e) {
                log.error("Error getting version from agent: " + agent, e);
            }
        }

        // If every agent was skipped for having no endpoint, being offline, already matching or
        // failing its status check, the caller gets an exception instead of a silent no-op.
        if (!upgradeList.isEmpty()) {
            for (Agent agent : upgradeList) {
                addAgentForUpgrade(agent);
            }
        }
        else {
            throw new Exception("No agents were found that require an upgrade.");
        }
    }
    

    @Override
    public void addAgentForUpgrade(Agent agent) {
        SystemFunction.assertPermission(SystemFunction.ENV_ADMIN);
        Authority.getInstance().assertPermission(agent, "write");
        
        log.info("Agent " + agent.getName() + " is being added to the upgrade queue");
        // The agent is added before execute so that a worker starting at once finds it in the
        // queued set to remove; if the pool rejects the task, the entry is removed again and the
        // rejection is passed to the caller.
        queuedUpgradeSet.add(agent);
        try {
            threadPool.execute(new UpgradeRunnable(agent, this));
        }
        catch (RejectedExecutionException e) {
            queuedUpgradeSet.remove(agent);
            throw e;
        }
    }
    

    @Override
    public boolean isUpgrading() {
        // Counts only threads running a task, so agents still waiting in the queue do not make
        // this true.
        return threadPool.getActiveCount() > 0;
    }
    

    @Override
    public Agent[] getAgentsBeingUpgraded() {
        // Returns an array copy, so callers can iterate it while workers change the set.
        return activeUpgradeSet.toArray(new Agent[0]);
    }
    

    @Override
    public Agent[] getAgentsQueuedForUpgrade() {
        return queuedUpgradeSet.toArray(new Agent[0]);
    }
    
    @Override
    public synchronized void start() {
        // Only sets the running flag; the pool itself is built once in the constructor.
        if (!isRunning()) {
            setRunning(true);
        }
    }
    
    
    @Override
    public synchronized void shutdown() {
        if (isRunning()) {
            // Running upgrades are only interrupted, so the active set is left as it is while the
            // queued set is emptied.
            threadPool.shutdownNow();
            queuedUpgradeSet.clear();
            setRunning(false);
        }
    }
    
    protected AgentControlServiceClient newAgentControlServiceClient(ServiceEndpoint endpoint) {
        return getAgentControlServiceClientFactory().newAgentControlServiceClient(endpoint);
    }
    
    /**
     * Falls back to the shared registry instance and caches it, unless a registry was set earlier.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }
        
        return serviceRegistry;
        
    }
    
    protected synchronized void setServiceRegistry(ServiceRegistry value) {
        serviceRegistry = value;
    }
    
    /**
     * The factory is fetched once under the name "ClientFactory" and cached; synchronized so
     * concurrent first calls do a single lookup.
     */
    protected synchronized AgentControlServiceClientFactory getAgentControlServiceClientFactory() {
        if (agentControlServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = "ClientFactory";
            
            agentControlServiceClientFactory = (AgentControlServiceClientFactory) registry.getService(name);
        }
        
        return agentControlServiceClientFactory;
    }
    
    protected synchronized void setAgentControlServiceClientFactory(AgentControlServiceClientFactory value) {
        agentControlServiceClientFactory = value;
    }
    
    // ==============================================================================
    // Protected properties
    // ==============================================================================
    protected void setRunning(boolean value) {
        // The flag is not volatile; start and shutdown read and write it while holding this
        // object's lock.
        running = value;
    }
    
    protected boolean isRunning() {
        return running;
    }
    
    // ==============================================================================
    // Package-level methods for the UpgradeRunnable
    // ==============================================================================
    void startedUpgradingAgent(Agent agent) {
        // Removing before adding means an agent is briefly in neither set, but never reported as
        // both queued and active.
        queuedUpgradeSet.remove(agent);
        activeUpgradeSet.add(agent);
    }
    
    void finishedUpgradingAgent(Agent agent) {
        activeUpgradeSet.remove(agent);
    }
    
    /**
     * Synchronized to pair with setSslSupport, so a worker thread sees the value last set.
     */
    synchronized SslSupport getSslSupport() {
        return sslSupport;
    }
}
