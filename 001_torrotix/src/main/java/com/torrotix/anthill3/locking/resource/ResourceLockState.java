package com.torrotix.anthill3.locking.resource;

/**
 * The lock state of one resource: how many permits it has, how many are held, and whether it is
 * held exclusively.
 */
public class ResourceLockState {
    private int maxPermits;
    private int permits;
    private boolean exclusive;

    ResourceLockState(int maxPermits) {
        this.maxPermits = maxPermits;
    }

    public int getMaxPermits() {
        return maxPermits;
    }

    /**
     * @return the permits held, or -1 while the resource is held exclusively
     */
    public int getPermits() {
        return exclusive ? -1 : permits;
    }

    void setMaxPermits(int maxPermits) {
        this.maxPermits = maxPermits;
    }

    /**
     * An exclusive request (-1) needs the resource unheld; others need the permits free.
     */
    boolean canGrant(int requested) {
        if (exclusive) {
            return false;
        }
        return requested < 0 ? permits == 0 : permits + requested <= maxPermits;
    }

    void grant(int requested) {
        if (requested < 0) {
            exclusive = true;
        }
        else {
            permits += requested;
        }
    }

    void release(int released) {
        if (released < 0) {
            exclusive = false;
        }
        else {
            permits = Math.max(0, permits - released);
        }
    }

    ResourceLockState copy() {
        ResourceLockState copy = new ResourceLockState(maxPermits);
        copy.permits = permits;
        copy.exclusive = exclusive;
        return copy;
    }

    @Override
    public String toString() {
        return "ResourceLockState[permits " + getPermits() + " of " + maxPermits + "]";
    }
}
