package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import java.util.Set;

/**
 * Makes a baseline of the view's stream (of the components when given), even without changes
 * when asked; labelBehavior gives its kind (full or incremental).
 *
 * Works as the UCM snapshot view's command of the same name does.
 */
public class ClearCaseLabelCommand
    extends com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseLabelCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }
}
