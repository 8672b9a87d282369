/*
 * Agent filter bound to a fixed set of agents, stored as persistent handles and resolved lazily
 * into a transient Agent array. Constructors and setters keep the handle list and the cached array
 * consistent, clearing the cache whenever handles change so initAgents re-dereferences them on the
 * next getAgents call. filter keeps only those offered endpoints that belong to fixed agents still
 * usable, and marks the result cacheable. Equality and hashing look only at the distinct handles,
 * not their order or the name.
 */
package com.torrotix.anthill3.domain.agentfilter.fixed;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name="agent-filter")
public class AgentFilterImplFixed 
        extends AgentFilter {
    
    private static final long serialVersionUID = 7006063080139182176L;
    
    @XMLNestedCollectionElement(collectionType=ArrayList.class, itemType=Handle.class, name="agents", nestedName="handle")
    protected List<Handle> handleList = new ArrayList<Handle>();
    /**
     * Cache of dereferenced agents in handleList order; null means not yet resolved, and as a
     * transient field it is also null after deserialization.
     */
    protected transient Agent[] agents;
    
    
    public AgentFilterImplFixed() {
        super();
    }
    
    
    public AgentFilterImplFixed(Agent agent) {
        super();
        agents = new Agent[] {agent};
        handleList.add(Handle.valueOf(agent));
    }
    
    
    @Override
    public AgentFilterImplFixed duplicate() {
        // The copy gets this filter's handles and name but no cached agents, which it resolves on
        // first use.
        AgentFilterImplFixed dupe = new AgentFilterImplFixed();
        copyCommonAttributes(dupe);
        return dupe;
    }

    
    @Override
    protected void copyCommonAttributes(AgentFilter other) {
        // Throws ClassCastException if given any other filter type.
        AgentFilterImplFixed otherFilter = (AgentFilterImplFixed) other;
        
        // Clearing first makes the target hold exactly these handles; the Handle objects
        // themselves are shared, not copied.
        otherFilter.handleList.clear();
        otherFilter.handleList.addAll(handleList);
        
        super.copyCommonAttributes(otherFilter);
    }


    public AgentFilterImplFixed(Agent[] agentList) {
        super();
        // The caller's array is kept as the cache without copying.
        agents = agentList;
        for (Agent agent : agentList) {
            handleList.add(Handle.valueOf(agent));
        }        
    }
    
    
    public void setAgent(Handle agent) {
        // With exactly one handle already present the call does nothing; with none, or with two or
        // more, a new distinct handle is appended.
        if (handleList.size() == 1) {
            return;
        }

        // Prevent agent from being added to the filter more than once.
        if (handleList.contains(agent)) {
            return;
        }

        // Dropping the cache forces the next getAgents to dereference the list, including the new
        // handle.
        setDirty();
        agents = null;
        handleList.add(agent);
    }
    
    
    public void setAgent(Agent agent) {
        Handle agentHandle = Handle.valueOf(agent);
        setAgent(agentHandle);
    }
    
    
    protected void initAgents() {
        // Resolves only when the cache is empty and handles exist; with no handles agents stays
        // null, so getAgents then returns null.
        if ((agents == null) &&
            (!handleList.isEmpty())) {
            Agent[] newAgents = new Agent[handleList.size()];
            for (int i = 0; i < handleList.size(); i++) {
                Handle agentHandle = handleList.get(i);
                newAgents[i] = (Agent) agentHandle.dereference();
            }
            agents = newAgents;
        }
    }


    public void setAgents(Agent [] agentList) {
        Agent [] newAgents = new Agent[agentList.length];
        // Copies the caller's array so later changes to it do not alter the filter; handles are
        // built in the same order.
        System.arraycopy(agentList, 0, newAgents, 0, agentList.length);

        List<Handle> newHandles = new ArrayList<Handle>();
        for (Agent agent : agentList) {
            newHandles.add(Handle.valueOf(agent));
        }

        handleList = newHandles;
        agents = newAgents;
    }

    public void setAgents(Handle[] agentList) {
        // Replaces the list rather than clearing it, and nulls the cache so the new handles are
        // resolved lazily.
        handleList = new ArrayList<Handle>();
        Collections.addAll(handleList, agentList);
        
        agents = null;
    }
    
    
    public Agent[] getAgents() {
        initAgents();

        Agent[] result = null;
        
        if (agents != null) {
            // Hands out a copy so callers cannot reorder or replace the cached agents.
            result = new Agent[agents.length];
            System.arraycopy(agents, 0, result, 0, result.length);
        }
        
        return result;
    }
    
    
    /**
     * Example: fixed agents A at e1 and B at e2, with B ignored; offered [e3, e1, e2], the result
     * is [e1], keeping the offered order. Throws when no agents are defined or when none of the
     * usable ones is offered.
     */
    public AgentFilterResults filter(ServiceEndpoint[] agentList, Map<String, Object> buildContext) {
        Set<ServiceEndpoint> fixedAgentSet = new HashSet<ServiceEndpoint>();
        
        List<Agent> fixedAgentList = new ArrayList<Agent>();
        Agent[] fixedAgents = getAgents();
        if (fixedAgents != null) {
            Collections.addAll(fixedAgentList, fixedAgents);
        }
        if (fixedAgentList.isEmpty()) {
            throw new IllegalStateException("No agent(s) defined on the fixed agent filter");
        }

        for (Agent agent : fixedAgentList) {
            if (agent.isIgnored() || !agent.isConfigured() || agent.isDeleted()) {
                continue;
            }
            fixedAgentSet.add(agent.getEndpoint());
        }
        
        List<ServiceEndpoint> dependentAgentList = new ArrayList<ServiceEndpoint>();
        Collections.addAll(dependentAgentList, agentList);
        
        // Membership uses ServiceEndpoint equals and hashCode; duplicates in the offered list
        // survive.
        dependentAgentList.retainAll(fixedAgentSet);
        if (dependentAgentList.isEmpty()) {
            throw new IllegalStateException("Agent(s) defined on the fixed agent filter are all either inactive or not configured.");
        }
        
        return new AgentFilterResults(dependentAgentList.toArray(new ServiceEndpoint[0]), true);
        
    }
   

    public String getName() {
        // An explicit non-empty name wins; otherwise a label is built, e.g. "Fixed - [none]",
        // "Fixed - " plus the single agent's name, or "Fixed - 3 agents".
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Fixed - ");

        if (handleList.isEmpty()) {
            sb.append("[none]");
        }
        else if (handleList.size() == 1) {
            // Dereferences the handle through getAgents to read the one agent's name.
            Agent agent = getAgents()[0];
            sb.append(agent.getName());
        }
        else {
            sb.append(this.handleList.size() + " agents");
        }

        return sb.toString();
    }


    public String getDetailedName() {
        StringBuilder sb = new StringBuilder("Fixed: ");
        boolean first = true;
        Agent[] detailedAgents = getAgents();
        // A null result from getAgents gives just "Fixed: "; a null agent is appended as the text
        // null.
        for (Agent agent : (detailedAgents != null) ? detailedAgents : new Agent[0]) {
            String agentName = (agent == null) ? null : agent.getName();
            
            if (!first) {
                sb.append(", ");
            }
            sb.append(agentName);
            
            first = false;
        }
        return sb.toString();
    }
    

    @Override
    public String toString() {
        String string = "AgentFilterImplFixed {";

        for (Handle agentHandle : this.handleList) {
            string += "\n  agentHandle { " + agentHandle.toString() + " }";
        }

        string += "\n}";
        
        return string;
    }
    
    
    /**
     * Hashes the distinct handles regardless of order.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // The set drops duplicate handles and the sum ignores order, matching equals: [h1, h1, h2]
        // and [h2, h1] compare equal and hash the same.
        for (Handle agentHandle : new HashSet<Handle>(this.handleList)) {
            hash += (agentHandle != null ? agentHandle.hashCode() : 0);
        }

        return hash;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        // Subclasses also match; the name is not compared.
        if (AgentFilterImplFixed.class.isInstance(obj)) {
            AgentFilterImplFixed other = (AgentFilterImplFixed) obj;
            
            result = 
                this.handleList.containsAll(other.handleList)
                && other.handleList.containsAll(this.handleList);
        }
        
        return result;
    }


    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        // Reads the cache field directly, so handles not yet dereferenced are not resolved here.
        helper.addIfNotNull(agents);
        
        return helper.getArray();
    }
    
}
