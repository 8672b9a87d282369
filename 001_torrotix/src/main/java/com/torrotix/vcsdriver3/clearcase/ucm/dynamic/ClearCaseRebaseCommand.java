package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import java.util.Set;

/**
 * Rebases the view's stream to the baseline (to the recommended baselines when none is given)
 * and completes the rebase.
 *
 * The result is Boolean.FALSE when the stream was already up to date, else Boolean.TRUE.
 *
 * Works as the UCM snapshot view's command of the same name does.
 */
public class ClearCaseRebaseCommand
    extends com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseRebaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseRebaseCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
