/*
 * Exposes one accessor that returns a PersistentRegistrar.
 */
package com.torrotix.anthill3.domain.persistent;

public interface PersistentRegistrarProvider {
    public PersistentRegistrar getPersistentRegistrar();
}
