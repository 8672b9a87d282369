/*
 * Fills the working directory by checking out each module of the job's source config. It builds
 * the directory from the source config's work-dir script and stores it in WorkDirPath, passing
 * along the config's flag for releasing prior locks. When the config asks for a clean workspace,
 * it first runs a cleanup command. It then runs one checkout per module, each named
 * populate-workspace, passing an optional workspace date computed from the config's date script.
 */
package com.torrotix.anthill3.step.vcs.starteam;

import com.torrotix.anthill3.command.vcs.starteam.StarTeamCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.source.starteam.StarTeamPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.starteam.StarTeamPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.log4j.Logger;

public class StarTeamPopulateWorkspaceStep extends PopulateWorkspaceStep {
    private static Logger log = Logger.getLogger(StarTeamPopulateWorkspaceStep.class.getName());
    private static final long serialVersionUID = 3196405018212989405L;
    
    private StarTeamPopulateWorkspaceStepConfig stepConfig = null;

    public StarTeamPopulateWorkspaceStep(StarTeamPopulateWorkspaceStepConfig stepConfigParam) {
        this.stepConfig = stepConfigParam;
    }

    public StarTeamSourceConfig getStarTeamSourceConfig(JobTrace jobTrace) {
        return (StarTeamSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    
@Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        
        log.debug("sourceConfig: " + getStarTeamSourceConfig(jobTrace));
        WorkDirScript workDirConfig = getStarTeamSourceConfig(jobTrace).getWorkDirScript();
        
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        
        // Storing the path here is what lets the label, change-log and users steps find it later
        // through WorkDirPath.getPath().
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;
        
        // The date script runs only when both the script and its language are set; otherwise
        // workspaceDate stays null and every checkout command receives null. A script result that
        // is not a Date makes the cast throw ClassCastException.
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }
        
        StarTeamModule[] moduleArray = getStarTeamSourceConfig(jobTrace).getModuleArray();

        StarTeamCommandBuilder commandBuilder = StarTeamCommandBuilder.getInstance();
        
        // Cleanup runs once, before the first checkout, so it cannot remove any module checked out
        // by the loop below.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = 
                commandBuilder.buildStarTeamCleanupCommand(workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }
        
        for (int i = 0; i < moduleArray.length; i++) {
            StarTeamPopulateWorkspaceCommand command = 
                commandBuilder.buildStarTeamCheckoutCommand(
                    getStarTeamSourceConfig(jobTrace), moduleArray[i], workspaceDate, 
                    getJob().getJobTrace(), workDirPath);
            
            // Every module uses the same command name, populate-workspace, whereas the other steps
            // use indexed names.
            getExecutor().execute(command, "populate-workspace", getAgent());
        }
    }
}
