package com.torrotix.anthill3.step.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.vcs.accurev.newworkspace.AccurevCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevRemoveWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevRemoveWorkspaceCommand;

/**
 * Removes the AccuRev workspace of every module in the build profile's source config, in module
 * order.
 */
public class AccurevRemoveWorkspaceStep
extends AbstractVcsStep {
    
    /**
     * Constructor
     *
     * @param stepConfig The step config used to build the command
     */
    public AccurevRemoveWorkspaceStep(AccurevRemoveWorkspaceStepConfig stepConfig) {
    }

    /**
     * Returns the source config for the build profile for the passed in job trace.
     *
     * @param jobTrace A valid job trace.
     * @return The source config for the build profile for the passed in job trace.
     */
    public AccurevSourceConfig getAccurevSourceConfig(JobTrace jobTrace) {
        // Throws ClassCastException if the source config is not an AccurevSourceConfig.
        return (AccurevSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Executes the step.
     *
     * @throws CommandException
     */
    @Override
    public void perform()
            throws CommandException {

        // The job trace comes from the executor here.
        JobTrace jobTrace = getExecutor().getJobTrace();
        AccurevSourceConfig sourceConfig = getAccurevSourceConfig(jobTrace);

        //Determine Work Dir location here.
        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        // One working directory path, built from the source config's work dir script, is shared by
        // all modules.
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        AccurevRemoveWorkspaceCommand removeWorkspaceCommand;

        //Iterate over each module
        AccurevModule[] moduleArray = sourceConfig.getModuleArray();
        // An empty module array removes nothing. A CommandException from one removal propagates
        // and stops the remaining modules.
        for (int i = 0; i < moduleArray.length; i++) {
            //Remove workspace here
            final AccurevCommandBuilder commandBuilder = AccurevCommandBuilder.getInstance();
            removeWorkspaceCommand = commandBuilder.buildAccurevRemoveWorkspaceCmd(sourceConfig,
                    moduleArray[i], workDirPath);
            // Labels end with the module index, e.g. "remove-workspace-0".
            getExecutor().execute(removeWorkspaceCommand, "remove-workspace-" + i, getAgent());
        }
    }
}
