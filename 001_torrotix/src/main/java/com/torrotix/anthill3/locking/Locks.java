package com.torrotix.anthill3.locking;

import java.util.Collection;

/**
 * Helpers for groups of granted locks.
 */
public final class Locks {

    private Locks() {
    }

    /**
     * Releases every lock; a lock released before is left alone.
     */
    public static void releaseAll(Collection<? extends GrantedLock> locks) {
        for (GrantedLock lock : locks) {
            lock.release();
        }
    }
}
