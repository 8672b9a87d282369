package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.plugin.PluginSourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.StepBuilder;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.path.var.WorkDirImplVar;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Delegate for a Plugin based SourceControl.
 */
public class SourcePluginRevisionCheckJobDelegate extends RevisionCheckJobDelegate {
    private static final Logger log = Logger.getLogger(SourcePluginRevisionCheckJobDelegate.class);
    
    /**
     * Adds no steps here; perform builds and runs the quiet period step for each source itself.
     */
    @Override
    public void includeAdditionalSteps(List<StepConfig> stepList) {
    }
    
    /**
     * Check if there are any revisions to use
     * @param session The job session.
     * @param sourceConfig The source config.
     * @return false if there are no revisions, true otherwise
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        // Reads the trace of the step perform has just run, so this must follow executor.execute.
        // getLast throws IllegalArgumentException when no step trace exists yet.
        JobTrace jt = getExecutor().getJobTrace();
        StepTrace st = getLast(jt.getStepTraceArray());
        
        String timeStr = st.getProperty("latest-change");
        if (timeStr != null) {
            try {
                // An unparsable value is logged and ignored, yet the method still returns true
                // because the property was present. The stored latest change time only moves
                // forward.
                long time = Long.valueOf(timeStr);
                if (getLatestChangeTime() < time) {
                    setLatestChangeTime(time);
                }
            }
            catch (NumberFormatException e) {
                log.error(e, e);
            }
        }
        
        // no time means there was no result.
        return timeStr != null;
    }

	@Override
	public void perform() throws Throwable {
		UnitOfWork uow = UnitOfWork.getCurrent();
		BuildProfile profile = getProfile();    
	    PluginSourceConfig sourceConfig = (PluginSourceConfig) profile.getSourceConfig();
	    StepExecutor executor = getExecutor();
	    Session session = executor.getSession();
	    
	    assertAgentIsOnline(profile.getProject().getQuietPeriodConfig());
	    
	    // determine the start time based on the quiet period and
	    // the current time
	    //
	    long quietPeriodLength = getQuietPeriod();
	    long endTime = System.currentTimeMillis();
	    // A workspace date, when set, replaces the current time as the end of the window.
	    if (getWorkspaceDate() != null) {
	        endTime = getWorkspaceDate().getTime();
	    }
	    
	    // Example: a 60000 ms quiet period and endTime 1000000 give startTime 940000.
	    long startTime = endTime - quietPeriodLength;
	    
	    if (getStartDate() != null) {
	        // An earlier schedule start date widens the window back to that date; a later one
	        // never narrows it.
	        startTime = Math.min(startTime, getStartDate().getTime());
	    }
	    
	    try {
            // prepare to run steps
            //
            String workDirPath = ParameterResolver.resolve(sourceConfig.getWorkDirScript().getPathScript());
            // Set before any step runs so the quiet period steps see the resolved work directory.
            WorkDirPath.setPath(new WorkDirImplVar(workDirPath, true));
            
            PropertyValueGroup[] sources = sourceConfig.getSourcePropertyValueGroups();

            boolean isDone = false;
            
            // Each pass checks every source over startTime..endTime. A pass ends the loop only if
            // no source shows a change inside the last quiet period.
            while (!isDone) {
                // calculate time to sleep until the end of the quiet period
                //
                long currentTime = System.currentTimeMillis();
                long sleepTime = endTime - currentTime;
                // No sleep when the window end has already passed, as with a workspace date in the
                // past.
                if (sleepTime > 0) {
                    log.debug("Sleeping for " + sleepTime + " ms");
                    Thread.sleep(sleepTime);
                }
                
                // Reset on every pass; only a change inside the quiet period sets it back to
                // false.
                isDone = true;
                
                WorkspaceDate.setDate(new Date(endTime));
                
                for (PropertyValueGroup source : sources) {
                    StepConfig qpStepConfig = createQuietPeriodStepConfig(source, startTime, endTime);
                    
                    // make the step do the actual work
                    //
                    Step step = StepBuilder.create(qpStepConfig);
                    step.setAgent(getAgent());
                    step.setTimeout(getTimeout());
                    executor.execute(step, "Check For QuietPeriod " + source.getName());
    
                    // check if there are any revisions in the quiet period
                    //
                    boolean revisionsFound = areThereAnyRevisions(session,
                                                                  sourceConfig);
                    
                    if (revisionsFound) {
                        long latestRevisionTime = getLatestChangeTime();
                        
                        // Example: quiet period 60000, endTime 1000000 and a change at 980000,
                        // which is above 940000. The window moves to 980000..1040000 and the loop
                        // sleeps again.
                        boolean changeWithinQP = latestRevisionTime > endTime - quietPeriodLength;
                        
                        if (changeWithinQP) {
                            startTime = latestRevisionTime;
                            endTime = startTime + quietPeriodLength;
                            isDone = false;
                            // Skips the remaining sources; the next pass checks every source again
                            // with the new window.
                            break;
                        }
                    }
                }
	        }
         
            // The job result is the window end time. It is written only when a change was recorded
            // and is not before the start date; otherwise job-result stays unset.
            if (isLatestChangeAfterStartDate()) {
                // update the job result
                //
                JobTrace jt = executor.getJobTrace();
                jt.setProperty("job-result", 
                               String.valueOf(endTime));
            }
	    }
		catch (InterruptedException ie) {
		    log.debug("Job was interrupted!");
		    // Rethrown so the job stops; the commit in finally still runs.
		    throw ie;
		}
		finally {
			// Runs on every exit, including thrown errors.
			uow.commit();
		}
	}
	
	/**
	 * Create a step config suitable for getting data for the quiet period.
	 * 
	 * @param source the source
	 * @param startTime the start time
	 * @param endTime the end time
	 * @return a new quiet period step config
	 */
	protected StepConfig createQuietPeriodStepConfig(PropertyValueGroup source,
	                                                 long startTime,
	                                                 long endTime) 
	throws PersistenceException {
	    
	    StepType stepType = getQuietPeriodStepType(source);
	    StepTypeStepConfig stepConfig = new StepTypeStepConfig(stepType);
	    stepConfig.setStepPropertyValue("startDate", startTime);
	    stepConfig.setStepPropertyValue("endDate", endTime);
	    // A null source id throws NullPointerException here.
	    stepConfig.setStepPropertyValue("source", source.getId().longValue());
	    
	    // Keeps the workspace date equal to the end date given to this step.
	    WorkspaceDate.setDate(new Date(endTime));
        
	    return stepConfig;
	}
	
	/**
	 * Get the step type that represents a quiet period.
	 * 
	 * @param source the source that is bound to the step
	 * @return the step type
	 */
	protected StepType getQuietPeriodStepType(PropertyValueGroup source) 
	throws PersistenceException {
        // Throws ClassCastException if the source's plugin is not a SourceControlPlugin.
        SourceControlPlugin plugin = (SourceControlPlugin) source.getPlugin();
	    
	    StepType stepType = plugin.getChangelogQuietPeriodStepType();
	    return stepType;
	}
	
	/**
     * @return Whether the latest change is after the schedule start date.
     */
	protected boolean isLatestChangeAfterStartDate() {
	    long latestChangeTime = getLatestChangeTime();
	    
	    // Zero means no change time was ever recorded.
	    if (latestChangeTime == 0) {
	        return false;
	    }
	    
	    Date latestChangeDate = new Date(latestChangeTime);
	    
	    Date startDate = getStartDate();
	    
	    // The check is strict, so a change exactly at the start date counts as after it. With no
	    // start date, any recorded change counts.
	    if (startDate != null && 
            latestChangeDate.before(startDate)) {
	        return false;
	    }
	    
	    return true;    
	}
	
	/**
	 * @return the last element in an array.
	 */
	<T> T getLast(T[] values) {
	    if (values.length == 0) {
	        throw new IllegalArgumentException("Array is empty");
	    }
	    return values[values.length - 1];
	}
}
