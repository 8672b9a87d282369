package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.servergroup.ServerGroup;

/**
 * Interface for something that can run a Workflow. 
 */
public interface RunWorkflowTriggerInterface {
    /**
     * Has the same signature as Trigger.setServerGroup, so a Trigger subclass already satisfies
     * this method.
     */
    public abstract void setServerGroup(ServerGroup group);
    public abstract void setScript(String script);
}
