package com.torrotix.commons.util.atomicstate;

/**
 * A side effect of a state update, run once the update has taken effect.
 */
public interface PostUpdateAction {
    void execute();
}
