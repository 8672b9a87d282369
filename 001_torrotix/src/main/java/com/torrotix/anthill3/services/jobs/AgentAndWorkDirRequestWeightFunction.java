/*
 * Adapts a weight function over single Resources into one over AgentAndWorkDirRequests by weighing
 * only the agent half of each request. The work-dir resource plays no part, so two requests
 * holding the same agent resource weigh the same whatever directory they name.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.util.weighted.WeightFunction;

/**
 * Gives an AgentAndWorkDirRequest a weight based on its Agent resource.
 *
 */
class AgentAndWorkDirRequestWeightFunction 
implements WeightFunction<Double, AgentAndWorkDirRequest> {
	//**************************************************************************
	// Instance Variables
	//**************************************************************************
	
	private WeightFunction<Double, Resource> weightFunction;
	
	
	//**************************************************************************
	// Constructors
	//**************************************************************************
	public AgentAndWorkDirRequestWeightFunction(WeightFunction<Double, Resource> weightFunction) {
	    // Goes through the protected setter, so a subclass overriding it also sees the initial
	    // value.
	    setWeightFunction(weightFunction);
	}
	
	
	//**************************************************************************
	// Interface
	//**************************************************************************
	
	/**
	 * @see WeightFunction#weight(Object)
	 */
	public Double weight(AgentAndWorkDirRequest req) {
	    // getAgentResource returns the first resource of the request, which the
	    // AgentAndWorkDirRequest constructor has checked to be of AGENT type.
	    return getWeightFunction().weight(req.getAgentResource());
	}
	
	
	public WeightFunction<Double, Resource> getWeightFunction() {
	    return this.weightFunction;
	}
	
	//**************************************************************************
	// Protected Methods
	//**************************************************************************
	
	/**
	 * @param weightFunction the weightFunction to set
	 */
	protected void setWeightFunction(WeightFunction<Double, Resource> weightFunction) {
	    this.weightFunction = weightFunction;
	}
}
