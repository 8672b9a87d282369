/*
 * Picks the agents for a job from a fixed set of endpoints. Each call sorts the endpoints with
 * AgentEndpointSort, runs them through the agent filter with the filter context, keeps those whose
 * AgentManager status reports online, and restores an Agent for each one through AgentFactory. If
 * no endpoint survives, it throws RequiredAgentOfflineException with a message naming the kind of
 * filter. Nothing is cached, so every call repeats the full selection against current agent
 * status.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilteredAgentSelector
implements AgentSelector {
    
    /**
     * Constructor
     * @param endpoints
     * @param filter
     */
    public FilteredAgentSelector(ServiceEndpoint[] endpoints, AgentFilter filter) {
        // Delegates with a null lookup context and, through the next constructor, a null filter
        // context.
        this(endpoints, filter, null);
    }

    /**
     * Constructor
     * @param endpoints
     * @param filter
     * @param context
     */
    public FilteredAgentSelector(ServiceEndpoint[] endpoints, 
            AgentFilter filter, 
            LookupContext context) {
        this(endpoints, filter, context, null);
    }

    /**
     * Constructor
     * @param endpoints
     * @param filter
     * @param context
     * @param filterContext
     */
    public FilteredAgentSelector(ServiceEndpoint[] endpoints, 
                                AgentFilter filter, 
                                LookupContext context, 
                                Map<String, Object> filterContext) {
        // The endpoints array is kept by reference, so later changes the caller makes to it show
        // up in the next selection.
        this.endpoints = endpoints;
        this.filter = filter;
        this.context = context;
        this.filterContext = filterContext;
    }
    
    public Agent[] getSelectedAgents()
            throws RequiredAgentOfflineException {
        Agent[] agents = null;
        
        ServiceEndpoint[] endpointArray = endpoints;
        
        // Sort the endpoints
        endpointArray = new AgentEndpointSort().sortAgentEndpoints(endpointArray);
        
        AgentManager agentManager = AgentManager.getInstance();
        
        // The filter receives the sorted array, and the endpoints it returns replace that array
        // for the online check.
        AgentFilterResults filterResults = filter.filter(endpointArray, filterContext);
        endpointArray = filterResults.getEndpoints();
        
        List<ServiceEndpoint> onlineEndpointList = new ArrayList<ServiceEndpoint>();
        for (ServiceEndpoint element : endpointArray) {
            AgentStatus status = agentManager.getAgentStatus(element);
            
            // A null status is treated the same as offline, so endpoints AgentManager has no
            // status for are dropped.
            if (status != null && status.isOnline()) {
                onlineEndpointList.add(element);
            }
        }
        // toArray fills this exactly sized array in list order, so the filtered order is kept.
        endpointArray = new ServiceEndpoint[onlineEndpointList.size()];
        onlineEndpointList.toArray(endpointArray);
        
        // The check counts online agents, not what the filter returned: a filter returning three
        // endpoints that are all offline still throws here.
        if (endpointArray.length == 0) {
            StringBuilder message = new StringBuilder("Not enough agents were online");
            
            // Other filter types get the bare message, and a scripted filter with no script
            // produces "(Script: null)".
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
        
        try {
            agents = new Agent[endpointArray.length];
            for (int e = 0; e < endpointArray.length; e++) {
                agents[e] = AgentFactory.getInstance().restoreByEndpoint(endpointArray[e]);
            }
        }
        catch (PersistenceException e) {
            // PersistenceException is wrapped unchecked because getSelectedAgents declares only
            // RequiredAgentOfflineException.
            throw new PersistenceRuntimeException(e);
        }
        
        return agents;
    }

    /**
     * The context is only stored and returned; this class never binds it while filtering.
     */
    public LookupContext getContext() {
        return context;
    }

    private final ServiceEndpoint[] endpoints;
    private final AgentFilter filter;
    private final LookupContext context;
    private final Map<String, Object> filterContext;
}
