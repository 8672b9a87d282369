package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.util.weighted.WeightFunction;

import org.apache.log4j.Logger;

/**
 * A weight function that sends work to agents with the highest throughput that have the fewest active jobs
 */
class AgentResourceThroughputWeightFunction implements WeightFunction<Double, Resource> {

    private static final Logger log =
            Logger.getLogger(AgentResourceThroughputWeightFunction.class);

    private LockManager lockManager;

    private LockableResourceFactory resourceFactory;


    /**
     * Constructor for AgentResourceThroughputWeightFunction
     */
    public AgentResourceThroughputWeightFunction() {
        super();
    }

    /**
     * @see com.torrotix.commons.util.weighted.WeightFunction#weight(java.lang.Object)
     */
    public Double weight(Resource resource) {
        // The weight is throughput divided by active locks plus one. For example, throughput 10
        // with 4 active locks gives 10 / 5 = 2.0. The +1 avoids division by zero, so an idle
        // agent's weight equals its throughput.
        try {
            // The resource must be a LockableResource, or the cast throws ClassCastException. Both
            // lockManager and resourceFactory must be set before this call.
            Agent agent = getResourceFactory().getAgentForResource((LockableResource) resource);

            // number of active locks
            int active = getLockManager().getNumberOfLocksOnResource(resource);

            // agent throughput
            int throughput = agent.getThroughputMetric();

            //weight equals throughput divided by the active jobs + 1
            double weight = (double) throughput / (active + 1);

            if (log.isDebugEnabled()) {
                log.debug("Agent " + agent.getName() + " throughput: " + throughput);
                log.debug("Agent " + agent.getName() + "     active: " + active);
                log.debug("Agent " + agent.getName() + "     weight: " + weight);
            }

            return weight;
        }
        catch (PersistenceException e) {
            // A persistence failure is rethrown as an unchecked exception that keeps the original
            // message and cause.
            throw new RuntimeException("Computing resource weight failed: " + e.getMessage(), e);
        }
    }


    /**
     * Getter for lockManager
     *
     * @return the lockManager
     */
    public LockManager getLockManager() {
        return this.lockManager;
    }


    /**
     * @param lockManager the lockManager to set
     */
    public void setLockManager(LockManager lockManager) {
        // The constructor leaves this null. It must be set before weight() is called.
        this.lockManager = lockManager;
    }


    /**
     * Getter for resourceFactory
     *
     * @return the resourceFactory
     */
    public LockableResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }


    /**
     * @param resourceFactory the resourceFactory to set
     */
    public void setResourceFactory(LockableResourceFactory resourceFactory) {
        // The constructor leaves this null. It must be set before weight() is called.
        this.resourceFactory = resourceFactory;
    }

}
