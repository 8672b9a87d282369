package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.lock.ResourceTypes;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is for use by the Job Manager Service. It requests resources
 * for an Agent and the working directory assigned within the build that
 * executes on that agent. 
 *
 */
public class AgentAndWorkDirRequest 
implements ResourceRequest {
    //**************************************************************************
    // Instance Variables
    //**************************************************************************
	
    private static final long serialVersionUID = -3729016425393537108L;
    
    /**
     * Always holds exactly two entries: the agent resource at index 0 and the work-dir resource at
     * index 1. The accessors below depend on that order.
     */
    private final List<Resource> resourceList = new ArrayList<Resource>();
    private final long orderingTime;
	
	
    //**************************************************************************
    // Constructors
    //**************************************************************************
    public AgentAndWorkDirRequest(Resource agentRes, Resource workDirRes) {
    	// With no explicit time, the request is ordered by its creation time in milliseconds.
    	this(System.currentTimeMillis(), agentRes, workDirRes);
    }
    
    
	/**
	 * Constructor.
	 */
    public AgentAndWorkDirRequest(long orderingTime, Resource agentRes, Resource workDirRes) {
        // Null or wrongly typed resources are rejected here. This guarantees that the index-based
        // accessors return the kind they name.
        if (agentRes == null) {
            throw new IllegalArgumentException("No agent resource given for lock request");
        }

        if (!ResourceTypes.AGENT.equals(agentRes.getType())) {
            throw new IllegalArgumentException("Agent resource given is not a agent resource type: " + agentRes.getType().getName());
        }
      
        if (workDirRes == null) {
            throw new IllegalArgumentException("No working directory resource given for lock request");
        }
    	
        if (!ResourceTypes.WORK_DIR.equals(workDirRes.getType())) {
            throw new IllegalArgumentException("Working directory resource given is not the correct type: " + workDirRes.getType().getName());
        }
    	
        this.orderingTime = orderingTime;
        resourceList.add(agentRes);
        resourceList.add(workDirRes);
    }
    

    /**
     * @see ResourceRequest#getOrderingTime()
     */
    public long getOrderingTime() {
        return orderingTime;
    }
    
	
	public Resource getAgentResource() {
		return resourceList.get(0);
	}
	
	
	public Resource getWorkDirResource() {
	    return resourceList.get(1);
	}
    

    /**
     * @see ResourceRequest#getResources()
     */
    public List<Resource> getResources() {
        // A read-only view. The list is only filled in the constructor.
        return Collections.unmodifiableList(resourceList);
    }
    
    
    /**
     * This just returns an empty list. If this object represents a composite request, then this
     * should be an immutable list of the individual ResourceRequest objects it represents. Since
     * this implementation is exactly one agent and work dir request, return an empty list to signal
     * that it is not composite.
     *
     * @return { @inheritDoc }
     */
    public List<ResourceRequest> getRequests() {
        return Collections.emptyList();
    }


    /**
     * Returns false to indicate that this is not a composite request. It is an exact
     * representation of the work directory to lock on an agent.
     *
     * @return { @inheritDoc }
     */
    public boolean isComposite() {
        return false;
    }
    
    
    /**
     * @see ResourceRequest#getNumberToLock()
     */
    public int getNumberToLock() {
        // Matches the two entries in the resource list: the agent and its work directory.
        return 2;
    }
    
    
    /**
     * @see ResourceRequest#isExclusive()
     */
    public boolean isExclusive() {
        return false;
    }
}
