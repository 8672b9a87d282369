package com.torrotix.anthill3.services.lock;

import com.torrotix.commons.locking.LockManager;

/**
 * Simple class to register and retrieve {@link LockManager} instances with.
 * Handles registration of the deprecated version of the {@link LockManager} class as well as
 * both the {@link AgentLockManagerWrapper} and {@link ResourceLockManagerWrapper}.
 */
public class LockManagerService {
    
    /**
     * All fields are read and written only under the class lock; each register call replaces the
     * previous value, and passing null clears it.
     */
    private static AgentLockManagerWrapper agentLockManager;
    private static ResourceLockManagerWrapper resourceLockManager;

    /**
     * The target selector and handle in LockManagerClient both read this field, so they see null
     * until registerLockManager is called.
     */
    @Deprecated
    private static LockManager instance = null;
    
    public static synchronized AgentLockManagerWrapper getAgentLockManager() {
        return agentLockManager;
    }
    
    public static synchronized void registerAgentLockManager(AgentLockManagerWrapper agentLockManager) {
        LockManagerService.agentLockManager = agentLockManager;
    }
    
    public static synchronized ResourceLockManagerWrapper getResourceLockManager() {
        return resourceLockManager;
    }
    
    public static synchronized void registerResourceLockManager(ResourceLockManagerWrapper resourceLockManager) {
        LockManagerService.resourceLockManager = resourceLockManager;
    }
    
    /**
     * This is here for backwards compatible reasons only.
     * 
     * @deprecated see {@link #getAgentLockManager()} and {@link #getResourceLockManager()}
     */
    @Deprecated
    public static synchronized LockManager getLockManager() {
        return instance;
    }
    
    /**
     * This is here for backwards compatible reasons only.
     * 
     * @deprecated see {@link #registerAgentLockManager(AgentLockManagerWrapper)} and {@link #registerResourceLockManager(ResourceLockManagerWrapper)}
     */
    @Deprecated
    public static synchronized void registerLockManager(final LockManager instance) {
        LockManagerService.instance = instance;
    }

}
