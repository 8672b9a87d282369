package com.torrotix.anthill3.services.tomcat;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.catalina.startup.Bootstrap;

/**
 * 
 * <p>Tomcat controller</p>
 *
 */
public class Tomcat {
    /**
     * Used to lock the establishment and use of the tomcatThread. 
     */
    private ReadWriteLock tomcatThreadLock = new ReentrantReadWriteLock();
    /**
     * Protected by write-locking tomcatThreadLock for creation.
     * When tomcatThreadLock is read-locked, it is safe to read (but not mutate) this field. 
     */
    private Thread tomcatThread;
    /**
     * Used to lock access to the boolean fields. 
     */
    private ReadWriteLock fieldLock = new ReentrantReadWriteLock();
    /**
     * True while Tomcat is shutting down.
     */
    private boolean shuttingdown;
    
    /**
     * True once Tomcat has shut down.
     * @see #shuttingdown
     */
    private boolean shutdown;

    /**
     * The thread that runs "stopd". Protected by fieldLock.
     */
    private Thread shutdownThread;

    /**
     * Start Tomcat.
     * 
     * @throws IllegalStateException thrown if Tomcat is already running
     */
    public void start() {
        // Set before the Tomcat thread is created, so the property is already in place when
        // Bootstrap starts Tomcat.
        applyHttpServletResponseSendErrorFix();

        Runnable tomcatRunner = new Runnable() {
            @Override
            public void run() {
                String[] args = new String[1];
                args[0] = "startd";

                Bootstrap.main(args);
            }
        };
        
        // Prevent the establishment of the Java thread when another thread is in progress establishing it or a thread already exists. 
        tomcatThreadLock.writeLock().lock();
        try {
            // Only one Tomcat thread per controller. tomcatThread is never cleared, so calling
            // start again, even after shutdown, also throws.
            if (tomcatThread != null) {
                throw new IllegalStateException("Tomcat already started");
            }
            tomcatThread = new Thread(tomcatRunner);
            tomcatThread.start();
        } finally {
            tomcatThreadLock.writeLock().unlock();
        }
    }

    /**
     * Makes Tomcat use the custom message passed to
     * response.sendError(status, "message") as the status message in the
     * response header.
     */
    private void applyHttpServletResponseSendErrorFix() {
        System.setProperty("org.apache.coyote.USE_CUSTOM_STATUS_MSG_IN_HEADER", "true");
    }
    
    /**
     * Shutdown Tomcat.
     * 
     * @throws IllegalStateException thrown if Tomcat is not running
     */
    public void shutdown() {
        Runnable tomcatShutdownRunner = new Runnable() {
            @Override
            public void run() {
                String[] args = new String[1];
                args[0] = "stopd";
                
                Bootstrap.main(args);
                shutdownComplete();
            }
        };
        
        // The stop runs on its own thread, so shutdown returns without waiting. Call
        // waitForShutdown to block until Tomcat has stopped.
        Thread t = new Thread(tomcatShutdownRunner);
        
        // A read lock is enough because this only reads tomcatThread. Holding it keeps start from
        // creating the thread at the same time.
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }
            
            fieldLock.writeLock().lock();
            // Set before the stop thread starts, so a waitForShutdown called right after shutdown
            // does not throw "Tomcat not shutdown".
            shuttingdown = true;
            shutdownThread = t;
            fieldLock.writeLock().unlock();
    
            t.start();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }
    
    /**
     * Returns after Tomcat has shut down.
     * 
     * @throws InterruptedException
     */
    public void waitForShutdown() 
    throws InterruptedException {
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }
            
            // Either flag passes: shuttingdown while the stop thread runs, and shutdown once
            // shutdownComplete has cleared shuttingdown.
            Thread stopThread;
            fieldLock.readLock().lock();
            try {
                if (!shuttingdown && !shutdown) {
                    throw new IllegalStateException("Tomcat not shutdown");
                } 
                stopThread = shutdownThread;
            }
            
            finally {
                fieldLock.readLock().unlock();
            }
            
            // Joins the thread that ran "stopd". The read lock is held for
            // the whole wait, so start blocks until this returns.
            stopThread.join();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }
    
    /**
     * Runs on the stop thread after "stopd" returns, and leaves exactly one of the two flags true.
     */
    protected void shutdownComplete() {
        fieldLock.writeLock().lock();
        shutdown = true;
        shuttingdown = false;
        fieldLock.writeLock().unlock();
    }
}
