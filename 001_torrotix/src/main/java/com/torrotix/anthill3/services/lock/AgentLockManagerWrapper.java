package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestKey;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.agent.AgentGrantedLock;
import com.torrotix.anthill3.locking.agent.AgentLockConfig;
import com.torrotix.anthill3.locking.agent.AgentLockState;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods that the agent lock manager implements or exposes for access.
 */
public interface AgentLockManagerWrapper {

    /**
     * Issue a request.
     * 
     * @param req the {@link AgentMultiLockRequest} being issued
     * @return the key of the issued request
     */
    public abstract RequestKey<AgentGrantedLock> request(
            AgentMultiLockRequest req);

    /**
     * Get a {@link Lockable} based on the handle.
     *
     * @param handle the handle of the {@link Agent}
     * @return the {@link Lockable} associated with the Handle
     */
    public abstract Lockable getLockable(Handle handle);

    /**
     * Adds a new {@link Lockable} or updates an existing one if it already exists in the lock 
     * manager.
     *
     * @param lockable The {@link Lockable}'s instance representing the resource being locked
     * @param lockConfig The {@link AgentLockConfig} describing the locking properties of the resource.
     */
    public abstract void addOrUpdateAgent(Lockable lockable, 
            AgentLockConfig lockConfig);

    /**
     * Return the lock state from all the {@link Agent}s.
     *
     * @return the lock state map with the {@link Agent}s as keys
     */
    public abstract Map<Lockable, AgentLockState> getLockStateView();

    /**
     * Shut down the lock manager.
     *
     * @throws InterruptedException if the current thread is interrupted
     *         while waiting.
     */
    public abstract void shutdown() throws InterruptedException;

    /**
     * Set the priority of the issuer of calls to the lock manager.
     *
     * @param acquirerHandle the {@link Handle} for the entity initiating calls
     *        to the lockmanager
     * @param basePriority the priority enum with the value denoting the priority
     */
    public abstract void setRequestPriority(Handle acquirerHandle, RequestPriority.BasePriority basePriority);

    /**
     * Is the {@link Agent} locked by the acquirer?
     *
     * @param acquirerHandle the acquirer's handle
     * @param lockable the {@link Agent}'s lockable
     * @return true if the agent is locked by the acquirer
     */
    public abstract boolean isAgentLocked(Handle acquirerHandle,
            Lockable lockable);

    /**
     * Is a directory locked by the acquirer?
     *
     * @param acquirerHandle the acquirer's handle
     * @param lockable the {@link Agent}'s lockable
     * @param directory the directory in question
     * @return true if the directory is locked by the acquirer
     */
    public abstract boolean isDirectoryLocked(Handle acquirerHandle,
            Lockable lockable, String directory);

    /**
     * Cancel the requests for the acquirer corresponding to the Handle.
     *
     * @param acquirerHandle the acquirer's handle
     */
    public abstract void cancelRequests(Handle acquirerHandle);

    /**
     * Get the locks for a designated acquirer.
     * 
     * @param acquirerHandle the acquirer's handle
     * @return the list of locks granted to the acquirer
     */
    public abstract List<AgentGrantedLock> getLocks(Handle acquirerHandle);

    /**
     * Get the locks for a certain agent {@link Agent}.
     * 
     * @param agentHandle the {@link Agent}'s handle
     * @return the list of locks granted on the agent
     */
    public abstract List<AgentGrantedLock> getLocksOnAgent(Handle agentHandle);

    /**
     * Releases all locks owned by the specified acquirer.
     *
     * @param acquirerHandle the acquirer's handle
     */
    public abstract void releaseLocks(Handle acquirerHandle);

    /**
     * Release all directory locks for the designated acquirer.
     *
     * @param acquirerHandle the acquirer's handle
     */
    public abstract void releaseDirectories(Handle acquirerHandle);

    /**
     * Release a single granted lock.
     *
     * @param grantedLock the {@link AgentGrantedLock} to be released
     */
    public abstract void releaseLock(AgentGrantedLock grantedLock);

    /**
     * Retrieves the number of locks on the specified {@link Agent}.
     * @param agent the agent
     * @return The number of locks on the specified {@link Agent}
     */
    public abstract int getNumberOfLocksOnAgent(Agent agent);

    /**
     * Granted agent locks grouped by acquirer. Keys are typed Object rather than Handle, so
     * callers must not assume a key type. AgentLockManagerWrapperClient throws
     * UnsupportedOperationException here, so code that may hold the remote client cannot rely on
     * this method.
     */
    public Map<Object, Set<AgentGrantedLock>> getLocksByAcquirerView();

    /**
     * Get a view of the current requests
     * 
     * @return A View of the current requests
     */
    public Map<Object, Set<RequestKey<AgentGrantedLock>>> getRequestKeysByAcquirerView();

    /**
     * Returns a view of the current granted locks
     * 
     * @return a view of the locks held against a particular lockables
     */
    public Map<Lockable, Set<AgentGrantedLock>> getLocksByLockableView();

    /**
     * All granted agent locks as one set, with no grouping by acquirer or agent. The remote client
     * does not support it and throws UnsupportedOperationException, so callers should use it only
     * against the in-process lock manager.
     */
    public Set<AgentGrantedLock> getLocksView();

    /**
     * Keys of all current agent lock requests as one set, with no grouping. The remote client
     * throws UnsupportedOperationException for it as well, so this method is only usable on the
     * in-process implementation. Note that getRequestKeysByLockableView on the client is not part
     * of this interface.
     */
    public Set<RequestKey<AgentGrantedLock>> getRequestKeysView();
}
