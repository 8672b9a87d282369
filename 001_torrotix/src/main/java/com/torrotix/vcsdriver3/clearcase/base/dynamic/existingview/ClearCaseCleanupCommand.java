package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import java.util.Set;

/**
 * Cleans the dynamic view: deletes the view-private files below the load rules when asked.
 *
 * Works as the snapshot view's command of the same name does.
 */
public class ClearCaseCleanupCommand
    extends com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCleanupCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
