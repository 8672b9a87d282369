package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import java.util.Set;

/**
 * Removes the view of the view tag.
 *
 * Works as the clearcase package's command of the same name does.
 */
public class ClearCaseRemoveViewCommand
    extends com.torrotix.vcsdriver3.clearcase.ClearCaseRemoveViewCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseRemoveViewCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
