package com.torrotix.commons.util.atomicstate;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Holds an immutable state that threads read with get and replace with update, without locks.
 * update applies a StateUpdate to the current state and retries with the newer state when another
 * thread replaced it in between. Post-update actions added while the StateUpdate runs are kept
 * only from the attempt that took effect, and run after it, in the order added.
 */
public class AtomicState<T> {

    private static final Logger log = Logger.getLogger(AtomicState.class);

    /** the actions collected by the update attempt running on this thread, if any */
    private static final ThreadLocal<List<PostUpdateAction>> pendingActions = new ThreadLocal<List<PostUpdateAction>>();

    private final AtomicReference<T> state;

    public AtomicState(T initialState) {
        this.state = new AtomicReference<T>(initialState);
    }

    public T get() {
        return state.get();
    }

    /**
     * Replaces the state with the update's new version of it and returns the new state. If the
     * update throws, the state stays as it was, the collected actions are dropped, and the
     * exception is thrown on (a checked one wrapped in UndeclaredThrowableException).
     */
    public T update(StateUpdate<T> update) {
        List<PostUpdateAction> outer = pendingActions.get();
        try {
            while (true) {
                List<PostUpdateAction> actions = new ArrayList<PostUpdateAction>();
                pendingActions.set(actions);
                T oldState = state.get();
                T newState;
                try {
                    newState = update.newVersion(oldState);
                }
                catch (RuntimeException e) {
                    throw e;
                }
                catch (Exception e) {
                    throw new UndeclaredThrowableException(e, "State update failed: " + e.toString());
                }
                if (state.compareAndSet(oldState, newState)) {
                    pendingActions.set(outer);
                    runActions(actions);
                    return newState;
                }
            }
        }
        finally {
            pendingActions.set(outer);
        }
    }

    /**
     * Adds an action to run after the update running on this thread takes effect. Called outside
     * an update, it runs the action at once.
     */
    public static void addPostUpdateAction(PostUpdateAction action) {
        List<PostUpdateAction> actions = pendingActions.get();
        if (actions == null) {
            action.execute();
        }
        else {
            actions.add(action);
        }
    }

    private static void runActions(List<PostUpdateAction> actions) {
        for (PostUpdateAction action : actions) {
            try {
                action.execute();
            }
            catch (RuntimeException e) {
                log.error("Post-update action failed: " + e.toString(), e);
            }
        }
    }
}
