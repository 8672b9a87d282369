package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import java.util.Set;

/**
 * Labels the versions the view selects below the load rules.
 *
 * Works as the snapshot view's command of the same name does.
 */
public class ClearCaseLabelCommand
    extends com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseLabelCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
