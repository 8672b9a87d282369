/*
 * Deletes the Dimensions work directory. perform builds the path from the source config's work-dir
 * script, records it with WorkDirPath.setPath, then runs a cleanup command on that path through
 * the executor on the step's agent. The step config passed to the constructor is not used.
 */
package com.torrotix.anthill3.step.vcs.dimensions;

import com.torrotix.anthill3.command.vcs.dimensions.DimensionsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsCleanupStepConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.dimensions.DimensionsCleanupCommand;

/**
 * Dimensions Cleanup step.
 */
public class DimensionsCleanupStep extends CleanupStep {

    /**
     * Constructor
     */
    public DimensionsCleanupStep(DimensionsCleanupStepConfig stepConfig) {
    }

    /**
     * Unchecked cast: a source config of another kind throws ClassCastException.
     */
    public DimensionsSourceConfig getDimensionsSourceConfig(
            JobTrace jobTrace) {
        return (DimensionsSourceConfig) jobTrace.getBuildProfile()
                .getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        WorkDirScript workDirConfig = getDimensionsSourceConfig(jobTrace)
                .getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // The path is recorded before the command runs, so it is already updated even if the
        // cleanup command then fails.
        WorkDirPath.setPath(workDirPath);

        DimensionsCommandBuilder commandBuilder = 
            DimensionsCommandBuilder.getInstance();

        DimensionsCleanupCommand command = commandBuilder
                .buildDimensionsCleanupCommand(workDirPath);

        getExecutor().execute(command, "cleanup", getAgent());
    }
}
