/*
 * Holds what a job needs before it runs: a name, a delegate that does the work, an optional agent
 * selector, a job graph, lock requests, string properties and recover/restart flags. Subclasses
 * supply the JobTrace, and getAgents binds that trace into the selector's LookupContext before
 * asking for agents. The three agent-mode checks derive from whether there is a selector, its
 * type, and how many agents it picks.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.lock.LockableResourceRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JobRequest
        implements Serializable {
    private static final long serialVersionUID = -7965060927388056983L;

    private String name;
    /**
     * Property values by name; setProperty replaces any earlier value stored under the same name.
     */
    private Map<String, String> name2property = new HashMap<String, String>();
    private AgentSelector agentSelector;
    /**
     * Lock requests in the order they were added; duplicates are kept.
     */
    private List<LockableResourceRequest> lockRequests = new ArrayList<LockableResourceRequest>();
    private JobDelegate delegate;
    private JobGraph jobGraph;

    private boolean recover = false;
    private boolean restart = false;

    // .................................................................................................................
    // Public Instance Methods
    // .................................................................................................................

    public JobRequest(String name, JobDelegate delegate,
                      AgentSelector agentSelector,
                      JobGraph jobGraph) {
        this.name = name;
        this.delegate = delegate;
        this.agentSelector = agentSelector;
        this.jobGraph = jobGraph;
    }

    /** 
     * Add a lockable resource request
     * @param request the request to be added.
     */
    public void addLockableResourceRequest(LockableResourceRequest request) {
        lockRequests.add(request);
    }

    public void addLockableResourceRequests(Collection<? extends LockableResourceRequest> requests) {
        lockRequests.addAll(requests);
    }

    /**
     * Gets the lockable resource requests.
     * @return the list of requests.
     */
    public List<LockableResourceRequest> getLockableResourceRequests() {
        // Returns a read-only copy, so callers can neither change this request's list nor see
        // requests added later.
        return Collections.unmodifiableList(new ArrayList<LockableResourceRequest>(lockRequests));
    }

    /**
     * Generates a JobTrace for this request.
     */
    protected abstract JobTrace createJobTrace(Agent executionAgent);

    /**
     * Returns the JobTrace for this request.
     */
    public abstract JobTrace getJobTrace();

    public JobGraph getJobGraph() {
        return jobGraph;
    }

    /**
     * Returns the delegate object responsible for the actual work of this request.
     */
    public JobDelegate getDelegate() {
        return delegate;
    }

    public String getName() {
        return name;
    }

    /**
     * A null selector means the job runs without an agent.
     */
    public boolean isAgentBased() {
        return this.agentSelector != null;
    }

    public boolean isDedicatedAgentBased() throws RequiredAgentOfflineException {
        // && binds tighter than ||, so this is true when the selector is a FixedAgentSelector
        // picking exactly one agent, or a FilteredIterationUniqueAgentSelector picking exactly
        // one. A fixed selector with two agents gives false. Each branch calls getSelectedAgents,
        // which may throw RequiredAgentOfflineException.
        return this.agentSelector instanceof FixedAgentSelector
                && this.agentSelector.getSelectedAgents().length == 1
                || this.agentSelector instanceof FilteredIterationUniqueAgentSelector
                && this.agentSelector.getSelectedAgents().length == 1;
    }

    public boolean isMultiAgentBased() throws RequiredAgentOfflineException {
        // True for any selector that is not dedicated, e.g. a FixedAgentSelector with two agents,
        // or a selector of another type even when it picks one agent.
        return this.agentSelector != null
                && !this.isDedicatedAgentBased();
    }

    public Agent[] getAgents() throws RequiredAgentOfflineException {
        // Stays null when there is no selector, so callers get null rather than an empty array.
        Agent[] agents = null;
        if (agentSelector != null) {
            LookupContext context = agentSelector.getContext();
            if (context != null) {
                // Bound before selection so that the selector's lookups can see this request's
                // trace, which comes from the subclass's getJobTrace.
                context.setJobTrace(this.getJobTrace());
            }
            agents = agentSelector.getSelectedAgents();
        }
        return agents;
    }

    public void setProperty(String name, String value) {
        name2property.put(name, value);
    }

    public String getProperty(String name) {
        // Null when the name was never set.
        String result = name2property.get(name);
        return result;
    }

    public String[] getPropertyNames() {
        Set<String> keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Sorted so the order does not depend on HashMap ordering; e.g. properties b and a come
        // back as [a, b].
        Arrays.sort(result);
        return result;
    }

    public boolean isRecover() {
        return recover;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }
}
