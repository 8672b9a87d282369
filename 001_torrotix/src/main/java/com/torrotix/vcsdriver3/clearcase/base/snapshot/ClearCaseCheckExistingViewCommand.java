package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import java.util.Set;

/**
 * Checks whether the snapshot view of the view tag exists.
 *
 * The result is a Boolean.
 *
 * Works as the clearcase package's command of the same name does.
 */
public class ClearCaseCheckExistingViewCommand
    extends com.torrotix.vcsdriver3.clearcase.ClearCaseCheckExistingViewCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCheckExistingViewCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
