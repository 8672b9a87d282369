/*
 * Fills the working directory with files from each PVCS module of the build profile. perform
 * builds the directory path from the source config's WorkDirScript and stores it through
 * WorkDirPath, releasing prior locks when the step config says so; later steps read it back with
 * WorkDirPath.getPath. An optional date script picks the workspace date, the directory is cleaned
 * first when the config asks, and then one populate command per module runs on the agent.
 */
package com.torrotix.anthill3.step.vcs.pvcs;

import com.torrotix.anthill3.command.vcs.pvcs.PVCSCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.source.pvcs.PVCSPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.pvcs.PVCSPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.log4j.Logger;

public class PVCSPopulateWorkspaceStep extends PopulateWorkspaceStep {
    
    private static Logger log = Logger.getLogger(PVCSPopulateWorkspaceStep.class.getName());

    private static final long serialVersionUID = 3196405018212989405L;
    /**
     * Provides the lock-release flag, the optional date script and its language, and the
     * clean-workspace flag.
     */
    private PVCSPopulateWorkspaceStepConfig stepConfig = null;
    
    /**
     * Constructor
     */
    public PVCSPopulateWorkspaceStep(PVCSPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    
    public PVCSSourceConfig getPVCSSourceConfig(JobTrace jobTrace) {
        return (PVCSSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {

        JobTrace jobTrace = getJob().getJobTrace();

        // Logs the whole source config at debug level before any command is built.
        log.debug("sourceConfig: " + getPVCSSourceConfig(jobTrace));
        
        WorkDirScript workDirConfig = getPVCSSourceConfig(jobTrace).getWorkDirScript();

        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Stored before any command runs, so the path stays set even if cleanup or populate later
        // fails.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        
        Date workspaceDate = null;
        // Both script and language must be non-null; if either is null the date stays null and is
        // handed to the builder as null. A script that returns something other than a Date fails
        // on the cast.
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date) ScriptEvaluator.evaluate(
                    dateStr, dateScriptLanguage);
        }
        
        PVCSModule[] moduleArray = getPVCSSourceConfig(jobTrace).getModuleArray();
        PVCSCommandBuilder commandBuilder = PVCSCommandBuilder.getInstance();
        
        // Cleanup runs once, before the loop, so no module's files are removed after being
        // populated.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildPVCSCleanupCommand(getPVCSSourceConfig(jobTrace), workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }
        
        for (int i = 0; i < moduleArray.length; i++) {
            PVCSPopulateWorkspaceCommand command = 
                commandBuilder.buildPVCSPopulateWorkspaceCommand(
                    getPVCSSourceConfig(jobTrace), moduleArray[i], 
                    workspaceDate, getJob().getJobTrace(), workDirPath);

            // Every module's command carries the same name, populate-workspace, unlike the
            // numbered names of the other PVCS steps.
            getExecutor().execute(command, "populate-workspace", getAgent());
        }
    }
}
