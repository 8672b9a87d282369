/*
 * Offers agent lock operations by delegating to one AgentLockManager, created with a fixed worker
 * thread count and a UnitOfWorkRequestProcessingInterceptor. init loads every persisted agent and
 * registers a Lockable for it with limits taken from the agent's job settings. The per-acquirer
 * helpers look up the acquirer's set in the manager's views keyed by acquirer, then scan, copy,
 * cancel or release its entries. getLocksOnAgent and getNumberOfLocksOnAgent go the other way,
 * from an agent handle to its Lockable and then to the views keyed by Lockable.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestKey;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.agent.AgentGrantedLock;
import com.torrotix.anthill3.locking.agent.AgentLockConfig;
import com.torrotix.anthill3.locking.agent.AgentLockManager;
import com.torrotix.anthill3.locking.agent.AgentLockState;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Grants locks on Agents.
 *
 */
public class AgentLockManagerWrapperServer implements AgentLockManagerWrapper {

    private static final Logger log = Logger.getLogger(AgentLockManagerWrapperServer.class);

    private final AgentLockManager manager;

    /**
     * threadCount goes straight to AgentLockManager; the interceptor is created here and belongs
     * to that manager alone.
     */
    public AgentLockManagerWrapperServer(int threadCount) {
        manager = new AgentLockManager(threadCount, new UnitOfWorkRequestProcessingInterceptor());
    }

    @Override
    public RequestKey<AgentGrantedLock> request(AgentMultiLockRequest lockRequest) {
        return manager.request(lockRequest);
    }

    @Override
    public Lockable getLockable(Handle handle) {
        return manager.getLockable(handle);
    }

    @Override
    public void addOrUpdateAgent(Lockable lockable, AgentLockConfig lockConfig) {
        manager.addOrUpdateAgent(lockable, lockConfig);
    }

    @Override
    public Map<Lockable, AgentLockState> getLockStateView() {
        return manager.getLockStateView();
    }

    @Override
    public Map<Object, Set<AgentGrantedLock>> getLocksByAcquirerView() {
        return manager.getLocksByAcquirerView();
    }

    @Override
    public Map<Object, Set<RequestKey<AgentGrantedLock>>> getRequestKeysByAcquirerView() {
        return manager.getRequestKeysByAcquirerView();
    }

    @Override
    public Map<Lockable, Set<AgentGrantedLock>> getLocksByLockableView() {
        return manager.getLocksByLockableView();
    }

    @Override
    public Set<AgentGrantedLock> getLocksView() {
        return manager.getLocksView();
    }

    @Override
    public Set<RequestKey<AgentGrantedLock>> getRequestKeysView() {
        return manager.getRequestKeysView();
    }

    public void init() {
        try {
            // Each agent becomes a Lockable keyed by its id and handle; maxJobs,
            // maxLowPriorityJobs, minHighPriorityJobs and the throughput metric become the limits
            // in its lock config.
            for (Agent agent : AgentFactory.getInstance().restoreAll()) {
                Lockable agentLockable = new Lockable(agent.getId(), Handle.valueOf(agent));
                addOrUpdateAgent(agentLockable, AgentLockConfig.builder()
                        .maxPermits(agent.getMaxJobs())
                        .maxLowPermits(agent.getMaxLowPriorityJobs())
                        .minHighPermits(agent.getMinHighPriorityJobs())
                        .throughput(agent.getThroughputMetric())
                        .build());
            }
        }
        catch (PersistenceException e) {
            // The failure is logged and init returns without throwing, so agents registered before
            // the failure stay registered and callers are not stopped.
            log.error("Error initializing lockables for agents. "
                      + "Workflow may not be able to acquire agents.");
        }
    }

    @Override
    public void shutdown()
    throws InterruptedException {
        // Delegates to the manager's shutdown and passes on its InterruptedException.
        manager.shutdown();
    }

    /**
     * The acquirer's set is read as a raw Set and cast back to its element type, and the
     * annotation silences the warnings this produces. Each key's new priority is built from its
     * current one by withBasePriority rather than set outright.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void setRequestPriority(Handle acquirer, RequestPriority.BasePriority priority) {
        Set keys = manager.getRequestKeysByAcquirerView().get(acquirer);
        for (RequestKey<AgentGrantedLock> key : (Set<RequestKey<AgentGrantedLock>>) keys) {
            key.setPriority(key.getPriority().withBasePriority(priority));
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean isAgentLocked(Handle acquirer, Lockable agent) {
        // Linear scan over this acquirer's locks, stopping at the first one whose Lockable equals
        // agent.
        boolean result = false;
        Set locks = manager.getLocksByAcquirerView().get(acquirer);
        for (AgentGrantedLock lock : (Set<AgentGrantedLock>) locks) {
            if (lock.getLockable().equals(agent)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean isDirectoryLocked(Handle acquirer, Lockable agent, String directory) {
        // True only when a single lock matches both the agent and the directory, e.g. a lock on
        // agent A holding directory "work" gives true for (A, "work") but false for (A, "logs") or
        // (B, "work").
        boolean result = false;
        Set locks = manager.getLocksByAcquirerView().get(acquirer);
        for (AgentGrantedLock lock : (Set<AgentGrantedLock>) locks) {
            if (lock.getLockable().equals(agent)) {
                if (lock.getDirectories().contains(directory)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void cancelRequests(Handle acquirer) {
        // Every pending request key of the acquirer is cancelled, one at a time.
        Set keys = manager.getRequestKeysByAcquirerView().get(acquirer);
        for (RequestKey<AgentGrantedLock> key : (Set<RequestKey<AgentGrantedLock>>) keys) {
            key.cancel();
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<AgentGrantedLock> getLocks(Handle acquirer) {
        Set locks = manager.getLocksByAcquirerView().get(acquirer);
        // Copied into a new ArrayList, so later changes to the manager's view do not change the
        // returned list.
        return new ArrayList<AgentGrantedLock>(locks);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<AgentGrantedLock> getLocksOnAgent(Handle agentHandle) {
        List<AgentGrantedLock> result = new ArrayList<AgentGrantedLock>();

        // The handle is mapped to its Lockable first because this view is keyed by Lockable; an
        // agent with no locks yields an empty list rather than null.
        Lockable lockable = manager.getLockable(agentHandle);
        Set locks = manager.getLocksByLockableView().get(lockable);

        if (locks != null) {
            result.addAll(locks);
        }
        return result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void releaseLocks(Handle acquirer) {
        Set locks = manager.getLocksByAcquirerView().get(acquirer);
        // Releases every lock this acquirer holds, in the set's iteration order.
        for (AgentGrantedLock lock : (Set<AgentGrantedLock>) locks) {
            lock.release();
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void releaseDirectories(Handle acquirer) {
        Set locks = manager.getLocksByAcquirerView().get(acquirer);
        // Calls releaseDirectories on each of the acquirer's locks; the locks themselves are not
        // released here.
        for (AgentGrantedLock lock : (Set<AgentGrantedLock>) locks) {
            lock.releaseDirectories();
        }
    }

    @Override
    public void releaseLock(AgentGrantedLock agentLock) {
        // Releases this one lock, unlike releaseLocks, which releases all of an acquirer's locks.
        agentLock.release();
    }

    @Override
    public int getNumberOfLocksOnAgent(Agent agent) {
        Lockable lockable = this.getLockable(Handle.valueOf(agent));
        // Returns 0 both when the manager has no Lockable for the agent and when that Lockable has
        // no entry in the lock-state view; otherwise the state's permit count is returned.
        AgentLockState lockState = lockable == null ? null : getLockStateView().get(lockable);
        return lockState == null ? 0 : lockState.getPermits();
    }
}
