/*
 * Produces the change log for a dynamic UCM source and stores its summary in the job session. For
 * a build from a child stream, it first captures baseline info into build-life properties
 * "anthill3.baseline.info.N", once per build life. It then asks the step config for start and end
 * baseline info and fetches the changes between those baselines. For any other source, it fetches
 * the changes between the caller's start date and the workspace date. A non-null summary is added
 * to the session, keyed by the source config, and its users are recorded.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic.CCUCMDynamicCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetBaselineChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetBaselineInfoCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetChangelogCommand;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Get ChangeLog step.
 */
public class CCUcmDynamicGetChangeLogStep extends GetChangeLogStep {

    private static final long serialVersionUID = 7849675620843928135L;
    private static final Logger log = Logger.getLogger(GetChangeLogStep.class);
   
    public CCUcmDynamicGetChangeLogStep(CCUcmDynamicGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }
    
    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }
    
    /**
     * @see com.torrotix.anthill3.step.vcs.GetChangeLogStep#perform0(Date)
     */
    @Override
    public void perform0(Date startDate)
    throws CommandException {
        try {
            // Stays null when the child-stream path skips a first build life, so nothing is stored
            // in the session.
            ChangeLogSummary summary = null;
            Session session = getExecutor().getSession();
            // stepConfig is the inherited field filled by super(stepConfig), so this cast holds
            // only for the config type the constructor takes.
            CCUcmDynamicGetChangelogStepConfig ccUcmDynamicGetChangelogStepConfig = (CCUcmDynamicGetChangelogStepConfig)stepConfig;
            
            CCUCMDynamicCommandBuilder commandBuilder = CCUCMDynamicCommandBuilder.getInstance();
    
            JobTrace jobTrace = getExecutor().getJobTrace();
            // The end of the date window is the workspace date; its start is the date passed in by
            // the caller.
            Date endDate = WorkspaceDate.getDate();
    
            String changelogPathStr = ChangeLogPathHelper.getInstance()
                .getAgentChangeLogDirPath(jobTrace);
    
            Path path = PathBuilder.buildPath(changelogPathStr);
            // The output file is change-log.xml inside the agent's change-log directory for this
            // job.
            Path changelogPath = new WorkDirImplVar(path, "change-log.xml", false);
    
            if (getClearCaseSourceConfig(jobTrace).getBuildingFromChildStream()) {
                //do nothing for the first build life, for the following builds,
                //get baseline info first then get change log since last baseline
    
                String sinceBaselineInfo0 =
                    PropertyLookup.getValue("anthill3.baseline.info.0");
                // Baseline info is fetched only when there is a current build life and property 0
                // is missing or blank. For example, a second run for the same build life that
                // finds "anthill3.baseline.info.0" set skips the fetch.
                if (BuildLifeLookup.getCurrent() != null && 
                    (sinceBaselineInfo0 == null || sinceBaselineInfo0.trim().length() == 0)) {
                    ClearCaseGetBaselineInfoCommand command =
                        commandBuilder.buildClearCaseGetBaselineInfoCommand(getClearCaseSourceConfig(jobTrace));
        
                    String cmdName = "get-baseline-info";
                    
                    String[] baselineInfoArray =
                        (String[])getExecutor().execute(command, cmdName, getAgent());
        
                    // The first commit follows the agent command; the second persists the
                    // build-life properties just written.
                    UnitOfWork.getCurrent().commit();
        
                    if (baselineInfoArray != null) {
                        BuildLife buildLife =
                            ((BuildLifeJobTrace)getExecutor().getJobTrace()).getBuildLife();
        
                        for (int i = 0; i < baselineInfoArray.length; i++) {
                            // Element i becomes property "anthill3.baseline.info.i"; a two-element
                            // result writes .0 and .1. A null result writes nothing.
                            buildLife.setPropertyValue("anthill3.baseline.info." + i,
                                                       baselineInfoArray[i], false);
                        }
        
                        UnitOfWork.getCurrent().commit();
                    }
                }
        
                // Both baseline arrays come from the step config's own calculations; the end array
                // is passed along unchecked and may be null.
                String[] startBaselineInfo =
                    ((CCUcmDynamicGetChangelogStepConfig)stepConfig).calculateStartChangeLogStartBaslineInfo();
    
                String[] endBaselineInfo =
                    ((CCUcmDynamicGetChangelogStepConfig)stepConfig).calculateEndChangeLogStartBaslineInfo();
     
                
                // Null or empty start info is treated as having no earlier baseline, so the step
                // logs and skips with summary left null.
                if(startBaselineInfo == null || startBaselineInfo.length ==0){
                    //no previous build life to get baseline from, skipping 
                    Project project = ProjectLookup.getCurrent();
                    log.info("First build life of project " + project.getName() + ". Get change log step skipped.");
                }else{
                    ClearCaseGetBaselineChangelogCommand command =
                        commandBuilder.buildClearCaseGetBaselineChangelogCommand(getClearCaseSourceConfig(jobTrace),
                            startDate, endDate, startBaselineInfo, endBaselineInfo, changelogPath, ccUcmDynamicGetChangelogStepConfig.getClearQuestRegEx());
                
                    String cmdName = "get-changelog";
                    // The executor's result is cast to ChangeLogSummary; a null result skips the
                    // session and user updates below.
                    summary =
                        (ChangeLogSummary)getExecutor().execute(command, cmdName, getAgent());
                }
            }
            else {
                // Not building from a child stream: a plain date-range change log between
                // startDate and endDate, filtered by the same ClearQuest regex.
                ClearCaseGetChangelogCommand command =
                    commandBuilder.buildClearCaseGetChangelogCommand(getClearCaseSourceConfig(jobTrace), 
                        startDate, endDate, changelogPath, ccUcmDynamicGetChangelogStepConfig
                            .getClearQuestRegEx());
    
                String cmdName = "get-changelog";
                summary =
                    (ChangeLogSummary)getExecutor().execute(command, cmdName, getAgent());
            }
    
            if (summary != null) {
                // The session key is the source config object itself.
                session.addKeyValue(getClearCaseSourceConfig(jobTrace), summary);
                
                recordRepositoryUsers(summary.getUser2DateMap());
            }
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }
}
