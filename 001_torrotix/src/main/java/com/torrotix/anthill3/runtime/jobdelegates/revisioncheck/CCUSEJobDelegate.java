/*
 * Revision check for UCM snapshot ClearCase configs that repeats a changelog pass over a time
 * window until the newest change is at least a quiet period older than the window end. Every pass
 * may also include a populate-workspace step chosen by the view strategy. A config building from a
 * child stream skips the changelog and stops after one pass. perform reads the profile's source
 * config once, runs the pass's steps, and then uses areThereAnyRevisions to decide whether the
 * window must grow. getSourceConfig and createPopulateStepConfig supply the config and the step to
 * includeAdditionalSteps.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCUCMSnapshotStrategyEnum;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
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
 * The delegate for analyzing UCM Clear Case Snapshot Source configurations. 
 */
public class CCUSEJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    private static final Logger log = Logger.getLogger(CCUSEJobDelegate.class.getName());

    /**
     * Runs the revision check steps until no new changes arrive within the quiet period.
     */
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();
        BuildProfile profile = getProfile();
        
        // Requires the profile's source config to be this ClearCase type; any other type fails
        // here with ClassCastException.
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) profile.getSourceConfig();
        // Picks the changelog step type from this, not from the config's runtime class.
        Class<? extends ClearCaseSourceConfig> sourceConfigType = sourceConfig.getSourceConfigType();
        long quietPeriod = getQuietPeriod();
        
        List<StepConfig> stepList = new ArrayList<StepConfig>();
        
        boolean isDone = false;
        // 0 means no lower bound, so the first changelog step gets no start date.
        long startTime = 0;
        long endTime = System.currentTimeMillis();
        
        if (getStartDate() != null) {
            startTime = getStartDate().getTime();
        }
        
        if (getWorkspaceDate() != null) {
            endTime = getWorkspaceDate().getTime();
        }
        
        try {
            while (!isDone) {
                long currentTime = System.currentTimeMillis();
                
                // Blocks until the window end is reached; on a first pass with no workspace date,
                // the end is roughly now, so there is no wait.
                long sleepTime = endTime - currentTime;
                if (sleepTime > 0) {
                    log.debug("Sleeping for " + sleepTime + " ms");
                    Thread.sleep(sleepTime);
                }
                
                // Called on each pass, so with CREATE_ONCE or ALWAYS_CREATE every pass's list
                // holds a populate step.
                includeAdditionalSteps(stepList);
                
                // A child-stream build adds no changelog step and does not set the workspace date.
                if (!sourceConfig.getBuildingFromChildStream()) {
                    // add get-cl
                    GetChangelogStepConfig changelogStep = GetChangelogStepConfig.create(sourceConfigType);
                    if (startTime != 0) {
                        changelogStep.setStartDate(new Date(startTime));
                    }
                    
                    WorkspaceDate.setDate(new Date(endTime));
                    
                    stepList.add(changelogStep);
                }
                
                // Each step runs in list order on the job's agent, with no pre-condition check.
                for (StepConfig stepConfig : stepList) {
                    Step step = StepBuilder.create(stepConfig);
                    step.setAgent(getAgent());
                    
                    getExecutor().execute(step, stepConfig.getName());
                }
                
                if (!areThereAnyRevisions(getExecutor().getSession(), 
                        getExecutor().getJobTrace().getBuildProfile().getSourceConfig())) {
                    isDone = true;
                } else {
                    long latestChangeTime = getLatestChangeTime();
                    // With a quiet period of 60,000 ms and a window end of 100,000, a latest
                    // change at 70,000 moves the window to 70,000–130,000 for another pass, while
                    // a change at 30,000 ends the loop.
                    if (latestChangeTime + quietPeriod > endTime) {
                        startTime = latestChangeTime;
                        endTime = latestChangeTime + quietPeriod;
                    } else {
                        isDone = true;
                    }
                    
                    // Cleared so the next pass does not rerun this pass's steps alongside the
                    // newly added ones.
                    stepList.clear();
                    // Records the current window end; a pass that finds no changes writes nothing.
                    getExecutor().getJobTrace().setProperty("job-result", String.valueOf(endTime));
                    
                    // A child-stream build always stops after the first pass. Its job-result is
                    // the workspace date, when one is set, rather than the window end.
                    if (sourceConfig.getBuildingFromChildStream()) {
                        isDone = true;
                        if (getWorkspaceDate() != null) {
                            getExecutor().getJobTrace().setProperty("job-result", String.valueOf(getWorkspaceDate().getTime()));
                        }
                    }
                }
                
            }
            
        } catch (InterruptedException ie) {
            // An interrupt ends the loop without rethrowing, so perform returns normally after the
            // commit in finally.
            log.debug("Job was interrupted!");
            // Nothing to do
        } finally {
            uow.commit();
        }
    }

    /**
     * Add the populate-workspace step according to the view strategy.
     */
    public void includeAdditionalSteps(List<StepConfig> stepList) {
        ClearCaseSourceConfig sourceConfig = getSourceConfig();
        CCUCMSnapshotStrategyEnum snapshotStragety = sourceConfig.getViewStrategy();
        // CREATE_ONCE and ALWAYS_CREATE both add one populate step; USE_EXISTING adds none.
        if (snapshotStragety == CCUCMSnapshotStrategyEnum.CREATE_ONCE) {
            stepList.add(createPopulateStepConfig());
        } else if (snapshotStragety == CCUCMSnapshotStrategyEnum.ALWAYS_CREATE) {
            stepList.add(createPopulateStepConfig());
        } else if (snapshotStragety == CCUCMSnapshotStrategyEnum.USE_EXISTING) {
            
        } else {
            // Any other value, including null, throws with the value in the message.
            throw new RuntimeException("Unknown view strategy " + snapshotStragety);
        }
    }

    /**
     * Return true if there are SCM changes since we last built the given config and sets
     * the latest change time.
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        boolean result = false;
        long latestChangeTime = 0;
        if (sourceConfig instanceof ClearCaseSourceConfig) {
            ClearCaseSourceConfig source = (ClearCaseSourceConfig) sourceConfig;
            
            // Child-stream configs report a change without reading the session or updating the
            // latest change time.
            if (source.getBuildingFromChildStream()) {
                result = true;
            } else {
            
                ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);
                if (summary != null && summary.getChangeCount() > 0) {
                    result = true;
                    if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                        latestChangeTime = summary.getLatestChangeSetDate().getTime();
                    }
                }
                
                // A positive count whose latest change-set time is at or before the epoch leaves
                // this at 0 and reports false.
                if (latestChangeTime == 0) {
                    result = false;
                } else {
                    if (getLatestChangeTime() < latestChangeTime) {
                        setLatestChangeTime(latestChangeTime);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Get the source config.
     */
    protected ClearCaseSourceConfig getSourceConfig() {
        BuildProfile profile = getProfile();
        // Throws ClassCastException when the profile holds another source config type.
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) profile.getSourceConfig();
        return sourceConfig;
    }

    /** Create the populate workspace step. */
    protected PopulateWorkspaceStepConfig createPopulateStepConfig() {
        ClearCaseSourceConfig sourceConfig = getSourceConfig();
        Class<? extends ClearCaseSourceConfig> sourceConfigType = sourceConfig.getSourceConfigType();
        
        // The checked MarshallingException and StepConfigException are wrapped in
        // RuntimeException, so includeAdditionalSteps can add the step without declaring them.
        try {
            PopulateWorkspaceStepConfig stepConfig = PopulateWorkspaceStepConfig.create(sourceConfigType);
            return stepConfig;
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        } catch (StepConfigException e) {
            throw new RuntimeException(e);            
        }
    }
    
    
}
