package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * The holder of a {@link Lock}: an id and the acquirer it stands for. Holders are equal when
 * their acquirers are equal, so every lock of one acquirer has the same holder.
 */
public class LockHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final LockAcquirer acquirer;

    public LockHolder(String id, LockAcquirer acquirer) {
        this.id = id;
        this.acquirer = acquirer;
    }

    public String getId() {
        return id;
    }

    public LockAcquirer getAcquirer() {
        return acquirer;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LockHolder && acquirer.equals(((LockHolder) obj).acquirer);
    }

    @Override
    public int hashCode() {
        return acquirer.hashCode();
    }

    @Override
    public String toString() {
        return "LockHolder[" + id + ", " + acquirer + "]";
    }
}
