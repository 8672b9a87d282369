/*
 * Fills the Dimensions work directory from the configured source. perform builds the directory
 * from the source config's script and records it with WorkDirPath. When a baseline name is
 * configured, it resolves it and stores it as the build-life label property. It then optionally
 * runs a cleanup command and finally the populate command in that directory, all through the
 * executor on the step's agent. Cleanup must come first so that it finishes before populate writes
 * into the directory.
 */
package com.torrotix.anthill3.step.vcs.dimensions;

import com.torrotix.anthill3.command.vcs.dimensions.DimensionsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.dimensions.DimensionsPopulateWorkspaceCommand;

/**
 * Dimensions Populate Workspace step.
 */
public class DimensionsPopulateWorkspaceStep extends PopulateWorkspaceStep {

    /**
     * Supplies the clean-workspace flag and whether prior locks are released when the work
     * directory is recorded.
     */
    private DimensionsPopulateWorkspaceStepConfig stepConfig;

    /**
     * Constructor
     */
    public DimensionsPopulateWorkspaceStep(
            DimensionsPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public DimensionsSourceConfig getDimensionsSourceConfig(
            JobTrace jobTrace) {
        return (DimensionsSourceConfig) jobTrace.getBuildProfile()
                .getSourceConfig();
    }
    
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        DimensionsSourceConfig sourceConfig = 
            getDimensionsSourceConfig(jobTrace);

        // Get the work directory from the SourceConfig
        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Recorded before any command runs, so DimensionsLabelStep, which reads
        // WorkDirPath.getPath, labels this same directory.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        DimensionsCommandBuilder commandBuilder = 
            DimensionsCommandBuilder.getInstance();

        // Set the build life label property from the baseline name
        if (sourceConfig.getBaselineName() != null) {
            // Set before cleanup and populate, so the property keeps its value even if those
            // commands fail; DimensionsActionBaselineStep reads a property of this name from the
            // originating request.
            PropertyLookup.setValue(
                    "anthill.buildlife.label",
                    ParameterResolver.resolve(sourceConfig
                            .getBaselineName()));
        }

        // Clean up the workspace if indicated
        if (stepConfig.getCleanWorkspace()) {

            Command cleanup = commandBuilder
                    .buildDimensionsCleanupCommand(workDirPath);
            getExecutor()
                    .execute(cleanup, "clean-up", getAgent());
        }

        DimensionsPopulateWorkspaceCommand command = 
            commandBuilder.buildDimensionsPopulateWorkspaceCommand(sourceConfig,
                workDirPath);

        getExecutor().execute(command, 
                "populate-workspace", getAgent());
    }

}
