package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.servergroup.ServerGroup;

/**
 * Interface for something that can run an operation. 
 */
public interface RunOperationTriggerInterface {
    /**
     * Lets a caller assign the server group without knowing the concrete trigger class.
     */
    public abstract void setServerGroup(ServerGroup group);
}
