/*
 * Agent status listener that tells the service lock manager new resources are available only when
 * the new status is configured, online and of an acceptable version all at once. Any other change
 * is ignored. Because the lock manager is looked up through the protected getLockManager,
 * subclasses can supply another one.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.services.agent.AgentStatusChangeListener;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.commons.locking.LockManager;

public class LockManagerAgentStatusChangeListener
implements AgentStatusChangeListener {

    @Override
    public void statusChanged(AgentStatusChangeEvent event) {
        if (event.getNewStatus().isConfigured() && event.getNewStatus().isOnline() && event.getNewStatus().isAcceptableVersion()) {
            getLockManager().notifyNewResourcesAvailable();
        }
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    protected LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }
}
