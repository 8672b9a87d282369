/*
 * Polls a file-system source for changes and holds off until no change has arrived within the
 * quiet period. Each pass sleeps until the window's end time, runs a changelog step from the start
 * time to the end time, and asks areThereAnyRevisions whether the session's summary shows changes;
 * that call also lifts the shared latest change time. If the newest change falls inside the quiet
 * period, the window slides forward and the loop repeats; otherwise it stops and records the end
 * time as the job result.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.StepBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.Step;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This job delegate is for use only with file source configs
 *
 */
public class FileSystemJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
   private static final Logger log = Logger.getLogger(FileSystemJobDelegate.class.getName());
     
   /**
    * Runs in the calling thread and blocks through every sleep; an interrupt ends the loop early,
    * and the unit of work is still committed.
    */
   public void perform()
    throws Throwable {
     
        UnitOfWork uow = UnitOfWork.getCurrent();
        BuildProfile profile = getProfile();
        // The cast throws ClassCastException if the profile's source config is not a file source.
        FileSourceConfig sourceConfig = (FileSourceConfig) profile.getSourceConfig();
        long quietPeriod = getQuietPeriod();
        List stepList = new ArrayList();
        boolean isDone = false;
        
        // A start time of zero means no lower bound, so it is left off the changelog step rather
        // than passed as the epoch.
        long startTime = 0;
        long endTime = System.currentTimeMillis();
        
        // configure the start and end date
        if (getStartDate() != null) {
            startTime = getStartDate().getTime();
        }
        if (getWorkspaceDate() != null) {
            endTime = getWorkspaceDate().getTime();
        }

        try {
            while (!isDone) {
                // calculate how long to sleep
                long currentTime = System.currentTimeMillis();
                // A zero or negative value means the end time has already passed, so the steps run
                // at once.
                long sleepTime = endTime - currentTime;
                if (sleepTime > 0) {
                    log.debug("Sleeping for " + sleepTime + " ms");
                    Thread.sleep(sleepTime);
                }

                // execute the getChangeLog step
                GetChangelogStepConfig changelogStep = GetChangelogStepConfig.create(sourceConfig.getClass());
                if (startTime != 0) {
                    changelogStep.setStartDate(new Date(startTime));
                }
                // Publishes the window end through WorkspaceDate before the steps execute.
                WorkspaceDate.setDate( new Date(endTime) );
                
                stepList.add(changelogStep);

                // execute all the steps in the list
                for (int i = 0; i < stepList.size(); i++) {
                    StepConfig stepConfig = (StepConfig) stepList.get(i);
                    Step step = StepBuilder.create(stepConfig);
                    step.setAgent(getAgent());
                    getExecutor().execute(step, stepConfig.getName());
                }

                // The check reads the source config from the executor's job trace, not from the
                // profile cast above. When it reports nothing, the loop ends here and, through
                // continue, skips clearing the list and writing the job result.
                if (!areThereAnyRevisions(getExecutor().getSession(), 
                        getExecutor().getJobTrace().getBuildProfile().getSourceConfig())) {
                    isDone = true;
                    continue;
                }
                else {
                    long latestChangeTime = getLatestChangeTime();
                    // Example: endTime 10000, quietPeriod 3000 and a latest change at 8000 give
                    // 11000 > 10000, so the next pass covers 8000 to 11000 after sleeping until
                    // 11000. A latest change at 6000 gives 9000, which does not exceed 10000, so
                    // the loop ends.
                    if (latestChangeTime + quietPeriod > endTime) {
                        // at least one change since the job started so delay
                        // starting the job for quietPeriod past the last
                        // change.
                        startTime = latestChangeTime;
                        endTime = latestChangeTime + quietPeriod;
                    }
                    else {
                        // No changes during the quiet period. Kick it off...
                        isDone = true;
                    }
                }
                // Cleared so the next pass runs only its freshly created changelog step.
                stepList.clear();

                // Note the quiet period end time
                getExecutor().getJobTrace().setProperty(JOB_RESULT, String.valueOf(endTime));
            }
        }
        catch (InterruptedException ie) {
            log.debug("Job was interrupted!");
        }
        finally {
            uow.commit();
        }
    }
    
    public void includeAdditionalSteps(List stepList) {
    }
    
    
    /**
     * Returns true only when the file source's summary has changes and a latest change time after
     * the epoch; the shared time only moves forward.
     */
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {

        boolean result = false;
        long latestChangeTime = 0;

        if (sourceConfig instanceof FileSourceConfig) {
            FileSourceConfig source = (FileSourceConfig) sourceConfig;
            // Get the change summary
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);

            // If a summary is available for this source
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                // Save latest change time
                if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            if (latestChangeTime == 0) {
                result = false;
            } 
            else if (getLatestChangeTime() < latestChangeTime) {
                setLatestChangeTime(latestChangeTime);
            }
        }

        return result;
    }    

}
