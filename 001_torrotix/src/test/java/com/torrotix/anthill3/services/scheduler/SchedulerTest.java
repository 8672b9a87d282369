/*
 * Checks that adding a second one-time event under a name that is still pending stores a second
 * job and trigger rather than replacing or rejecting the first.
 */
package com.torrotix.anthill3.services.scheduler;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * The scheduler of this JVM, on Quartz's in-memory store; nothing is persisted.
 */
public class SchedulerTest {

    /**
     * Shuts the shared scheduler down after each test, so the scheduler a test started does not
     * keep running after it.
     */
    @After
    public void shutdown() throws Exception {
        Scheduler.getInstance().shutdown();
    }

    @Test
    public void aOneTimeEventWhoseNameIsStillPendingIsScheduledUnderANewName() throws Exception {
        Scheduler scheduler = Scheduler.getInstance();
        Runnable event = new Runnable() {
            public void run() {
            }
        };
        // 3600000 ms is one hour, so neither event can fire and leave the store before the counts
        // are read.
        Date inAnHour = new Date(System.currentTimeMillis() + 3600000L);
        scheduler.addOneTimeEvent("Workflow [1], Job [2]", event, inAnHour);
        scheduler.addOneTimeEvent("Workflow [1], Job [2]", event, inAnHour);

        org.quartz.Scheduler quartz = (org.quartz.Scheduler) scheduler.getImplementation();
        // The implementation behind the wrapper is the Quartz scheduler; two job names and two
        // trigger names in ONE_TIME_GROUP show the second add got a name of its own.
        assertEquals(2, quartz.getJobNames(Scheduler.ONE_TIME_GROUP).length);
        assertEquals(2, quartz.getTriggerNames(Scheduler.ONE_TIME_GROUP).length);
    }
}
