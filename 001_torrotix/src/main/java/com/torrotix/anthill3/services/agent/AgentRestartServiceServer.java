/*
 * Runs agent restarts on a bounded pool of daemon threads and keeps track of which agents are
 * waiting and which are being restarted. addAgentForRestart checks permissions, records the agent
 * as queued and submits a RestartRunnable. The runnable marks the agent active, opens a unit of
 * work as the system user and sends the restart command. It then pings the agent until it answers
 * or attempts run out, and finally drops it from the active set. restartAgents filters a list down
 * to online agents before queuing them, and start and shutdown replace or stop the pool. The
 * service registry and client factory are looked up lazily under the object's lock and can be
 * replaced through setters.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClient;
import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClientFactory;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.ConcurrentHashSet;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.concurrent.Java6ThreadPoolExecutor;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AgentRestartServiceServer extends AgentRestartService {
    
    private static final Logger log = Logger.getLogger(AgentRestartServiceServer.class);
    
    /**
     * System property read with Integer.getInteger; it sets both the core and maximum pool size,
     * and defaults to 5 when unset or not a valid integer.
     */
    private static final String MAX_CONCURRENT_RESTARTS_PROPERTY = 
        "com.torrotix.anthill3.services.agent.AgentRestartService.maxConcurrentRestarts";
    
    private Java6ThreadPoolExecutor threadPool;
    
    /**
     * Because these are sets, queuing the same agent twice submits two runnables but leaves only
     * one entry here.
     */
    private final Set<Agent> activeRestartSet = new ConcurrentHashSet();
    private final Set<Agent> queuedRestartSet  = new ConcurrentHashSet();
    /**
     * Guards start and shutdown so that repeated calls to either one do nothing.
     */
    private boolean running;
    
    private ServiceRegistry serviceRegistry;
    private AgentControlServiceClientFactory agentControlServiceClientFactory;

    /**
     * The freshly built pool is not shut down, so start only flips running to true.
     */
    public AgentRestartServiceServer() {
        threadPool = createThreadPool();
        
        this.start();
    }         
    
    private Java6ThreadPoolExecutor createThreadPool() {
        // Core and maximum sizes are equal and the queue is unbounded, so with the default of 5 a
        // sixth restart waits in the queue instead of getting a new thread.
        Java6ThreadPoolExecutor pool = new Java6ThreadPoolExecutor(Integer.getInteger(
                MAX_CONCURRENT_RESTARTS_PROPERTY, 5), 
            Integer.getInteger(MAX_CONCURRENT_RESTARTS_PROPERTY, 5),
            10, TimeUnit.SECONDS, 
            new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory("AgentRestartThread", NamedThreadFactory.ThreadMode.DAEMON));
        // Lets even core threads exit after 10 idle seconds; being daemon threads, they also never
        // keep the JVM alive.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
    
    /**
     * Queues an agent for restart.
     * @param agent
     */
    @Override
    public void addAgentForRestart(Agent agent) {
        
        SystemFunction.assertPermission(SystemFunction.ENV_ADMIN);
        Authority.getInstance().assertPermission(agent, "write");
        
        log.info("Agent " + agent.getName() + " is being added to the restart queue");
        // Recorded before execute so that the runnable's removal in startedRestartingAgent always
        // comes after this add and cannot leave a stale entry.
        queuedRestartSet.add(agent);
        try {
            threadPool.execute(new RestartRunnable(agent));
        }
        catch (RejectedExecutionException e) {
            // Rejection happens for example after shutdown; the queue entry is undone so the agent
            // is not reported as waiting forever.
            queuedRestartSet.remove(agent);
            throw e;
        }
    }

    /**
     * Returns list of agents that are being restarted. 
     * @return Agent[]
     */
    @Override
    public Agent[] getAgentsBeingRestarted() {
        // Snapshot copy; an empty array when nothing is running.
        return activeRestartSet.toArray(new Agent[0]);
    }

    /**
     * Returns an array of agents that are queued for restart.
     * @return Agent[]
     */
    @Override
    public Agent[] getAgentsQueuedForRestart() {
        return queuedRestartSet.toArray(new Agent[0]);
    }

    /**
     * Determine if restarting is in progress.
     * @return boolean true if any restart thread is active.
     */
    @Override
    public boolean isRestarting() {
        // Counts pool threads busy with a task, independent of the two tracking sets.
        return threadPool.getActiveCount() > 0;
    }
    
    /**
     * This method is called to restart a group of agents.
     * @param agents agents to restart; only online ones are queued.
     * @throws Exception if none of the agents can be restarted
     */
    @Override
    public void restartAgents(List<Agent> agents) throws Exception {
        
        SystemFunction.assertPermission(SystemFunction.ENV_ADMIN);
        
        // Get the agent manager
        AgentManager agentMgr = AgentManager.getInstance();
        
        // Create a new list for agents that can be restarted.
        List restartList = new ArrayList();
        
        // loop through the list of agents
        for (Agent element : agents) {
            
            // This check sits outside the try, so an exception here leaves the loop before any
            // agent in the list has been queued.
            Authority.getInstance().assertPermission(element, "write");
            
            ServiceEndpoint endpoint = element.getEndpoint();
            
            // Agents without an endpoint are skipped without a log message.
            if (endpoint != null) {
                try {
                    AgentStatus status = agentMgr.getAgentStatus(endpoint);
                    
                    if (status.isOnline()) {
                        // The client is created only as a probe and discarded; if creating it
                        // fails, the catch below leaves the agent out.
                        newAgentControlServiceClient(endpoint);
                        restartList.add(element);
                    }
                    else {
                        log.info("Agent " + element.getName() + " is not online and will not be restarted");
                    }
                }
                catch (Exception e) {
                    // Any failure in the status lookup or probe is logged without the exception,
                    // and the agent is skipped.
                    log.error("error getting version for agent: " + element);
                }
            }
        }
        
        // An empty input list, or one where every agent was skipped, ends in the exception below.
        if (!restartList.isEmpty()) {
            // Add good element agents to the restart queue
            for (Agent agent : (List<Agent>) restartList) {
                // addAgentForRestart repeats the permission checks; if it throws partway, agents
                // queued earlier stay queued.
                this.addAgentForRestart(agent);
            }
        }
        else {
            throw new Exception("No agents were found that can be restarted."); 
        }
    }
    
    /**
     * Stops the restart threads immediately.
     */
    @Override
    public void shutdown() {
        if (running) {
            // shutdownNow drops pending tasks, hence the clear below, and interrupts running ones;
            // those remove themselves from the active set in their own finally.
            threadPool.shutdownNow();
            queuedRestartSet.clear();
            running = false;
        }
    }
    
    @Override
    public void start() {
        if (!running) {
            // A shut-down executor cannot accept tasks again, so a new one is built.
            if (threadPool.isShutdown()) {
                threadPool = createThreadPool();
            }
            running = true;
        }
    }
    
    /**
     * Called on the worker thread when the runnable begins, moving the agent from queued to
     * active.
     */
    void startedRestartingAgent(Agent agent) {
        queuedRestartSet.remove(agent);
        activeRestartSet.add(agent);
    }
    

    void finishedRestartingAgent(Agent agent) {
        activeRestartSet.remove(agent);
    }
    
    /**
     * Restart Runnable 
     */
    private class RestartRunnable implements Runnable {
        private final Agent agent;
        /**
         * 3000 ms times 100 checks gives up after about 300 seconds of waiting.
         */
        private final long sleepPeriod = 3000;
        private final int maxVersionCheckCount = 100;
        
        RestartRunnable(Agent agent) {
            this.agent = agent;
        }
        
        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            
            try {
                // Pool threads are reused, so the original name is restored in the outermost
                // finally.
                thread.setName(threadName + ": " + agent.getName() + " (endpoint=" + 
                        agent.getEndpointId() + ")");

                // Marked active before the unit of work exists, so it is shown as restarting even
                // if that step fails.
                startedRestartingAgent(agent);
                
                try {
                    try {
                        UnitOfWork.create(UserFactory.getSystemUser());
                    }
                    catch (Exception e) {
                        log.error(e);
                        // Returning here still runs finishedRestartingAgent and the name restore,
                        // but not the UnitOfWork close, whose try begins later.
                        return;
                    }
                    
                    try {
                       AgentControlServiceClient agentClient = newAgentControlServiceClient(agent.getEndpoint());

                       try {
                           log.info("Restarting agent " + agent.getName() + " (" + agent.getEndpointId() + ")");
                           // IOException or InternalServiceException from the command or the wait
                           // is logged below, and the agent is still removed from the active set.
                           agentClient.restart();
                           waitForRestartCompletion(agent.getEndpoint());
                       }
                       catch (IOException e) {
                           log.error("Error upgrading agent " + agent.getName() +
                                 ": " + e.getMessage(), e);
                       }
                       catch (InternalServiceException e) {
                           log.error("Error upgrading agent " + agent.getName() +
                                 ": " + e.getMessage(), e);
                       }
                    }
                    catch (InterruptedException e) {
                       // Reached when the thread is interrupted, for example by shutdownNow,
                       // during the sleep or a ping.
                       log.info("Thread was interrupted: " +  e.getMessage());
                    }
                    finally {
                        // Closes this thread's unit of work whether the restart succeeded, failed
                        // or was interrupted.
                        UnitOfWork.getCurrent().close(); 
                    }
                } // inner finally
                finally {
                    finishedRestartingAgent(agent);
                }
            }
            finally {
                thread.setName(threadName);
            }
        }
        
        protected void waitForRestartCompletion(ServiceEndpoint endpoint) throws InterruptedException {
            PingServiceClientFactory factory = (PingServiceClientFactory)
                    getServiceRegistry().getService("PingServiceClientFactory");
            // The ping client is created and discarded; the polling below uses AgentManager.ping
            // instead.
            factory.newPingServiceClient(endpoint);
            
            int versionCheckCount = 0;
            boolean restartComplete = false;
            
            while (versionCheckCount < maxVersionCheckCount && !restartComplete) {
                if (log.isDebugEnabled()) {
                    log.debug("Waiting for restart");
                    log.debug("versionCheckCount=" + versionCheckCount
                                + ", maxVersionCheckCount=" + maxVersionCheckCount
                                + ", restartComplete=" + restartComplete
                                + ", sleepPeriod=" + sleepPeriod);
                }
                // Sleeping before the first ping gives the agent time to go down, so the first
                // check is 3 seconds after the restart command.
                Thread.sleep(sleepPeriod);
                versionCheckCount++;
                
                try {
                    // The first ping that does not throw counts as success; other
                    // AnthillRuntimeExceptions are swallowed and the loop tries again.
                    AgentManager.getInstance().ping(agent);
                    restartComplete = true;
                    if (log.isDebugEnabled()) {
                        log.debug("restartComplete=" + restartComplete);
                    }
                }
                catch (AnthillRuntimeException e) {
                    // A ping that failed because the thread was interrupted is turned into an
                    // InterruptedException, so run stops instead of retrying for the remaining
                    // attempts.
                    if (Exceptions.isCauseInterruption(e)) {
                        throw (InterruptedException) new InterruptedException().initCause(e);
                    }
                }
            }
            
            if (restartComplete) {
                log.info("Restart success for agent " + agent.getName() 
                        + " (" + agent.getEndpointId() + ")");
            }
            else {
                // A timeout is only logged, not thrown, so run handles it the same way as a
                // success.
                log.info("Restart failure for agent " + agent.getName() 
                        + " (" + agent.getEndpointId() + ")");
            }
        }
    }
    
    /**
     * Used both for the probe in restartAgents and for the real command in RestartRunnable.
     */
    protected AgentControlServiceClient newAgentControlServiceClient(ServiceEndpoint endpoint) {
        return getAgentControlServiceClientFactory().
                newAgentControlServiceClient(endpoint);
    }
    
    /**
     * Lazy and synchronized; a registry set through setServiceRegistry takes precedence, and
     * setting null brings back the global lookup on the next call.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }
        return serviceRegistry;
    }
    
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }
    
    protected synchronized AgentControlServiceClientFactory getAgentControlServiceClientFactory() {
        // Looked up once under the name "ClientFactory" and cached until replaced through the
        // setter.
        if (agentControlServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = "ClientFactory";
            
            agentControlServiceClientFactory = (AgentControlServiceClientFactory)
                    registry.getService(name);
        }
        return agentControlServiceClientFactory;
    }
    
    protected synchronized void setAgentControlServiceClientFactory(
            AgentControlServiceClientFactory agentControlServiceClientFactory) {
        this.agentControlServiceClientFactory = agentControlServiceClientFactory;
    }
}
