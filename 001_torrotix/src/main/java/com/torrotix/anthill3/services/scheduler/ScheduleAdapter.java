package com.torrotix.anthill3.services.scheduler;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.commons.service.ClassServiceLoader;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Schedule adaptors convert an AnthillObject's triggering
 * mechanism into a scheduler-specific format and does any
 * customization necessary to get the desired functionality.
 */
public abstract class ScheduleAdapter {
    
    private Scheduler scheduler = null;
    
    private Handle scheduleHandle = null;

    /**
     * Creates and adapter for the given schedule.
     */
    public static ScheduleAdapter create(Schedule obj) throws AnthillException {
        ScheduleAdapter result = null;

        // The adapter implementation is chosen by the schedule's runtime class, so each kind of
        // Schedule resolves to its own ScheduleAdapter service.
        ClassServiceLoader loader = ClassServiceLoader.getInstance(obj.getClass());
        if (loader == null) {
            throw new NullPointerException("unable to get ClassService loader for schedule");
        }
        
        Object service = loader.loadService(ScheduleAdapter.class);
        if (service == null) {
            throw new NullPointerException("unable to load ScheduleAdapter service");
        }
        // The loaded service is checked before the cast, so a wrongly registered service fails
        // here with a clear message rather than at the cast.
        if (service instanceof ScheduleAdapter == false) {
            throw new ClassCastException("service is not a ScheduleAdapter");
        }
        
        result = (ScheduleAdapter)service;
        
        // Scheduler and schedule are set here, but adapt() is not called; the caller must call it
        // (Scheduler.add does so immediately).
        result.setScheduler(Scheduler.getInstance());
        result.setSchedule(obj);

        return result;
    }


    /**
     * Specify the scheduler instance to associate with this schedule adapter.
     * 
     * @param scheduler the '''Scheduler''' to have this adaptor help work with.
     */
    public void setScheduler(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler is null");
        }
        this.scheduler = scheduler;
    }    


    /**
     * Converts the given scheduled object into a schedulable entity, 
     * if conversion is necessary.
     * 
     * @throws AnthillException 
     */
    protected abstract void adapt() throws AnthillException;


    /**
     * Remove this adapter from the scheduled tasks.
     */
    public abstract void unschedule();    

    
    /**
     * Get the schedule object represented by this adapter.
     */
    public Schedule getSchedule() {
        // Throws NullPointerException if setSchedule was never called, since the handle starts out
        // null.
        return (Schedule) scheduleHandle.dereference();
    }

    
    /**
     * Get the handle to the schedule object represented by this adapter.
     */
    protected Handle getScheduleHandle() {
        return scheduleHandle;
    }


    /**
     * Get the scheduler instance in use.
     */
    protected Scheduler getScheduler() {
        return scheduler;
    }
    
    
    /**
     * Set the schedule object represented by this adapter.
     */
    protected void setSchedule(Schedule obj) {
        // Only a Handle to the schedule is stored; getSchedule resolves it on every call.
        scheduleHandle = new Handle(obj);
    }

    
    /**
     * This is the name of the key in the map
     */
    public static final String SCHEDULE_HANDLE = "schedule-handle";
    
    
    /**
     * The quartz job that is executed when the timer fires
     * 
     */
    public static class QuartzJob implements Job {
        
        private static final Logger log = Logger.getLogger(QuartzJob.class);
        
        public void execute(JobExecutionContext context)
        throws JobExecutionException {
            // Every failure, including missing or wrong job data, is logged and swallowed, so
            // Quartz never receives a JobExecutionException from this job.
            try {
                if (context == null) {
                    throw new NullPointerException("context is null");
                }
                
                JobDetail detail = context.getJobDetail();        
                if (detail == null) {
                    throw new NullPointerException("detail is null");
                }
                
                JobDataMap data = detail.getJobDataMap();
                if (data == null) {
                    throw new NullPointerException("data is null");
                }
                
                // The job data must hold a Handle under SCHEDULE_HANDLE; any adapter that
                // schedules QuartzJob has to put it there.
                Object scheduleHandleObject = data.get(SCHEDULE_HANDLE);
                if (scheduleHandleObject == null) {
                    throw new NullPointerException("SCHEDULE_HANDLE object is null");
                }
                else if (scheduleHandleObject instanceof Handle == false) {
                    throw new ClassCastException("SCHEDULE_HANDLE object is not an instance of Handle");
                }
                
                Handle scheduleHandle = (Handle)scheduleHandleObject;
                
                // A new ScheduleRunnable is built for each firing and runs on the Quartz worker
                // thread.
                ScheduleRunnable runner = new ScheduleRunnable(scheduleHandle);
                
                runner.run();
            }
            catch (Throwable t) {
                log.error("Failure in scheduler thread", t);
            }
        }
    }
}
