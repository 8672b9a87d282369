/*
 * Clears the java.beans.Introspector caches on a schedule so that cached bean info does not build
 * up. A daemon single-thread executor runs the flush at a fixed delay, 30000 ms by default or set
 * by a system property, unless another system property disables it. stop() ends the schedule.
 */
package com.torrotix.anthill3.main.server;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.beans.Introspector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class BeansIntrospectorCleaner {

    private static final Logger log = Logger.getLogger(BeansIntrospectorCleaner.class);

    /**
     * Boolean.getBoolean reads the system property named after this class plus ".disabled", and is
     * true only for the value "true".
     */
    private static final boolean disabled = 
        Boolean.getBoolean(BeansIntrospectorCleaner.class.getName() + ".disabled");

    private static final int intervalMillis = 
        Integer.getInteger(BeansIntrospectorCleaner.class.getName() + ".intervalMillis", 30000);

    
    private final ScheduledExecutorService executor;
    private final Runnable flushTask;
    
    public BeansIntrospectorCleaner() {
        flushTask = new Runnable() {
            public void run() {
                try {
                    Introspector.flushCaches();
                    if (log.isDebugEnabled()) {
                        log.debug("java.beans.Introspector cache flushed");
                    }
                }
                catch (Exception e) {
                    log.error("Failure flushing java.beans.Introspector cache: " + e.getMessage(), e);
                }
            }
        };
        if (disabled) {
            // With no executor, no flushing happens and stop() does nothing.
            executor = null;
        }
        else {
            executor =
                Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory("BeansIntrospectorCleaner", NamedThreadFactory.ThreadMode.DAEMON));
            // The first flush comes one interval after construction, and each later one comes one
            // interval after the previous flush ends.
            executor.scheduleWithFixedDelay(flushTask, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

}
