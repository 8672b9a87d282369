/*
 * Resolves the lock manager on each getLockManager call by asking LockManagerService, instead of
 * holding an instance.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;

public class AnthillLockManagerHandle 
implements LockManagerHandle {

    @Override
    public LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }

}
