package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Monitors heartbeat responses from online agents. An agent that does not
 * respond during two consecutive heartbeat intervals is marked offline.
 */

class AgentTimeoutMonitor
implements Runnable
{
    /**
     * Each pass marks offline every endpoint that was already in timedOutOnceSet and still has not
     * responded. With a 30000 ms interval, an agent that goes silent just after a pass is marked
     * offline two passes later, about 60000 ms on.
     */
    private static final Logger log = Logger.getLogger(AgentTimeoutMonitor.class.getName());
    /**
     * Guards the shutdown flag so the monitor thread sees the change made by another thread.
     */
    private static final Object shutdownLock = new Object();
    
    private AgentManagerServer manager;
    
    private Thread thread = null;
    private boolean shutdown = false;
    
    /**
     * These sets are changed only inside synchronized methods, because heartbeat responses arrive
     * on other threads while a pass runs.
     */
    private Set<ServiceEndpoint> respondedSet = new HashSet<ServiceEndpoint>();
    private Set<ServiceEndpoint> timedOutCandidateSet = new HashSet<ServiceEndpoint>();
    private Set<ServiceEndpoint> timedOutOnceSet = new HashSet<ServiceEndpoint>();
    
    protected AgentTimeoutMonitor(AgentManagerServer manager)
    {
        this.manager = manager;
    }
    
    /**
     * Start the timeout thread
     */
    
    public void startDaemons()
    {
        thread = new Thread(this, "AgentTimeoutThread");
        thread.setDaemon(true);
        thread.start();
    }
    
    
    /**
     * Shutdown the timeout thread *
     */
    
    public void shutdown()
    {
        // Only sets the flag. The thread notices it after its current sleep, so waitForShutdown
        // can block for up to one heartbeat interval.
        synchronized (shutdownLock) {
            shutdown = true;
        }
    }
    
    public boolean isShuttingDown()
    {
        synchronized (shutdownLock) {
            return shutdown;
        }
    }

    /**
     * Requires startDaemons to have been called first; before that the thread field is null.
     */
    public boolean isShutdown()
    {
        return !thread.isAlive();
    }

    public void waitForShutdown()
    throws InterruptedException
    {
        thread.join();
        log.debug("Shutdown complete");
    }

    
    /**
     * Compute who did not return heartbeats and mark offline agents offline. Mark timed-out agents as
     * timed-out-once agents. Reset other structures for the next interval.
     */
    
    protected synchronized void cleanupDeadAgentsAndReset()
    {
        if (log.isDebugEnabled()) {
            log.debug("Cleaning up offline agents");
        }
        
        // Any response during the last interval clears both timed-out states for that endpoint.
        timedOutOnceSet.removeAll(respondedSet);
        timedOutCandidateSet.removeAll(respondedSet);
        
        if (log.isDebugEnabled()) {
            log.debug(timedOutOnceSet.size() + " agents did not respond are being marked offline");
        }
        // A failure for one endpoint is logged and the remaining endpoints are still processed.
        for (ServiceEndpoint endpoint : timedOutOnceSet) {
            try {
                markAgentOffline(endpoint);
            }
            catch (Exception e) {
                log.error("Marking agent offline failed: " + endpoint.getEndpointId() + "; continuing", e);
            }
        }
        
        // Swap
        timedOutOnceSet = timedOutCandidateSet;
        timedOutCandidateSet = new HashSet<ServiceEndpoint>();
        
        // Build a new set of timed out candidates (online agents not already timed out once)
        EndpointFilter filter = new EndpointFilter();
        filter.setIncludeAllEnvironments();
        filter.setIncludeConfigured(true);
        filter.setIncludeIgnored(true);
        filter.setIncludeNotConfigured(true);
        filter.setIncludeOnline(true);
        ServiceEndpoint[] endpoints = manager.getEndpointArray(filter);
        
        for (ServiceEndpoint endpoint : endpoints) {
            timedOutCandidateSet.add(endpoint);
        }
        // Keeps an endpoint from being in both sets, so it cannot be counted as missing a first
        // interval twice.
        timedOutCandidateSet.removeAll(timedOutOnceSet);
        
        // Reset
        respondedSet.clear();
    }
    
    
    /**
     * Mark an agent as being offline *
     */
    
    protected void markAgentOffline(ServiceEndpoint endpoint)
    {
        manager.removeFromVersionMismatchAgentSet(endpoint);
        manager.markAgentOffLine(endpoint);
    }
    
    
    /**
     * Record that a heartbeat was returned from the given endpoint *
     */
    
    protected synchronized void receivedHeartbeatResponse(ServiceEndpoint endpoint)
    {
        respondedSet.add(endpoint);
    }
    
    
    /**
     * Run the timeout thread. Checks for agent timeouts once per agent heartbeat interval.
     */
    
    public void run()
    {
        if (log.isInfoEnabled()) {
            log.info("Agent timeout thread started");
        }
        
        try {
            while (!isShuttingDown()) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Checking for expired agents");
                    }
                    // Each pass runs in its own unit of work, which is closed even when the
                    // cleanup fails.
                    UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
                    try {
                        cleanupDeadAgentsAndReset();
                    }
                    catch (Throwable t) {
                        try {
                            log.error("Agent time-out failed; continuing", t);
                        }
                        catch (Throwable swallow) {
                            // prevent exceptions from propagating past the catch block
                        }
                    }
                    finally {
                        uow.close();
                    }
                    
                    long sleepInterval = manager.getAgentHeartbeatIntervalInMilis();
                    if (log.isDebugEnabled()) {
                        log.debug("Sleeping for " + sleepInterval + "ms");
                    }
                    // The interval is reread on every pass, so a changed heartbeat interval takes
                    // effect on the next sleep.
                    Thread.sleep(sleepInterval);
                }
                catch (InterruptedException e) {
                    // Interruption does not stop the monitor; only the shutdown flag ends the
                    // loop.
                    log.debug("Interrupted");
                }
                catch (Throwable e) {
                    log.error("Unexpected failure in agent time-out thread; continuing");
                    // don't propagate an Error, so the thread keeps monitoring agents
                }
            }
        }
        finally {
            if (log.isInfoEnabled()) {
                log.info("Agent timeout thread shutdown");
            }
        }
    }

    
    /**
     * Get a string representation
     */
    
    public synchronized String toString()
    {
        final StringBuilder sb = new StringBuilder();
        
        sb.append("Responded: " + respondedSet.size() + "\n");
        sb.append("Missed Heartbeat: " + timedOutCandidateSet.size() + "\n");
        sb.append("Offline: " + timedOutOnceSet.size() + "\n");
        
        return sb.toString();
    }
}
