/*
 * Checks out every module of a TFS source configuration into the job's working directory. perform
 * builds the directory path from the source config's work-dir script and registers it as the job's
 * working directory. It then evaluates an optional date script and runs an optional cleanup
 * command. After that it runs, for each module in array order, an optional map command and a
 * populate command through the step executor. perform reads its inputs through the protected
 * helpers, so a subclass can override any of them, and each command name carries the module's
 * array index.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.tfs.TfsPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.tfs.TfsMapModuleCommand;
import com.torrotix.vcsdriver3.tfs.TfsPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TfsPopulateWorkspaceStep extends PopulateWorkspaceStep {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Step settings supplied at construction; read for the cleanup flag, the workspace date script
     * and the release-prior-locks flag.
     */
    private TfsPopulateWorkspaceStepConfig stepConfig = null;
    
    public TfsPopulateWorkspaceStep(TfsPopulateWorkspaceStepConfig config) {
        stepConfig = config;
    }
    
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJobTrace();
        Path workDirPath = getWorkDirPath(jobTrace);
        // The working directory is registered before any command is built, and the same Path
        // object is then handed to the cleanup, map and populate commands.
        setJobWorkDir(workDirPath);
        // Null when the step has no date script; the value, null or not, is passed unchanged to
        // every populate command.
        Date workspaceDate = getWorkspaceDate();
        TfsSourceConfig sourceConfig = getTfsSourceConfig(jobTrace);
        TfsCommandBuilder commandBuilder = getTfsCommandBuilder();
        TfsModule[] moduleArray = sourceConfig.getModuleArray();
        
        StepExecutor executor = getExecutor();
        Agent agent = getAgent();
        
        // Cleanup runs once, before the first module is mapped or populated, so files fetched
        // later in this run are not removed by it.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildCleanupCommand(workDirPath);
            executor.execute(cleanup, "clean-up", agent);
        }
        
        for (int i = 0; i < moduleArray.length; i++) {
            TfsModule module = moduleArray[i];

            // A module whose directory offset is null, empty or whitespace is populated without a
            // mapping command; for index 2 with offset "lib" the commands run are "map-module-2"
            // then "populate-workspace-2".
            if (StringUtils.isNotBlank(module.getDirectoryOffset())) {
                TfsMapModuleCommand command = commandBuilder.buildMapModuleCommand(
                    sourceConfig, module, workDirPath);
                String commandName = "map-module-" + i;
                executor.execute(command, commandName, agent);
            }

            TfsPopulateWorkspaceCommand command = commandBuilder.buildPopulateWorkspaceCommand(
                sourceConfig, module, workspaceDate, workDirPath);
            String commandName = "populate-workspace-" + i;
            executor.execute(command, commandName, agent);
        }
    }
    
    /**
     * The path comes from the source config's work-dir script, not from the step config.
     */
    protected Path getWorkDirPath(JobTrace jobTrace) {
        Path result = null;
        WorkDirScript workDirConfig = getTfsSourceConfig(jobTrace).getWorkDirScript();
        result = PathBuilder.buildPath(workDirConfig);
        return result;
    }
    
    /**
     * Returns null when no date script is configured; otherwise the script result is cast to Date,
     * so a script yielding another type raises ClassCastException.
     */
    protected Date getWorkspaceDate() {
        Date result = null;
        String dateScript = stepConfig.getWorkspaceDateScript();

        if (dateScript != null) {
            result = (Date) ScriptEvaluator.evaluate(dateScript);
        }

        return result;
    }
    
    /**
     * Casts the build profile's source config, so a profile whose source is not a TFS config
     * raises ClassCastException.
     */
    protected TfsSourceConfig getTfsSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    protected TfsCommandBuilder getTfsCommandBuilder() {
        return TfsCommandBuilder.getInstance();
    }
    
    /**
     * Passes false and the step's release-prior-locks flag to WorkDirPath.setPath along with the
     * path.
     */
    protected void setJobWorkDir(Path workDirPath) throws CommandException {
        WorkDirPath.setPath(
            workDirPath,
            false,
            stepConfig.isReleasingPriorLocks()
        );
    }
    
    protected JobTrace getJobTrace() {
        return getJob().getJobTrace();
    }
}
