package com.torrotix.anthill3.domain.schedule.interval;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.services.scheduler.ScheduleAdapter;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

/**
 * Puts an IntervalSchedule into Quartz as a trigger that repeats every buildInterval minutes and
 * runs ScheduleAdapter.QuartzJob. With a start time the firings line up on it (a start of 7:05
 * with 60 minutes fires at 8:05, 9:05, ...); without one the first firing is one interval from now.
 * Named in class-services.xml as the ScheduleAdapter service of IntervalSchedule.
 */
public class IntervalScheduleAdapter extends ScheduleAdapter {

    private static final Logger log = Logger.getLogger(IntervalScheduleAdapter.class);

    private static final long MILLIS_PER_MINUTE = 60L * 1000L;

    /** The names the job and trigger were scheduled under; a later rename does not change them. */
    private String jobName = null;
    private String triggerName = null;
    private String triggerGroup = null;

    public IntervalScheduleAdapter() {
        super();
    }

    @Override
    protected void adapt() throws AnthillException {
        IntervalSchedule schedule = (IntervalSchedule) getSchedule();
        long interval = schedule.getBuildInterval() * MILLIS_PER_MINUTE;

        jobName = schedule.getJobName();
        triggerName = schedule.getTriggerName();
        triggerGroup = schedule.getTriggerGroup();

        JobDataMap data = new JobDataMap();
        data.put(SCHEDULE_HANDLE, getScheduleHandle());
        JobDetail detail = new JobDetail(jobName, triggerGroup, QuartzJob.class);
        detail.setJobDataMap(data);

        SimpleTrigger trigger = new SimpleTrigger(triggerName, triggerGroup, jobName, triggerGroup,
                getFirstFireTime(schedule.getStartTime(), interval, new Date()), null,
                SimpleTrigger.REPEAT_INDEFINITELY, interval);

        try {
            getQuartzScheduler().scheduleJob(detail, trigger);
        }
        catch (SchedulerException e) {
            throw new AnthillException("Unable to schedule '" + schedule.getName() + "'", e);
        }
    }

    @Override
    public void unschedule() {
        if (jobName != null) {
            try {
                // deleting the job removes its trigger too
                getQuartzScheduler().deleteJob(jobName, triggerGroup);
            }
            catch (SchedulerException e) {
                log.error("Unable to unschedule job '" + jobName + "'", e);
            }
            jobName = null;
        }
    }

    /**
     * The first firing after now: the start time of today moved on by whole intervals, or one
     * interval from now when there is no start time.
     */
    static Date getFirstFireTime(String startTime, long interval, Date now) {
        if (startTime == null) {
            return new Date(now.getTime() + interval);
        }
        int colon = startTime.indexOf(':');
        Calendar start = Calendar.getInstance();
        start.setTime(now);
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.substring(0, colon).trim()));
        start.set(Calendar.MINUTE, Integer.parseInt(startTime.substring(colon + 1).trim()));
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        long first = start.getTimeInMillis();
        if (first <= now.getTime()) {
            first += ((now.getTime() - first) / interval + 1) * interval;
        }
        return new Date(first);
    }

    private Scheduler getQuartzScheduler() {
        return (Scheduler) getScheduler().getImplementation();
    }
}
