package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.Integration;

/**
 * Common base for Bugzilla integrations; T is the concrete type that duplicate helpers return.
 */
public abstract class BugzillaIntegration<T extends BugzillaIntegration>
    extends Integration<T> {

    private static final long serialVersionUID = 1L;
}
