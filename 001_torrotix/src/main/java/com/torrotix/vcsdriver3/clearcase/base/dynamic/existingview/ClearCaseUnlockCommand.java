/*
 * Reuses the lock command's flow with the unlock subcommand, so objects come from
 * setLockObjectArray and an empty array fails the same way.
 */
package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import java.util.Set;

/**
 * Unlocks the objects (VOBs, branch types, elements ...).
 */
public class ClearCaseUnlockCommand extends ClearCaseLockCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseUnlockCommand(Set<String> secureValues) {
        super(secureValues, "unlock");
    }
}
