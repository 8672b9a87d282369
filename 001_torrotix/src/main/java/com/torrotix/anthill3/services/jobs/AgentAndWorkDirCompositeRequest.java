/*
 * Expands one job's need for an agent plus a working directory on that agent into alternative
 * two-resource requests, one per candidate agent from the JobRequest. getRequests builds an
 * AgentAndWorkDirRequest for each agent. It pairs a temporary agent resource with a temporary
 * work-dir resource, both created through the injected LockableResourceFactory. The work-dir
 * expression is resolved separately for each agent under that agent's LookupContext.
 * setResourceFactory must be called before getRequests, because both resource lookups go through
 * the factory.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.lock.TemporaryResource;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWorkFactory;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.util.weighted.Weighted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Composite resource request that encapsulates requests for an agent and the 
 * working directory on that agent.
 *
 */
public class AgentAndWorkDirCompositeRequest
implements ResourceRequest {
    //**************************************************************************
    // Constants
    //**************************************************************************

    private static final Logger log = Logger.getLogger(AgentAndWorkDirCompositeRequest.class);

    private static final long serialVersionUID = 1L;

    //**************************************************************************
    // Instance Variables
    //**************************************************************************

    private final long orderingTime;
    /**
     * Supplies the candidate agents afresh on each getRequests call.
     */
    private final JobRequest jobRequest;
    /**
     * Unresolved work-dir expression; since it is resolved per agent, one composite can lock
     * different paths on different agents.
     */
    private final String workDir;
    private final int numberToLock;
    private final boolean exclusive;

    private Weighted weighted = new Weighted();

    private LockManager lockManager;

    private LockableResourceFactory resourceFactory;

    private UnitOfWorkFactory unitOfWorkFactory;

    private User systemUser;

    /**
     * Both caches are keyed by Agent, so they rely on Agent's equals and hashCode; a given agent
     * maps to the same TemporaryResource for the life of this request.
     */
    private Map<Agent, TemporaryResource> agent2resourceCache = new HashMap<Agent, TemporaryResource>();
    private Map<Agent, TemporaryResource> agent2workDirCache = new HashMap<Agent, TemporaryResource>();

    //**************************************************************************
    // Instance Functions
    //**************************************************************************
    /**
     * Constructor.
     */
    public AgentAndWorkDirCompositeRequest(long orderingTime, 
                                           JobRequest req, 
                                           String workDir, 
                                           int numberToLock, 
                                           boolean exclusive) {
        this.orderingTime = orderingTime;
        this.jobRequest = req;
        this.workDir = workDir;
        this.numberToLock = numberToLock;
        this.exclusive = exclusive;
    }


    /**
     * @see com.torrotix.commons.locking.ResourceRequest#getOrderingTime()
     */
    public long getOrderingTime() {
        return orderingTime;
    }


    /**
     * @see com.torrotix.commons.locking.ResourceRequest#isComposite()
     */
    public boolean isComposite() {
        return true;
    }


    /**
     * @see com.torrotix.commons.locking.ResourceRequest#getNumberToLock()
     */
    public int getNumberToLock() {
        return numberToLock;
    }


    /**
     * @see com.torrotix.commons.locking.ResourceRequest#isExclusive()
     */
    public boolean isExclusive() {
        return exclusive;
    }


    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    public void setResourceFactory(LockableResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    public void setUnitOfWorkFactory(UnitOfWorkFactory unitOfWorkFactory) {
        this.unitOfWorkFactory = unitOfWorkFactory;
    }

    public void setSystemUser(User systemUser) {
        this.systemUser = systemUser;
    }

    /**
     * Always empty since this composite wraps agent and working directory
     * requests. Use {@link #getRequests()} to get the requests represented
     * by this composite.
     * @return an empty list
     */
    public List<? extends Resource> getResources() {
        return Collections.emptyList();
    }


    /**
     * @see com.torrotix.commons.locking.ResourceRequest#getRequests()
     */
    public List<AgentAndWorkDirRequest> getRequests() {
        List<AgentAndWorkDirRequest> reqList = new ArrayList<AgentAndWorkDirRequest>();

        // Each sub-request gets this composite's ordering time, so every alternative queues at the
        // same position; its constructor rejects a null or wrongly typed agent or work-dir
        // resource with IllegalArgumentException.
        try {
            // get the list of agents that could satisfy this JobRequest
            for (Agent agent : jobRequest.getAgents()) {
                // Both resources are created for each candidate agent and paired in one request. The
                // caches make repeated getRequests calls reuse the same TemporaryResource objects.
                reqList.add(new AgentAndWorkDirRequest(getOrderingTime(), getResourceForAgent(agent),
                        getResourceForAgentWorkDir(agent, getWorkDir())));
            }
        }
        catch (RequiredAgentOfflineException e) {
            // getRequests declares no checked exceptions, so an offline required agent or a
            // persistence failure surfaces as a RuntimeException keeping the original message and
            // cause.
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (PersistenceException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // Callers get a read-only view; with no candidate agents it is simply empty.
        return Collections.unmodifiableList(reqList);
    }


    /**
     * Creates the agent's TemporaryResource on the first request and returns the cached one
     * afterwards.
     */
    protected TemporaryResource getResourceForAgent(Agent agent) throws PersistenceException {
        TemporaryResource resource = agent2resourceCache.get(agent);
        if (resource == null) {
            resource = getResourceFactory().createTemporaryResourceForAgent(agent);
            agent2resourceCache.put(agent, resource);
        }
        return resource;
    }


    /**
     * Creates the TemporaryResource from a given Agent and relative work directory.
     * 
     * @param agent 
     * @param workDir 
     * @return the Resource for the working dir of the specified agent
     * @throws PersistenceException 
     */
    protected TemporaryResource getResourceForAgentWorkDir(Agent agent, String workDir)
    throws PersistenceException {

        // The cache key is the agent alone, so the workDir argument only matters on the first call
        // for that agent; within this class it is always getWorkDir(), which never changes.
        TemporaryResource resource = agent2workDirCache.get(agent);
        if (resource == null) {
            // The current context is saved and the agent's own context bound, so the expression is
            // resolved against this agent.
            LookupContext existingContext = LookupContext.getCurrent();
            LookupContext.bind(new LookupContext(agent));
            try {
                String resolvedWorkDir = ParameterResolver.resolve(workDir);
                log.debug("Resolve agent work dir '" + workDir + "' to '" + resolvedWorkDir + "'");    
                // Only the local parameter is reassigned; the field keeps the unresolved
                // expression for the next agent.
                workDir = resolvedWorkDir;
            }
            finally {
                // Unbinding and then rebinding the saved context puts the thread back as it was,
                // even when resolve throws; if nothing was bound before, nothing is left bound.
                LookupContext.unbind();
                if (existingContext != null) {
                    LookupContext.bind(existingContext);
                }
            }

            // Built from the resolved path after the caller's context is restored, then cached
            // under the agent.
            resource = getResourceFactory().createTemporaryResourceForAgentWorkDir(agent, workDir);
            agent2workDirCache.put(agent, resource);
        }
        return resource;
    }


    protected JobRequest getJobRequest() {
        return jobRequest;
    }


    protected String getWorkDir() {
        return workDir;
    }


    protected LockManager getLockManager() {
        return this.lockManager;
    }


    protected void setWeighted(Weighted weighted) {
        this.weighted = weighted;
    }


    protected Weighted getWeighted() {
        return weighted;
    }


    protected LockableResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }


    protected UnitOfWorkFactory getUnitOfWorkFactory() {
        return this.unitOfWorkFactory;
    }


    protected User getSystemUser() {
        return this.systemUser;
    }
}
