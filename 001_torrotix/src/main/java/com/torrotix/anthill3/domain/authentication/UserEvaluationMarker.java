package com.torrotix.anthill3.domain.authentication;

/**
 * A convenience class that allows user authorization (ie. getRoles for a User)
 * evaluation to be enabled for particular threads.
 */
public final class UserEvaluationMarker {

    // disabled by default for every thread
    private static ThreadLocal<Boolean> tl = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Role evaluation stays off unless enable() was called on the same thread.
            return Boolean.FALSE;
        }
    };

    private UserEvaluationMarker() {
    }


    public static void enable() {
        // The value stays on this thread until disable() is called.
        tl.set(Boolean.TRUE);
    }


    public static void disable() {
        tl.set(Boolean.FALSE);
    }


    public static boolean isEnabled() {
        Boolean isEnabled = tl.get();
        return isEnabled;
    }
}
