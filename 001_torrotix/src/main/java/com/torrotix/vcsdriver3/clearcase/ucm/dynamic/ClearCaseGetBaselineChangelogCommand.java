package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import java.util.Set;

/**
 * Reads the versions that differ between each start baseline and the matching end baseline
 * (cleartool diffbl -versions), one change set per end baseline, writes them to the change log
 * file and returns the summary.
 *
 * Works as the UCM snapshot view's command of the same name does.
 */
public class ClearCaseGetBaselineChangelogCommand
    extends com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineChangelogCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetBaselineChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
