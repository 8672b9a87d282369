/*
 * Runs a task inside a fresh unit of work for a given user. Any unit of work already bound to the
 * thread is unbound first and bound again at the end. The new unit is committed only when the task
 * returns normally; otherwise it is cancelled. Either way it is closed and unbound. Anything
 * thrown, including by the commit, the cancel or the close, is caught and passed to the optional
 * handler, which may rethrow it; with a null handler it is dropped.
 */
package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.Check;

public class UnitOfWorkRunnable implements Runnable {
    
    /**
     * Inst data
     *
     */
    private final User user;
    private final Runnable runnable;
    private final Thread.UncaughtExceptionHandler handler;
    
    /**
     * Constructors
     * 
     */
    public UnitOfWorkRunnable(User user, Runnable runnable, Thread.UncaughtExceptionHandler handler) {
        Check.nonNull(user);
        Check.nonNull(runnable);
        
        this.user = user;
        this.runnable = runnable;
        this.handler = handler;
    }
    
    /**
     * Implement Runnable
     * 
     */
    public void run() {
        try {
            UnitOfWork oldUow = null;
            if (UnitOfWork.hasCurrent()) {
                oldUow = UnitOfWork.getCurrent();
                oldUow.unbindThread();
            }
            try {
                UnitOfWork newUow = UnitOfWorkFactory.getInstance().create(user);
                newUow.bindThread();
                try {
                    // Set only after commit returns, so a failing task and a failing commit both
                    // lead to cancel before close.
                    boolean successful = false;
                    try {
                        runnable.run();
                        newUow.commit();
                        successful = true;
                    }
                    finally {
                        try {
                            if (!successful) {
                                newUow.cancel();
                            }
                        }
                        finally {
                            newUow.close();
                        }
                    }
                }
                finally {
                    newUow.unbindThread();
                }
            }
            finally {
                if (oldUow != null) {
                    // Rebinds the outer unit of work even when the new unit could not be created
                    // or bound.
                    oldUow.bindThread();
                }
            }
        }
        catch (Throwable t) {
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), t);
            }
        }
    }
}
