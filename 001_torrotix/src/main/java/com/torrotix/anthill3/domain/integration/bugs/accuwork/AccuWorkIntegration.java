/*
 * Abstract base for the AccuWork integrations, adding nothing to Integration except a serial
 * version ID.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.Integration;

public abstract class AccuWorkIntegration<T extends AccuWorkIntegration>
    extends Integration<T> {

    private static final long serialVersionUID = 1L;
}
