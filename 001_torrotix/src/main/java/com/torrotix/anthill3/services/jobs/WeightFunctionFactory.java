package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.commons.locking.LockManager;

/**
 * Factory for creating agent selecting weight functions
 */
class WeightFunctionFactory {

    /**
     * Constructor for WeightFunctionFactory
     */
    public WeightFunctionFactory() {
        super();
    }


    /**
     * Creates a weight function based on agent throughput and active locks
     *
     * @return a weight function suitable for agent selection
     */
    public AgentAndWorkDirRequestWeightFunction newWeightFunction(LockManager lockMan,
            LockableResourceFactory resFactory) {
        // Every call builds a new function. Both collaborators are set before it is wrapped,
        // because weight() reads them each time it runs.
        AgentResourceThroughputWeightFunction wf = new AgentResourceThroughputWeightFunction();

        wf.setLockManager(lockMan);
        wf.setResourceFactory(resFactory);

        return new AgentAndWorkDirRequestWeightFunction(wf);
    }
}
