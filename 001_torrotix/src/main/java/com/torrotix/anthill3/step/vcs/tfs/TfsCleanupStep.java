/*
 * Runs the TFS cleanup command against the work dir built from the source config's work dir
 * script, using the agent assigned to the step.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.tfs.TfsCleanupStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.tfs.TfsCleanupCommand;

public class TfsCleanupStep extends CleanupStep {
    
    private static final long serialVersionUID = 1L;

    /**
     * The step config is accepted but not stored; cleanup needs nothing beyond the source config.
     */
    public TfsCleanupStep(TfsCleanupStepConfig stepConfig) {
        // nothing to do
    }
    
    
    /**
     * The cast requires the job's source config to be a TfsSourceConfig, otherwise
     * ClassCastException.
     */
    public TfsSourceConfig getSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    
    @Override
    public void perform() throws CommandException {
        StepExecutor executor = getExecutor();
        
        JobTrace jobTrace = executor.getJobTrace();

        WorkDirScript workDirConfig = getSourceConfig(jobTrace).getWorkDirScript();
        // The path is rebuilt from the work dir script instead of being read from the WorkDirPath
        // property, so any path set by another step is not used here.
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        // Run the cleanup command
        TfsCommandBuilder commandBuilder = TfsCommandBuilder.getInstance();
        TfsCleanupCommand command = commandBuilder.buildCleanupCommand(workDirPath);
        // The command's return value is ignored; failures surface only as a thrown
        // CommandException.
        executor.execute(command, "cleanup", getAgent());
    }
    
}
