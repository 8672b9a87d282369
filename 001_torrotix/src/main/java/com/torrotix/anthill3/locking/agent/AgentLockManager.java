/*
 * Grants each agent request one lock on a single candidate agent. Agents are registered with their
 * config through addOrUpdateAgent; the base manager then calls expand and tryGrant, which picks
 * among the grantable candidates the state with the highest weight and records the grant in it. A
 * full release gives back permits and directories through releaseFromState, while
 * releaseDirectories returns only the directories. State changes happen under the manager's
 * monitor, and a new pass is asked for afterwards so that waiting requests are evaluated again.
 */
package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.AbstractLockManager;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.RequestProcessingInterceptor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Grants locks on agents. Each request names candidate agents; of those whose permits (within the
 * limit for the request's base priority, see {@link AgentLockConfig}) and directories are free,
 * the one with the highest throughput per held permit is granted.
 */
public class AgentLockManager
extends AbstractLockManager<AgentGrantedLock, AgentMultiLockRequest, AgentLockRequest, AgentLockState> {

    public AgentLockManager(int threadCount, RequestProcessingInterceptor interceptor) {
        super("AgentLockManager", threadCount, interceptor);
    }

    /**
     * Registers the agent, or gives a registered one its new config; locks held on it stay.
     */
    public void addOrUpdateAgent(Lockable lockable, AgentLockConfig config) {
        synchronized (this) {
            // setConfig is called on whatever state register returns, so the config is applied
            // even when that is not the fresh state passed in.
            register(lockable, new AgentLockState(config)).setConfig(config);
        }
        // Asked for outside the monitor; a new config can free permits for waiting requests.
        schedulePass();
    }

    void releaseDirectories(AgentGrantedLock lock) {
        synchronized (this) {
            // A lock no longer counted as granted has nothing to give back, and no pass is asked
            // for.
            if (!isGranted(lock)) {
                return;
            }
            // takeDirectories empties the lock's set, so a later full release does not release
            // these directories a second time.
            Set<String> directories = lock.takeDirectories();
            AgentLockState state = getState(lock.getLockable());
            if (state != null) {
                state.releaseDirectories(lock.getAcquirer(), directories);
            }
        }
        schedulePass();
    }

    @Override
    protected List<AgentLockRequest> expand(AgentMultiLockRequest request) {
        return request.getRequests();
    }

    @Override
    protected List<AgentGrantedLock> tryGrant(AgentMultiLockRequest request, RequestPriority priority,
            List<AgentLockRequest> candidates, Set<Lockable> reserved) {
        Object acquirer = request.getData();
        AgentLockRequest best = null;
        AgentLockState bestState = null;
        // Example: agent A with throughput 4 and 1 permit held weighs 4/2 = 2.0, and agent B with
        // throughput 3 and none held weighs 3/1 = 3.0, so B wins. The strict comparison keeps the
        // earlier candidate on a tie.
        for (AgentLockRequest candidate : candidates) {
            AgentLockState state = getState(candidate.getLockable());
            if (state != null
                    && state.canGrant(acquirer, candidate.getPermits(), candidate.getDirectories(),
                            priority.getBasePriority())
                    && (best == null || state.getWeight() > bestState.getWeight())) {
                best = candidate;
                bestState = state;
            }
        }
        if (best == null) {
            return null;
        }
        bestState.grant(acquirer, best.getPermits(), best.getDirectories());
        AgentGrantedLock lock = new AgentGrantedLock(this, best.getLockable(), acquirer, best.getPermits(),
                best.getDirectories());
        return Collections.singletonList(lock);
    }

    @Override
    protected void releaseFromState(AgentGrantedLock lock, AgentLockState state) {
        // If releaseDirectories already ran, takeDirectories returns an empty set and only the
        // permits are released here.
        state.releasePermits(lock.getPermits());
        state.releaseDirectories(lock.getAcquirer(), lock.takeDirectories());
    }

    @Override
    protected AgentLockState copyState(AgentLockState state) {
        // The holder lists are copied too, so changes to the copy leave the live state untouched.
        return state.copy();
    }
}
