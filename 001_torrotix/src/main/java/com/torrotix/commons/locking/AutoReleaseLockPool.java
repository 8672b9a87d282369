/*
 * Keeps a map from registered locks to release dates, shared under the object's monitor by callers
 * and one daemon thread. start launches the thread, which removes every lock whose date has
 * passed, releases them outside the monitor, and otherwise waits until the earliest remaining date
 * or a notify. registerLock and shutdown wake it to rescan or stop.
 */
package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Releases registered locks when their release date passes, unless they are unregistered first.
 * A daemon thread started by {@link #start()} does the releasing.
 */
public class AutoReleaseLockPool {
    private static final Logger log = Logger.getLogger(AutoReleaseLockPool.class);

    /**
     * Keyed by Lock's equals and hashCode, so locks with the same id share one date.
     */
    private final Map<Lock, Date> releaseDates = new HashMap<Lock, Date>();
    private Thread thread;
    private boolean running;

    /**
     * Releases the lock at the given date. Registering a lock again replaces its date.
     */
    public synchronized void registerLock(Lock lock, Date releaseDate) {
        releaseDates.put(lock, releaseDate);
        // Wakes the thread so a date earlier than the one it waits for is noticed.
        notifyAll();
    }

    public synchronized void unregisterLock(Lock lock) {
        releaseDates.remove(lock);
    }

    public synchronized void start() {
        // Only one thread runs at a time; shutdown clears it so a later start can launch another.
        if (thread == null) {
            running = true;
            thread = new Thread(new Runnable() {
                public void run() {
                    releaseDueLocks();
                }
            }, "AutoReleaseLockPool");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops the releasing thread; locks still registered stay held.
     */
    public void shutdown() throws InterruptedException {
        Thread stopping;
        synchronized (this) {
            running = false;
            stopping = thread;
            thread = null;
            notifyAll();
        }
        // join runs outside the monitor because the thread needs the monitor to leave wait and see
        // running false.
        if (stopping != null) {
            stopping.join();
        }
    }

    private void releaseDueLocks() {
        while (true) {
            List<Lock> due = new ArrayList<Lock>();
            synchronized (this) {
                long next = Long.MAX_VALUE;
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<Lock, Date>> itr = releaseDates.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry<Lock, Date> entry = itr.next();
                    long time = entry.getValue().getTime();
                    // E.g. at now 1000 with dates 900 and 1500, the first lock is due and next
                    // becomes 1500.
                    if (time <= now) {
                        due.add(entry.getKey());
                        itr.remove();
                    }
                    else {
                        next = Math.min(next, time);
                    }
                }
                if (due.isEmpty()) {
                    // Stopping is checked only when nothing is due, so locks already due are
                    // released first.
                    if (!running) {
                        return;
                    }
                    try {
                        if (next == Long.MAX_VALUE) {
                            wait();
                        }
                        else {
                            // next is later than now, so the wait is at least one millisecond,
                            // never the endless wait(0); the example waits 500.
                            wait(next - now);
                        }
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            // Releasing outside the monitor keeps register and unregister calls from blocking on a
            // slow release.
            for (Lock lock : due) {
                // Each release is guarded so one that throws does not stop the rest or end the
                // thread.
                try {
                    log.info("Releasing expired lock " + lock);
                    lock.release();
                }
                catch (Throwable t) {
                    log.error("Failed to release expired lock " + lock + ": " + t, t);
                }
            }
        }
    }
}
