/*
 * Restarts one agent on a worker thread and then waits for it to come back. run marks the agent as
 * restarting, opens a unit of work as the system user, tells the agent's control service to
 * restart, and polls the agent through AgentManager until a ping succeeds or the check limit is
 * reached. The nested finally blocks undo the steps in reverse order: they close the unit of work,
 * mark the agent finished and restore the thread name. Because of this, the restarting mark is
 * cleared even on an early return.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClient;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;

import java.io.IOException;

class RestartRunnable
implements Runnable {

    private final Agent agent;
    /**
     * With 3000 ms between checks and at most 100 checks, the wait gives up after about 100 × 3 s
     * = 300 s, which is five minutes.
     */
    private final long sleepPeriod = 3000;
    private final int maxVersionCheckCount = 100;

    RestartRunnable(Agent agent) {

        this.agent = agent;
    }

    public void run() {

        Thread thread = Thread.currentThread();
        String threadName = thread.getName();

        try {
            // The thread name is extended with the agent name and endpoint, so log lines from this
            // restart can be traced to it; the original name is saved and restored in the
            // outermost finally.
            thread.setName(threadName + ": " + agent.getName() + " (endpoint=" + agent.getEndpointId() + ")");

            startedRestartingAgent(agent);

            try {

                try {
                    UnitOfWork.create(UserFactory.getSystemUser());
                }
                catch (Exception e) {
                    getLog().error(e);
                    // Returning here skips the unit-of-work close, because the try that owns that
                    // finally is never entered, but the finally that calls finishedRestartingAgent
                    // still runs.
                    return;
                }

                try {
                    AgentControlServiceClient agentClient = newAgentControlServiceClient(agent.getEndpoint());

                    try {
                        getLog().info("Restarting agent " + agent.getName() + " (" + agent.getEndpointId() + ")");

                        agentClient.restart();
                        // I/O and service errors from the restart or the wait are only logged, so
                        // the thread still falls through to closing the unit of work and marking
                        // the agent finished.
                        waitForRestartCompletion(agent.getEndpoint());

                    }
                    catch (IOException e) {
                        getLog().error("Error upgrading agent " + agent.getName() + ": " + e.getMessage(), e);

                    }
                    catch (InternalServiceException e) {
                        getLog().error("Error upgrading agent " + agent.getName() + ": " + e.getMessage(), e);
                    }
                }
                catch (InterruptedException e) {
                    getLog().info("Thread was interrupted: " + e.getMessage());
                }
                finally {
                    UnitOfWork.getCurrent().close();
                }
            }
            finally {
                finishedRestartingAgent(agent);
            }
        }
        finally {

            thread.setName(threadName);
        }
    }

    protected void waitForRestartCompletion(ServiceEndpoint endpoint)
    throws InterruptedException {

        PingServiceClientFactory factory = (PingServiceClientFactory) getServiceRegistry().getService("PingServiceClientFactory");
        factory.newPingServiceClient(endpoint);

        int versionCheckCount = 0;
        boolean restartComplete = false;
        while ((versionCheckCount < maxVersionCheckCount) && !restartComplete) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Waiting for restart");
                getLog().debug(
                    "versionCheckCount=" + versionCheckCount +
                    ", maxVersionCheckCount=" + maxVersionCheckCount + ", restartComplete=" +
                    restartComplete + ", sleepPeriod=" + sleepPeriod);
            }

            // Sleeping before each ping means the first check comes 3 s after the restart request,
            // and an interrupt during the sleep propagates to run as InterruptedException.
            Thread.sleep(sleepPeriod);

            versionCheckCount++;

            try {
                // Check to see if the agent is connected back to the server yet.
                AgentManager.getInstance().ping(agent);

                restartComplete = true;

                if (getLog().isDebugEnabled()) {
                    getLog().debug("restartComplete=" + restartComplete);
                }
            }
            catch (AnthillRuntimeException ex) {
                //
                // Allow the loop to continue unless the failure was caused by an
                // interruption, in which case an InterruptedException is thrown.
                //
                if (Exceptions.isCauseInterruption(ex)) {
                    throw (InterruptedException) new InterruptedException().initCause(ex);
                }
            }
        }

        // Running out of checks is only logged as a failure; the method returns normally either
        // way, so a caller cannot tell from it whether the agent came back.
        if (restartComplete) {
            getLog().info("Restart success for agent " + agent.getName() + " (" + agent.getEndpointId() + ")");
        }
        else {
            getLog().info("Restart failure for agent " + agent.getName() + " (" + agent.getEndpointId() + ")");
        }
    }
}
