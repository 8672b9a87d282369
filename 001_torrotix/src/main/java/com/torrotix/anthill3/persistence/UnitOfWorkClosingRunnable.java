package com.torrotix.anthill3.persistence;

/**
 * Makes sure that UOW is closed no matter exceptions are thrown by internal runnable.
 */
public class UnitOfWorkClosingRunnable
implements Runnable {
    /*
     * Instance Members
     */
    private final Runnable runnable;


    /**
     * Simple constructor.
     */
    public UnitOfWorkClosingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }


    @Override
    public void run() {
        try {
            this.runnable.run();
        }
        finally {
            // This closes whichever unit of work is current when run ends, including one bound
            // before this runnable started. It does nothing when none is current.
            if (UnitOfWork.hasCurrent()) {
                UnitOfWork.getCurrent().close();
            }
        }
    }
}
