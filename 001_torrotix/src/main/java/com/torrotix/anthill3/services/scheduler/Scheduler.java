package com.torrotix.anthill3.services.scheduler;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.schedule.ScheduleFactory;
import com.torrotix.anthill3.persistence.UnitOfWorkClosingRunnable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Scheduler for actions related to the domain objects of anthill.
 */
public class Scheduler {
    
    private static final Logger log = Logger.getLogger(Scheduler.class.getName());
    
    private static Scheduler instance = null;
    
    public static final String ONE_TIME_GROUP = "One-Time Event Group";
    
    
    /**
     * Get a global scheduler instance for the server.
     * 
     * @return the current instance of the scheduler.
     */
    public synchronized static Scheduler getInstance() 
    throws AnthillException {
        // Created lazily on first use; the synchronized static method ensures only one instance.
        if (instance == null) {
            instance = new Scheduler();
        }
        
        return instance;
    }
    
    
    private org.quartz.Scheduler quartzScheduler = null;
    
    /**
     * Maps schedule id to its current adapter. It is only read or changed inside synchronized
     * methods.
     */
    private Map<Long, ScheduleAdapter> scheduleAdapterMap = null;
    
    
    /**
     * Create a new scheduler.
     */
    private Scheduler()
    throws AnthillException {
        scheduleAdapterMap = new HashMap<Long, ScheduleAdapter>();
        
        try {
            SchedulerFactory schedulerFactory = new StdSchedulerFactory();
            // The Quartz scheduler obtained here fires nothing until start() is called.
            quartzScheduler = schedulerFactory.getScheduler();
        }
        catch (SchedulerException e) {
            throw new AnthillException("Error getting scheduler instance", e);
        }
    }
    
    
    /**
     * Get the underlying implementation of the schedule instance
     * 
     * @return the object representing the implemented scheduler
     */
    public Object getImplementation() {
        return quartzScheduler;
    }
    
    
    /**
     * Adds a schedule to be run. If the schedule has already been added, its previous
     * adapter is unscheduled and replaced.
     * 
     * @param schedule the schedule to add to this scheduler.
     */
    public synchronized void add(Schedule schedule) 
    throws AnthillException {
        if (schedule == null) {
            throw new NullPointerException("schedule is null");
        }
        
        Long id = schedule.getId();
        if (id == null) {
            throw new NullPointerException("schedule id is null");
        }
        
        // remove the old adaptor for the schedule
        ScheduleAdapter oldAdapter = scheduleAdapterMap.get(id);
        if (oldAdapter != null) {
            try {
                quartzScheduler.pause();
                oldAdapter.unschedule();
                scheduleAdapterMap.remove(id);
            }
            catch (SchedulerException e) {
                throw new AnthillException("error pausing scheduler", e);
            }
        }
        
        // create the new adapter and get it scheduled
        try {
            ScheduleAdapter adapter = ScheduleAdapter.create(schedule);
            adapter.adapt();
            scheduleAdapterMap.put(id, adapter);
        }
        finally {
            // Restarts Quartz after the pause above, and also whenever it was already paused for
            // any other reason.
            startIfPaused();
        }
    }
    
    
    public synchronized void addOneTimeEvent(String eventName, Runnable event, Date time)
    throws AnthillException {
        if (eventName == null) {
            throw new IllegalArgumentException("Event Name is required");
        }
        
        if (event == null) {
            throw new IllegalArgumentException("Event is required");
        }
        
        if (time == null) {
            throw new IllegalArgumentException("Event Time is required");
        }
        
        // The event name serves as both trigger and job name in ONE_TIME_GROUP; the trigger fires
        // once, at the given time.
        SimpleTrigger quartzTrigger = 
            new SimpleTrigger(eventName, ONE_TIME_GROUP, time);
        
        JobDataMap quartzData = new JobDataMap();
        quartzData.put(OneTimeQuartzJob.RUNNABLE, event);
        
        JobDetail quartzDetail =
            new JobDetail(eventName, ONE_TIME_GROUP, OneTimeQuartzJob.class);
        quartzDetail.setJobDataMap(quartzData);

        try {
            quartzScheduler.pause();
            quartzScheduler.scheduleJob(quartzDetail, quartzTrigger);
        }
        catch (ObjectAlreadyExistsException e) {
            // On a name clash the job and trigger are retried as "name - " plus the current
            // milliseconds. A renamed job can no longer be removed by calling removeOneTimeEvent
            // with the original name.
            String newName = quartzDetail.getName() + " - " + System.currentTimeMillis();
            quartzDetail.setName(newName);
            quartzTrigger.setName(newName);
            quartzTrigger.setJobName(newName);
            try {
                quartzScheduler.scheduleJob(quartzDetail, quartzTrigger);
            }
            catch (SchedulerException ee) {
                throw new AnthillException("Error scheduling one-time event", ee);
            }
        }
        catch (SchedulerException e) {
            throw new AnthillException("Error scheduling one-time event", e);
        }
        finally {
            // Runs on success and on failure so Quartz is not left paused. An exception thrown
            // here replaces any earlier one.
            startIfPaused();
        }
    }
    
    /**
     * Starts Quartz again if it is paused.
     */
    private void startIfPaused()
    throws AnthillException {
        try {
            if (quartzScheduler.isPaused()) {
                quartzScheduler.start();
            }
        }
        catch (SchedulerException e) {
            throw new AnthillException("error restarting scheduler");
        }
    }
    
    
    public synchronized boolean removeOneTimeEvent(String eventName)
    throws AnthillException {
        try {
            // Returns false when no job with this name exists in ONE_TIME_GROUP.
            return quartzScheduler.deleteJob(eventName, ONE_TIME_GROUP);
        }
        catch (SchedulerException e) {
            throw new AnthillException("Error removing one-time event", e);
        }
    }
    
    
    /**
     * Remove a schedule from being run. If the schedule has not been added, do nothing.
     * 
     * @param id the id of the schedule to remove from this scheduler.
     */
    public synchronized void remove(Long id) {
        if (id == null) {
            throw new NullPointerException("schedule id is null");
        }
        
        // The id is removed from the map before unscheduling; an unknown id does nothing.
        ScheduleAdapter adapter = scheduleAdapterMap.remove(id);
        if (adapter != null) {
            adapter.unschedule();
        }
    }
    
    
    /**
     * Determines if this scheduler includes the schedule.
     * 
     * @param schedule the schedule to search for in this scheduler
     * @return true if the scheduler contains this timer, false otherwise
     */
    public synchronized boolean contains(Schedule schedule) {
        if (schedule == null) {
            throw new NullPointerException("schedule is null");
        }
        
        Long id = schedule.getId();
        if (id == null) {
            throw new NullPointerException("schedule id is null");
        }
        
        return scheduleAdapterMap.containsKey(id);
    }
    

    /**
     * Adds all active persisted schedules and starts the scheduler.
     */
    public void start()
    throws AnthillException {
        // Not synchronized; each add() takes the lock on its own. A schedule that fails to add is
        // only logged, and the remaining schedules are still added.
        try {
            ScheduleFactory schedFactory = ScheduleFactory.getInstance();
            Schedule[] scheduleArray = schedFactory.restoreAll();
            
            for (int i = 0; i < scheduleArray.length; i++) {
                Schedule schedule = scheduleArray[i];
                
                if (schedule.isActive()) {
                    try {
                        add(schedule);
                    }
                    catch (Exception e) {
                        log.error("Unable to initialize schedule '" + scheduleArray[i].getName() + "'", e);
                    }
                }
            }
        }
        catch (PersistenceException e) {
            // If restoring fails, Quartz is still started below, with no schedules.
            log.error("Unable to initialize schedules because an error occurred restoring them from persistence.", e); 
        }
        
        try {
            // Quartz is started only after the restored schedules have been added.
            quartzScheduler.start();
        }
        catch (SchedulerException e) {
            throw new AnthillException("Unable to start the Scheduler", e);
        }
    }
    
    
    /**
     * Shuts down the underlying scheduler, ignoring any scheduler error.
     */
    public void shutdown() {
        try {
            quartzScheduler.shutdown();
        }
        catch (SchedulerException e) {
            // nothing to do
        }
    }
    
    
    public static class OneTimeQuartzJob implements Job {
        
        private static final Logger log = Logger.getLogger(OneTimeQuartzJob.class.getName());
        
        /**
         * Private, so only this class can fill the job data entry that execute reads.
         */
        private static final String RUNNABLE = "runnable";
        
        public void execute(JobExecutionContext context)
        throws JobExecutionException {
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
            
            // Unlike QuartzJob, failures here are not caught and propagate to Quartz.
            Object runnableObject = data.get(RUNNABLE);
            if (runnableObject == null) {
                throw new NullPointerException("RUNNABLE object is null");
            }
            else if (runnableObject instanceof Runnable == false) {
                throw new ClassCastException("RUNNABLE object is not an instance of Runnable");
            }
            
            Runnable runnable = (Runnable) runnableObject;
            
            log.trace("Firing runnable: " + runnable);
            
            UnitOfWorkClosingRunnable uowRunnable = new UnitOfWorkClosingRunnable(runnable);
            uowRunnable.run();
        }
    }
}
