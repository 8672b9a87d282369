/*
 * Turns a JobRequest into one AgentLockRequest per candidate agent, each naming the working
 * directory that workDirScript resolves to for that agent. getRequests fetches the agents, looks
 * up each agent's Lockable through the AgentLockManagerWrapper and resolves the script under the
 * agent's LookupContext. Nothing is cached, so every call repeats the lookup and resolution.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.agent.AgentLockRequest;
import com.torrotix.anthill3.locking.agent.AgentLockRequestCallback;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptException;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Bundles lock requests for the set of Agents that can satisfy a job request,
 * one request per Agent, each carrying the working directory resolved for
 * that Agent.
 *
 */
class DynamicAgentMultiLockRequest
extends AgentMultiLockRequest {

    private static final Logger log = Logger.getLogger(DynamicAgentMultiLockRequest.class);
    /**
     * Trace lines read 'totalNanos,getAgentsNanos', both measured with System.nanoTime().
     */
    private static final Logger requestsLog = Logger.getLogger("REQUESTS");
    
    private final AgentLockManagerWrapper lockManager;
    private final JobRequest jobRequest;
    private final String workDirScript;
    
    public DynamicAgentMultiLockRequest(Object data,
                                        RequestPriority priority,
                                        AgentLockRequestCallback callback,
                                        AgentLockManagerWrapper lockManager,
                                        JobRequest jobRequest,
                                        String workDirScript) {
        super(data, priority, callback);
        this.lockManager = lockManager;
        this.jobRequest = jobRequest;
        this.workDirScript = workDirScript;
    }

    public List<AgentLockRequest> getRequests() {
        List<AgentLockRequest> result = new ArrayList<AgentLockRequest>();
        
        long durationGetAgents = 0L;
        
        long startTotal = System.nanoTime();
        // -------------------------------
        try {
            long startGetAgents = System.nanoTime();
            Agent agents[] = jobRequest.getAgents();
            durationGetAgents = System.nanoTime() - startGetAgents;
            
            for (Agent agent : agents) {
                // An agent with no Lockable in the wrapper aborts the whole call with a
                // RuntimeException instead of being skipped.
                Handle handle = Handle.valueOf(agent);
                Lockable lockable = lockManager.getLockable(handle);
                if (lockable == null) {
                    throw new RuntimeException("No lockable for agent " + agent.getName());
                }
                
                String workDir = resolveWorkDirForAgent(agent);
                
                // The single-element array carries the directory resolved for this agent.
                AgentLockRequest request = new AgentLockRequest(lockable, 1, new String[] {workDir});
                result.add(request);
            }
        }
        catch (RequiredAgentOfflineException e) {
            // getRequests declares no checked exceptions, so an offline required agent becomes a
            // RuntimeException with the same message and cause; any exception also skips the trace
            // line below.
            throw new RuntimeException(e.getMessage(), e);
        }
        // -------------------------------
        long durationTotal = System.nanoTime() - startTotal;
        
        if (requestsLog.isTraceEnabled()) {
            requestsLog.trace(durationTotal + "," + durationGetAgents);
        }
        
        return result;
    }

    private String resolveWorkDirForAgent(Agent agent) {
        // Binding the agent's context lets the script see this agent, and the finally block
        // restores the caller's context even on failure.
        LookupContext existingContext = LookupContext.getCurrent();
        LookupContext.bind(new LookupContext(agent));
        String result;
        try {
            result = ParameterResolver.resolve(workDirScript);
            
            log.debug("Resolve agent work dir '" + workDirScript + "' to '" + result + "'");
        }
        catch (ScriptException e) {
            // ScriptException is thrown here without a throws clause, so it is unchecked and
            // passes straight out of getRequests; defaultString turns a null message into an empty
            // string.
            String cause = StringUtils.defaultString(e.getMessage());
            String msg = "There was a problem evaluating the working directory script '%s': %s";
            throw new ScriptException(String.format(msg, workDirScript, cause), e);
        }
        finally {
            LookupContext.unbind();
            if (existingContext != null) {
                LookupContext.bind(existingContext);
            }
        }
        return result;
    }
}
