package com.torrotix.commons.util;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Exception helpers.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * True if the throwable or one of its causes is an interruption (InterruptedException,
     * InterruptedIOException or ClosedByInterruptException).
     */
    public static boolean isCauseInterruption(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof InterruptedException
                    || cause instanceof InterruptedIOException
                    || cause instanceof ClosedByInterruptException) {
                return true;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return false;
    }

    /**
     * Throws the throwable as it is, checked or not, without declaring it. Never returns; the
     * return type lets a caller write "throw Exceptions.throwIt(t)".
     */
    public static RuntimeException throwIt(Throwable t) {
        Exceptions.<RuntimeException>throwUnchecked(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t)
    throws T {
        throw (T) t;
    }
}
