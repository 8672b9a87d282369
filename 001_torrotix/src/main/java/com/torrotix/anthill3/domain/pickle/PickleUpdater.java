/*
 * Computes a pickle's new value from its old; serializable with delegates.
 */
package com.torrotix.anthill3.domain.pickle;

import java.io.Serializable;

public abstract class PickleUpdater
        implements Serializable {
    public abstract String calcUpdatedValue(String oldValue) throws PickleUpdateException;
}
