package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import java.util.Set;

/**
 * Cleans the view: deletes the view-private files below the load rules.
 *
 * Works as the UCM snapshot view's command of the same name does.
 */
public class ClearCaseCleanupCommand
    extends com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseCleanupCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
