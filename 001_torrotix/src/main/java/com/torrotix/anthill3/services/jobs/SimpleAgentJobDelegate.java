/*
 * Builds the ordered list of step configurations that an agent job runs for a build life, and
 * supplies the build life trace that step preconditions and existing step traces come from. Each
 * lookup takes the job trace from the inherited executor and casts it to a build life trace.
 * getStepConfigs sets the workspace date, commits the current unit of work, picks the runnable
 * steps for the run mode, drops some steps when the build life is archived, and may insert a
 * get-users step after each populate-workspace or lock step.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.publisher.changelog.ChangeLogPublisherStepConfig;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCLockStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.repositoryusers.RepositoryUsersService;
import com.torrotix.logic.Criteria;

import java.util.ArrayList;
import java.util.List;

public class SimpleAgentJobDelegate extends JobConfigJobDelegate {
    
    private JobConfig jobConfig = null;
    
    /**
     * Chooses the preflight run mode in getStepConfigs instead of the normal one.
     */
    private boolean preflight;

    public SimpleAgentJobDelegate(JobConfig jobConfig, boolean preflight) {
        this.jobConfig = jobConfig;
        this.preflight = preflight;
    }
    
    protected JobConfig getJobConfig() {
        return jobConfig;
    }
    
    protected BuildLifeJobTrace getBuildLifeJobTrace() {
       // Throws ClassCastException if the executor's trace is not a build life trace, so this
       // delegate only fits build life jobs.
       return (BuildLifeJobTrace) getExecutor().getJobTrace();
    }
    
    protected BuildLife getBuildLife() {
        return getBuildLifeJobTrace().getBuildLife();
    }
    
    /**
     * Gets the list of steps to run.
     * @return the list of steps to run.
     */
    protected List<StepConfig> getStepConfigs()
    throws Exception {
        
        BuildLifeJobTrace buildLifeJobTrace = getBuildLifeJobTrace();
        BuildLife buildLife = getBuildLife();
        // The workspace date is set from the build life before the unit of work is committed and
        // before any step is chosen.
        WorkspaceDate.setDate(buildLife.getActualWorkspaceDate());
        //commit the unit of work
        UnitOfWork.getCurrent().commit();
        
        RepositoryUsersService userService = RepositoryUsersService.getInstance();
        SourceConfig sourceConfig = 
            buildLifeJobTrace.getBuildProfile().getSourceConfig();
        
        
        List<StepConfig> stepCfgList = new ArrayList<StepConfig>();

        JobConfig.RunMode runMode = JobConfig.RunMode.NORMAL;
        if (preflight) {
            runMode = JobConfig.RunMode.PREFLIGHT;
        }
        StepConfig[] stepConfigArray = getJobConfig().getRunnableStepConfigArray(runMode);
        
        boolean getRevisionLogStepPresent = false;
        boolean recoverUserData = userService.isRecoveringUserDataForSourceConfig(sourceConfig);
        
        // A full first pass sets the flag before any step is handled, because a changelog step may
        // come after the populate step it affects.
        for (StepConfig element : stepConfigArray) {
            if (element instanceof GetChangelogStepConfig) {
                getRevisionLogStepPresent = true;
            }
        }
        
        for (StepConfig element : stepConfigArray) {
            // A step is kept unless the build life is archived and the step is a label, changelog,
            // changelog publisher or stamp step; for example, an archived build life with
            // Populate, Label, Build keeps Populate and Build.
            if (!buildLife.isArchived() || 
                !( (element instanceof LabelStepConfig) || 
                    (element instanceof GetChangelogStepConfig) || 
                    (element instanceof ChangeLogPublisherStepConfig) ||
                    (element instanceof StampStepConfig) ) ) {
                stepCfgList.add(element);
            } 
            // Runs for every populate-workspace or lock step, so two such steps can add two
            // get-users steps, each right after its step, when no changelog step exists or user
            // data recovery is on.
            if (((element instanceof PopulateWorkspaceStepConfig) ||
                 (element instanceof CCLockStepConfig)) 
                 && (!getRevisionLogStepPresent || recoverUserData)) {
                
                Class sourceConfigType = 
                    buildLifeJobTrace.getProject().getSourceConfigType();
                GetUsersStepConfig getUsersStep = 
                    GetUsersStepConfig.create(sourceConfigType);
                // No step is added when create returns null for the project's source type or when
                // the triggering step is inactive; the copied precondition script makes the added
                // step run under the same condition.
                if (getUsersStep != null && element.isActive()) {
                    getUsersStep.setPreConditionScript(element.getPreConditionScript());
                    stepCfgList.add(getUsersStep);
                }
            }
        }
        
        return stepCfgList;
    }

    /**
     * Checks the given criteria against the build life job trace.
     * @return true if the criteria match the build life job trace.
     */
    protected boolean checkPreconditionCriteria(Criteria criteria) throws Exception {
        // Criteria are matched against the build life trace rather than a plain job trace.
        return criteria.matches(getBuildLifeJobTrace());
    }
    
    protected StepTrace[] getExistingStepTraces() {
        StepTrace[] stepTraceArray = 
            getBuildLifeJobTrace().getStepTraceArray();
        return stepTraceArray;
    }
}
