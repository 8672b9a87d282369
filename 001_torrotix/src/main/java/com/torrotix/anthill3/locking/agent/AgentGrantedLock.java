package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.GrantedLock;
import com.torrotix.anthill3.locking.Lockable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A granted agent lock: permits on the agent and the directories locked on it.
 */
public class AgentGrantedLock extends GrantedLock {
    // guarded by the manager
    private final Set<String> directories;

    AgentGrantedLock(AgentLockManager manager, Lockable lockable, Object acquirer, int permits,
            Set<String> directories) {
        super(manager, lockable, acquirer, permits);
        this.directories = new LinkedHashSet<String>(directories);
    }

    /**
     * @return the directories still locked
     */
    public Set<String> getDirectories() {
        synchronized (getManager()) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(directories));
        }
    }

    /**
     * Gives the directories back and keeps the agent permits.
     */
    public void releaseDirectories() {
        ((AgentLockManager) getManager()).releaseDirectories(this);
    }

    Set<String> takeDirectories() {
        Set<String> result = new LinkedHashSet<String>(directories);
        directories.clear();
        return result;
    }
}
