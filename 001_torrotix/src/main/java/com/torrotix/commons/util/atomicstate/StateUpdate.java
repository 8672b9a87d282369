package com.torrotix.commons.util.atomicstate;

/**
 * Computes the next version of an immutable state from the current one. It may be called more
 * than once for one update (when another update won the race), so it must not have side effects;
 * those go into post-update actions (see AtomicState.addPostUpdateAction). An exception
 * leaves the state unchanged.
 */
public interface StateUpdate<T> {
    T newVersion(T oldState)
    throws Exception;
}
