/*
 * Cleans the work directory named by the build profile's source config. perform resolves the
 * work-dir script into a path, publishes that path for scripts, then builds and runs a single
 * cleanup command on the step's agent. The path is recomputed from the source config on every run.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestCleanupStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.harvest.HarvestCleanupCommand;

public class HarvestCleanupStep
    extends CleanupStep {

    private static final long serialVersionUID = 3196405018212989405L;

    /**
     * The constructor for the step.
     */
    public HarvestCleanupStep(HarvestCleanupStepConfig stepConfig) {
    }

    /**
     * Casts the build profile's source config, so any other source config type throws
     * ClassCastException.
     */
    public HarvestSourceConfig getHarvestSourceConfig(JobTrace jobTrace) {
        return (HarvestSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Perform the step operation.
     * @throws CommandException If the command execution fails
     */
    @Override
    public void perform()
            throws CommandException {
        final JobTrace jobTrace = getExecutor().getJobTrace();

        final WorkDirScript workDirConfig =
            getHarvestSourceConfig(jobTrace).getWorkDirScript();

        // PathBuilder turns the configured work-dir script into a concrete Path, and this one
        // value feeds both the published property and the command.
        final Path workDirPath =
            PathBuilder.buildPath(workDirConfig);

        //  set the task property for use in the scripts for this step.
        WorkDirPath.setPath(workDirPath);

        final HarvestCommandBuilder commandBuilder = HarvestCommandBuilder.getInstance();

        final HarvestCleanupCommand command = commandBuilder
            .buildHarvestCleanupCommand(
                workDirPath);

        getExecutor().execute(command, "cleanup", getAgent());
    }
}
