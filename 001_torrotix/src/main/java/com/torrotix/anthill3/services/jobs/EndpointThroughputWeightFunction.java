/*
 * Scores an agent endpoint by its throughput metric divided by one more than its permit count in
 * the agent lock manager, so a higher permit count lowers the score.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.agent.AgentLockState;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.commons.util.weighted.WeightFunction;
import com.torrotix.devilfish.client.ServiceEndpoint;

import org.apache.log4j.Logger;

class EndpointThroughputWeightFunction implements WeightFunction<Double, ServiceEndpoint> {
    private static final Logger log = Logger.getLogger(EndpointThroughputWeightFunction.class);

    private final AgentLockManagerWrapper lockManager;

    public EndpointThroughputWeightFunction(AgentLockManagerWrapper lockManager) {
        this.lockManager = lockManager;
    }

    public Double weight(ServiceEndpoint endpoint) {
        try{

            final Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);
            final Handle agentHandle = Handle.valueOf(agent);
            final Lockable lockable = lockManager.getLockable(agentHandle);
            
            // An agent without a Lockable counts as 0 permits and so gets its whole throughput as
            // weight.
            final int active = lockable == null ? 0
                    : lockManager.getLockStateView().get(lockable).getPermits();
            final int throughput = agent.getThroughputMetric();
            final double weight;
            // A permit count of -1 yields weight 0 instead of dividing by active + 1 = 0.
            if (active == -1) {
                weight = 0;
            }
            else {
                // The cast makes this floating-point division: throughput 10 with 3 permits gives
                // 10 / 4 = 2.5, not 2.
                weight = (double) throughput / (active + 1);
            }
            if (log.isDebugEnabled()) {
                log.debug("Agent " + agent.getName()
                        + " throughput: " + throughput
                        + ", active: " + active
                        + ", weight: " + weight);
            }
            return weight;

        }catch (PersistenceException e) {
            // weight declares no checked exceptions, so a failed agent lookup is rethrown
            // unchecked with its message and cause.
            throw new RuntimeException("Computing resource weight failed: " + e.getMessage(), e);
        }
    }
}
