package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import java.util.Set;

/**
 * Reads the check-ins below the load rules within the date range, writes them to the change
 * log file and returns the summary.
 *
 * Works as the UCM snapshot view's command of the same name does.
 */
public class ClearCaseGetChangelogCommand
    extends com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetChangelogCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
