/*
 * Checks that abort ends a WaitForAgentStartupCommand that is blocked waiting when no agent ever
 * starts. A helper thread watches the test thread and aborts once it is waiting. The 30-second
 * timeout fails the test if execute never returns.
 */
package com.torrotix.anthill3.command.agent;

import static org.junit.Assert.assertNull;

import com.torrotix.anthill3.services.agent.AgentStatusChangeListener;

import org.junit.Test;

public class WaitForAgentStartupCommandTest {

    @Test(timeout = 30000)
    public void abortEndsAWaitThatNoAgentEnds() throws Exception {
        // Removing the listener is overridden to do nothing, so execute's cleanup needs no agent
        // service.
        final WaitForAgentStartupCommand command = new WaitForAgentStartupCommand(null) {
            @Override
            protected void removeAgentStatusChangeListener(AgentStatusChangeListener listener) {
                // no agent manager runs here
            }
        };
        final Thread waiter = Thread.currentThread();
        new Thread() {
            public void run() {
                try {
                    // Polling until the test thread reaches WAITING means abort comes while
                    // execute is blocked, not before it starts.
                    while (waiter.getState() != Thread.State.WAITING) {
                        Thread.sleep(10);
                    }
                    command.abort();
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        // execute must come back, with null, once aborted.
        assertNull(command.execute());
    }
}
