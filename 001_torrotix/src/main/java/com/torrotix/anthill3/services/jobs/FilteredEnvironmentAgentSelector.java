/*
 * Picks the online agents of one environment that pass an agent filter, and can reuse that pick on
 * later calls. Each uncached call dereferences the stored environment handle, asks AgentManager
 * for the environment's configured endpoints, sorts them, runs the filter with this selector's
 * LookupContext bound as current, drops offline endpoints, and restores an Agent for each
 * remaining one. The counts at each stage are logged at debug level. When the filter results
 * report themselves cacheable, the restored array is kept and returned as is on every later call.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FilteredEnvironmentAgentSelector
implements AgentSelector {

    private static final Logger log = Logger.getLogger(FilteredEnvironmentAgentSelector.class);
    
    public FilteredEnvironmentAgentSelector(ServerGroup environment,
            AgentFilter filter,
            LookupContext context) {
        // Same as the full constructor with a null filter context, which is passed to the filter
        // unchanged.
        this(environment, filter, context, null);
    }

    public FilteredEnvironmentAgentSelector(ServerGroup environment,
            AgentFilter filter,
            LookupContext context,
            Map<String, Object> filterContext) {
        // Only a handle to the environment is kept; getEnvironment dereferences it on each
        // uncached selection.
        this.envHandle = Handle.valueOf(environment);
        this.filter = filter;
        this.context = context;
        this.filterContext = filterContext;
    }

    public Agent[] getSelectedAgents()
            throws RequiredAgentOfflineException {
        Agent[] agents = null;

        // A cached array is the same instance on every call, so callers share it. A failed or
        // non-cacheable selection leaves the cache empty, and the next call starts over.
        if (this.cachedResult != null) {
            agents = this.cachedResult;
        }
        else {
            try {
                AgentManager agentManager = AgentManager.getInstance();
                
                ServerGroup env = getEnvironment();
                
                ServiceEndpoint[] endpointArray = 
                    agentManager.getConfiguredEndpointArray(env);
                // Captured before sorting and filtering so the debug log can report how many
                // configured agents the filter narrowed down from.
                int configuredAgentCount = endpointArray.length;
                log.debug("Found " + configuredAgentCount 
                        + " agent(s) configured in the " + env.getName() + " environment.");
    
                // Sort the endpoints
                endpointArray = 
                    new AgentEndpointSort().sortAgentEndpoints(endpointArray);
                
                // The previous context is saved so it can be put back. The filter runs with this
                // selector's context current, and the finally block unbinds it and rebinds the
                // prior one even when the filter throws. If there was no prior context, the thread
                // is left with none.
                LookupContext priorContext = LookupContext.getCurrent();
                LookupContext.bind(context);
                AgentFilterResults filterResults = null;
                try {
                    filterResults = filter.filter(endpointArray, filterContext);
                    endpointArray = filterResults.getEndpoints();
                }
                finally {
                    LookupContext.unbind();
                    if (priorContext != null) {
                        LookupContext.bind(priorContext);
                    }
                }
                int filteredAgentCount = endpointArray.length;
                log.debug("Agent filter '" + filter.getName() 
                        + "' returned " + filteredAgentCount 
                        + " of " + configuredAgentCount + " possible agent(s).");
                
                List<ServiceEndpoint> onlineEndpointList = new ArrayList<ServiceEndpoint>();
                for (ServiceEndpoint element : endpointArray) {
                    AgentStatus status = agentManager.getAgentStatus(element);
                    
                    // A null status counts as offline, so agents AgentManager has no status for
                    // are dropped.
                    if (status != null && status.isOnline()) {
                        onlineEndpointList.add(element);
                    }
                }
                endpointArray = new ServiceEndpoint[onlineEndpointList.size()];
                onlineEndpointList.toArray(endpointArray);
                int onlineAgentCount = endpointArray.length;
                log.debug("Of the " + filteredAgentCount + 
                        " filtered agent(s), " + onlineAgentCount + 
                        " is/are online.");
                
                // Example: 5 configured agents, the filter keeps 2, and both are offline. The logs
                // read "returned 2 of 5" and "0 is/are online", and then this throws.
                if (endpointArray.length == 0) {
                    StringBuilder message = new StringBuilder("Not enough agents were online");
                    
                    if (filter instanceof AgentFilterImplAny) {
                        message.append(" (Any Agent)");
                    }
                    else if (filter instanceof AgentFilterImplFixed) {
                        message.append(" (").append(((AgentFilterImplFixed) filter).getDetailedName()).append(")");
                    }
                    else if (filter instanceof AgentFilterImplScripted) {
                        String scriptName = null;
                        if (((AgentFilterImplScripted) filter).getAgentFilterScript() != null) {
                            scriptName = ((AgentFilterImplScripted) filter).getAgentFilterScript().getName();
                        }
                        message.append(" (Script: " + scriptName + ")");
                    }
                    
                    throw new RequiredAgentOfflineException(message.toString());
                }
                
                agents = new Agent[endpointArray.length];
                for (int e = 0; e < endpointArray.length; e++) {
                    agents[e] = AgentFactory.getInstance().restoreByEndpoint(endpointArray[e]);
                }
                
                // Caching happens only after every agent has been restored, so a persistence
                // failure never leaves a partial array cached.
                if (filterResults.isCacheable()) {
                    this.cachedResult = agents;
                }
            }
            catch (RequiredAgentOfflineException e) {
                // The offline exception passes through unchanged so callers can tell it apart. Any
                // other failure, including persistence errors, becomes an unchecked
                // RuntimeException.
                throw e;
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        return agents;
    }

    public LookupContext getContext() {
        return context;
    }
    
    /**
     * Returns null when no handle was stored. It is protected, so a subclass can supply the
     * environment another way.
     */
    protected ServerGroup getEnvironment() {
        return envHandle == null 
                ? null : (ServerGroup) envHandle.dereference();
    }
    
    private final Handle envHandle;
    private final AgentFilter filter;
    private final LookupContext context;
    private final Map<String, Object> filterContext;
    /**
     * Null until a cacheable selection succeeds, and never cleared afterward.
     */
    private Agent[] cachedResult;
}
