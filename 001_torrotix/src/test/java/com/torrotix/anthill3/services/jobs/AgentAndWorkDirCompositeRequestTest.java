/*
 * Checks that the composite request built for a job expands into one agent-and-work-dir request
 * per agent the job offers. The requests keep the order of those agents, and each points at the
 * same resources the composite hands out for that agent and its work dir.
 */
package com.torrotix.anthill3.services.jobs;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;

import java.util.List;

import org.junit.Test;

public class AgentAndWorkDirCompositeRequestTest {

    @Test
    public void eachCandidateAgentGivesOneAgentAndWorkDirRequest() throws Exception {
        final Agent[] agents = new Agent[] { new Agent(), new Agent() };
        // The anonymous job stubs out trace creation and lookup with null, so the test needs no
        // database or workflow; only getAgents feeds the composite.
        JobRequest job = new JobRequest("build", null, null, null) {
            @Override
            public Agent[] getAgents() {
                return agents;
            }

            @Override
            protected JobTrace createJobTrace(Agent executionAgent) {
                return null;
            }

            @Override
            public JobTrace getJobTrace() {
                return null;
            }
        };
        AgentAndWorkDirCompositeRequest composite = new AgentAndWorkDirCompositeRequest(5L, job, "work", 1, false);
        // The resources compared below come from getResourceForAgent and
        // getResourceForAgentWorkDir, so the factory is set before any of them or getRequests is
        // called.
        composite.setResourceFactory(LockableResourceFactory.getInstance());

        List<AgentAndWorkDirRequest> requests = composite.getRequests();

        assertEquals(2, requests.size());
        for (int i = 0; i < agents.length; i++) {
            // Index i of the request list matches index i of getAgents, e.g. requests.get(1) must
            // carry the agent resource of agents[1] and the resource of its work dir "work".
            assertEquals(composite.getResourceForAgent(agents[i]), requests.get(i).getAgentResource());
            assertEquals(composite.getResourceForAgentWorkDir(agents[i], "work"), requests.get(i).getWorkDirResource());
        }
    }
}
