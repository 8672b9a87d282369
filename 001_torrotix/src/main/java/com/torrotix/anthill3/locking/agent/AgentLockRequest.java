/*
 * Describes one candidate agent: the lockable, the permits wanted and the directories wanted,
 * fixed when the request is built.
 */
package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.Lockable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A request for permits on one agent and for directories on it. A request for 0 permits locks
 * only the directories.
 */
public class AgentLockRequest {
    private final Lockable lockable;
    private final int permits;
    private final Set<String> directories;

    public AgentLockRequest(Lockable lockable, int permits, String[] directories) {
        // The array is wrapped as a list and then copied by the other constructor, so later
        // changes to the array are not seen.
        this(lockable, permits, Arrays.asList(directories));
    }

    public AgentLockRequest(Lockable lockable, int permits, Collection<String> directories) {
        this.lockable = lockable;
        this.permits = permits;
        // Duplicate directories are dropped and their order is kept, and the set can be handed out
        // by the getter unchanged.
        this.directories = Collections.unmodifiableSet(new LinkedHashSet<String>(directories));
    }

    public Lockable getLockable() {
        return lockable;
    }

    public int getPermits() {
        return permits;
    }

    public Set<String> getDirectories() {
        return directories;
    }
}
