/*
 * Base revision check that gathers changelogs over a time window and keeps widening the window
 * until the newest change is at least a quiet period older than its end. On each pass, perform
 * builds a step list from includeAdditionalSteps, includeChangelogSteps and includeFinalSteps. It
 * runs each step through the executor unless the project's pre-condition script rules it out. It
 * then asks areThereAnyRevisions, overridden per source type, which also records the latest change
 * time. Passes that find changes write the window end to the job trace as job-result.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.QuietPeriodConfigChangeLog;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.StepBuilder;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.services.jobs.StepPreConditionException;
import com.torrotix.anthill3.step.Step;
import com.torrotix.logic.Criteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The job delegate for analyzing the various source config type to determine
 * if a build should take place.
 */
public abstract class ChangelogRevisionCheckJobDelegate extends RevisionCheckJobDelegate  {
    
    private static final Logger log = Logger.getLogger(ChangelogRevisionCheckJobDelegate.class);

    @Override
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();
        BuildProfile profile = getProfile();
        
        SourceConfig<?> sourceConfig = profile.getSourceConfig();
        long quietPeriod = getQuietPeriod();
        
        List<StepConfig> stepList = new ArrayList<StepConfig>();
        
        boolean isDone = false;
        // 0 means no lower bound: the changelog step gets no start date and the window start logs
        // as -undefined-.
        long startTime = 0;
        // The window end defaults to now and is replaced by the workspace date when one is set.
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
                
                // Waits until the window end has passed; a later pass whose window ends in the
                // future blocks here for the remainder.
                long sleepTime = endTime - currentTime;
                if (sleepTime > 0) {
                    log.debug("Sleeping for " + sleepTime + " ms");
                    Thread.sleep(sleepTime);
                }
                
                // Set to the window end on every pass, before the steps are built and run.
                WorkspaceDate.setDate(new Date(endTime));
                
                includeAdditionalSteps(stepList);                
                includeChangelogSteps(stepList, sourceConfig, startTime);
                includeFinalSteps(stepList);
                
                // Fetched once per pass but evaluated separately for each step, so a criteria that
                // depends on the job trace can give different answers between steps.
                StepPreConditionScript preCondition = getStepPreconditionScript();
                for (int i = 0; i < stepList.size(); i++) {
                    StepConfig stepConfig = stepList.get(i);
                    Step step = StepBuilder.create(stepConfig);
                    step.setTimeout(getTimeout());
                    step.setAgent(getAgent());
                    
                    if (evalPreCondition(preCondition)) {
                        getExecutor()
                            .execute(step, stepConfig.getName());
                    }
                    else {
                        log.debug("PreCondition Skipping execution of step " + stepConfig.getName());
                    }
                }
                log.info("Looking for changes in a window from " + toDateString(startTime) + " to " + toDateString(endTime));
                
                if (!areThereAnyRevisions(getExecutor().getSession(), 
                        getExecutor().getJobTrace().getBuildProfile().getSourceConfig())) {
                    isDone = true;
                } else {
                    long latestRevision = getLatestChangeTime();
                    log.debug("Latest Revision is " + new Date(latestRevision));
                    // With a quiet period of 60,000 ms and a window ending at 100,000: a latest
                    // change at 70,000 gives 130,000 > 100,000, so the window becomes
                    // 70,000–130,000 and the loop sleeps until then; a change at 30,000 gives
                    // 90,000 and ends the check.
                    if (latestRevision + quietPeriod > endTime) {
                        startTime = latestRevision;
                        endTime = latestRevision + quietPeriod;
                    } else {
                        isDone = true;
                    }
                    
                    // Cleared so the next pass rebuilds the list instead of running each step
                    // twice.
                    stepList.clear();
                    
                    // Only passes that found changes write job-result; a first pass with none
                    // leaves it unset.
                    getExecutor().getJobTrace().setProperty("job-result", String.valueOf(endTime));
                }
            }
            
        } catch (InterruptedException ie) {
            log.debug("Job was interrupted!");
            // Rethrown after logging; the finally block still commits the unit of work.
            throw ie;
        } finally {
            uow.commit();
        }
    }

    protected void includeChangelogSteps(List<StepConfig> stepList, SourceConfig<?> sourceConfig, Long startTime) throws StepConfigException, MarshallingException {
        // The changelog step type is chosen from the source config's runtime class.
        GetChangelogStepConfig changelogStep = GetChangelogStepConfig.create(sourceConfig.getClass());
        if (startTime != 0) {
            changelogStep.setStartDate(new Date(startTime));
        }
        
        stepList.add(changelogStep);
    }
    
    protected boolean evalPreCondition(StepPreConditionScript script) 
            throws Exception  {
        
        // Defaults to running the step: a null script, a blank body, a blank language or a script
        // that returns null all leave this true.
        boolean executeStep = true;
        
        JobTrace jt = StepExecutor.getCurrent().getJobTrace();
        
        String scriptBody = (script == null) ? null : script.getBody();
        String language = (script == null) ? null : script.getLanguage();

        if (StringUtils.isBlank(scriptBody)) {
            log.info("no step pre-condition script to assert");
        }
        else if (StringUtils.isBlank(language)) {
            log.info("no step pre-condition script language to assert");
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("asserting step pre-condition script: " + scriptBody);
            }
            Object scriptResult = ScriptEvaluator.evaluate(scriptBody, language, 
                    StepPreConditionScript.SCRIPT_PACKAGE_IMPORTS);
    
            if (scriptResult == null) {
                log.warn("Step Pre-Condition Script Returned No Object");
            }
            else {
                // Any non-null result other than a Criteria aborts with StepPreConditionException,
                // which propagates out of perform.
                if (!Criteria.class.isInstance(scriptResult)) {
                    throw new StepPreConditionException(
                            "Step Pre-Condition Script Returned Unexpected response: " + scriptResult);
                }
                Criteria<JobTrace> criteria = (Criteria<JobTrace>) scriptResult;
                // A Criteria that does not match the current job trace skips the step.
                if (!criteria.matches(jt)) {
                    executeStep = false;
                    if (log.isDebugEnabled()) {
                        log.debug("Step Pre-Condition result is to not execute the step: " + criteria.getResultMessage());
                    }
                }
            }
        }
        return executeStep;
    }
    
    protected QuietPeriodConfigChangeLog getQuietPeriodConfig() {
        // The cast fails with ClassCastException for a project whose quiet period config is of
        // another kind.
        return (QuietPeriodConfigChangeLog) getProfile().getProject().getQuietPeriodConfig();
    }
    
    protected StepPreConditionScript getStepPreconditionScript() {
        QuietPeriodConfigChangeLog config = getQuietPeriodConfig();
        return config.getPreConditionScript();
    }
    
    protected String toDateString(long millis) {
        // Zero or negative times, such as the unset window start, print as -undefined- rather than
        // as the epoch.
        if (millis <= 0) {
            return "-undefined-";
        }
        else {
            return new Date(millis).toString();
        }
    }
}
