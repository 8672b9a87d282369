package com.torrotix.anthill3.locking;

/**
 * A lock granted by one of the lock managers: the lockable, the acquirer (the data of the
 * request) and the number of permits taken, where -1 means all of them.
 */
public abstract class GrantedLock {
    private final AbstractLockManager<?, ?, ?, ?> manager;
    private final Lockable lockable;
    private final Object acquirer;
    private final int permits;

    protected GrantedLock(AbstractLockManager<?, ?, ?, ?> manager, Lockable lockable, Object acquirer,
            int permits) {
        this.manager = manager;
        this.lockable = lockable;
        this.acquirer = acquirer;
        this.permits = permits;
    }

    public Lockable getLockable() {
        return lockable;
    }

    public Object getAcquirer() {
        return acquirer;
    }

    public int getPermits() {
        return permits;
    }

    /**
     * Gives the lock back; releasing it again does nothing.
     */
    public void release() {
        manager.release(this);
    }

    protected AbstractLockManager<?, ?, ?, ?> getManager() {
        return manager;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + lockable + ", " + acquirer + ", permits " + permits + "]";
    }
}
