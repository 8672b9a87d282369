package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import java.util.Set;

/**
 * Reads the check-ins below the load rules within the date range, writes them to the change log
 * file and returns the summary.
 *
 * Works as the snapshot view's command of the same name does.
 */
public class ClearCaseGetChangelogCommand
    extends com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseGetChangelogCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
