package com.torrotix.codestation2.server.locking;

import com.torrotix.commons.locking.AutoReleaseLockPool;
import com.torrotix.commons.locking.basic.BasicLockManager;
import com.torrotix.commons.locking.basic.RuntimeLockPersistenceManager;

/**
 * Holds the lock manager for build lives in the Codestation repository, with locks kept in memory,
 * and the pool that releases locks left behind by clients. The server starts and stops both.
 */
public class CodestationRepositoryLockManagerFactory {

    private static BasicLockManager lockManager;
    private static AutoReleaseLockPool autoReleasePool;

    private CodestationRepositoryLockManagerFactory() {
    }

    public static synchronized BasicLockManager getLockManager() {
        if (lockManager == null) {
            RuntimeLockPersistenceManager persistenceManager = new RuntimeLockPersistenceManager();
            lockManager = new BasicLockManager(persistenceManager);
            persistenceManager.init(lockManager.getHandle());
        }
        return lockManager;
    }

    public static synchronized AutoReleaseLockPool getAutoReleasePool() {
        if (autoReleasePool == null) {
            autoReleasePool = new AutoReleaseLockPool();
        }
        return autoReleasePool;
    }
}
