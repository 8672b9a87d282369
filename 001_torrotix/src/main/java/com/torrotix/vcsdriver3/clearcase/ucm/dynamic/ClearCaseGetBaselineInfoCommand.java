package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import java.util.Set;

/**
 * Reads the foundation baselines of the view's stream.
 *
 * The result is a String[] of the baseline selectors.
 *
 * Works as the UCM snapshot view's command of the same name does.
 */
public class ClearCaseGetBaselineInfoCommand
    extends com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineInfoCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetBaselineInfoCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
