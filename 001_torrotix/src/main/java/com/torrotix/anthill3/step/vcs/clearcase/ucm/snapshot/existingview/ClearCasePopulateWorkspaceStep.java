/*
 * Prepares a ClearCase snapshot view as the job's working directory and then populates it. The
 * view directory from the source config is resolved and set as the work dir path, which
 * checkViewExists, createView and deleteView later read through getWorkDirPath. The source
 * config's view strategy decides the setup: create the view once if it is missing, always delete
 * and recreate it, or use the existing view as it is; any other value fails the step. Each action
 * runs as an agent command through the executor before the final populate-workspace command.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCUCMSnapshotStrategyEnum;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.file.DeleteFileCommand;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCheckExistingViewCommand;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCreateSnapshotViewCommand;
import com.torrotix.vcsdriver3.clearcase.ClearCaseRemoveViewCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCasePopulateWorkspaceCommand;

import java.io.File;

public class ClearCasePopulateWorkspaceStep
extends PopulateWorkspaceStep {

    private static final long serialVersionUID = 3196405018212989405L;

    private final CCPopulateWorkspaceStepConfig stepConfig;

    public ClearCasePopulateWorkspaceStep(CCPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (ClearCaseSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /*
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
    throws CommandException  {
        JobTrace jobTrace = getJob().getJobTrace();

        // The view directory may hold property references, which ParameterResolver expands before
        // the path is built.
        String workDirName = getClearCaseSourceConfig(jobTrace).getViewDirectory();
        Path workDirPath = PathBuilder.buildPath(
                ParameterResolver.resolve(workDirName));

        // The work dir must be set before any view command is built, since the helper methods read
        // it back through WorkDirPath.getPath; the step config's releasing-prior-locks flag is
        // passed along here.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
        ClearCaseSourceConfig sourceConfig = getClearCaseSourceConfig(jobTrace);
        CCUCMSnapshotStrategyEnum snapshotStragety =
            sourceConfig.getViewStrategy();

        // Example: under CREATE_ONCE an existing view is left alone and only populate follows,
        // while under ALWAYS_CREATE the same view is removed and created anew first.
        if (snapshotStragety == CCUCMSnapshotStrategyEnum.CREATE_ONCE) {
            // create the view, if it doesn't exist already

            Boolean exists = checkViewExists(sourceConfig);

            if (!exists) {
                createView(sourceConfig);
            }

        } else if (snapshotStragety == CCUCMSnapshotStrategyEnum.ALWAYS_CREATE) {
            // if it exists, delete it, recreate it...
            Boolean exists = checkViewExists(sourceConfig);

            if (exists) {
                deleteView(sourceConfig);
            }

            createView(sourceConfig);

        } else if (snapshotStragety == CCUCMSnapshotStrategyEnum.USE_EXISTING) {
            // do nothing

        } else {
            // An unrecognized strategy, including null, throws before populate runs.
            throw new CommandException("Unknown view strategy " +
                    snapshotStragety);
        }


        // Populate runs for all three known strategies, including USE_EXISTING, where no view
        // check or creation happens.
        ClearCasePopulateWorkspaceCommand command = commandBuilder.
            buildClearCasePopulateWorkspaceCommand(sourceConfig);
        getExecutor().execute(command, "populate-workspace", getAgent());
    }

    /**
     * checks if the snapshot view exists already
     * @return true if it exists, false otherwise
     */
    protected boolean checkViewExists(ClearCaseSourceConfig sourceConfig) throws CommandException {
        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();

        // The check uses the work dir path set in perform, and the executor's result is cast to
        // Boolean.
        ClearCaseCheckExistingViewCommand checkExistingView =
            commandBuilder.buildClearCaseCheckExistingViewCommand(
                    sourceConfig, getWorkDirPath());

        return (Boolean)getExecutor().execute(checkExistingView, "check-existing-view", getAgent());
    }

    /**
     * create a snapshot view
     */
    protected void createView(ClearCaseSourceConfig sourceConfig)  throws CommandException {
        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();

        ClearCaseCreateSnapshotViewCommand createView =
            commandBuilder.buildClearCaseCreateViewCommand(sourceConfig, getWorkDirPath());

        getExecutor().execute(createView, "create-view", getAgent());
    }

    /**
     * delete an existing snapshot view
     */
    protected void deleteView(ClearCaseSourceConfig sourceConfig) throws CommandException  {
        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();

        ClearCaseRemoveViewCommand removeView =
            commandBuilder.buildClearCaseRemoveViewCommand(sourceConfig, getWorkDirPath());

        // The view is removed first, and then its directory on disk is deleted by a separate
        // command.
        getExecutor().execute(removeView, "delete-view", getAgent());

        // The directory comes from getViewDirectory(), with the same property resolution applied
        // in perform.
        File viewDirectory = new File(ParameterResolver.resolve(sourceConfig.getViewDirectory()));
        // The delete command receives the step's secure property values along with the directory.
        DeleteFileCommand delFileCommand = new DeleteFileCommand(getSecurePropertyValues(), viewDirectory);
        getExecutor().execute(delFileCommand, "delete-view-dir", getAgent());
    }

    /**
     * Reads the path that perform stored through WorkDirPath.setPath, so the view helpers depend
     * on perform having set it first.
     */
    protected Path getWorkDirPath() {
        return WorkDirPath.getPath();
    }
}
