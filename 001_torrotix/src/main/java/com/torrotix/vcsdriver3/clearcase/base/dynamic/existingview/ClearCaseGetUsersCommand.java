package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import java.util.Set;

/**
 * Reads who checked in below the load rules since the start date.
 *
 * Works as the snapshot view's command of the same name does.
 */
public class ClearCaseGetUsersCommand
    extends com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseGetUsersCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
