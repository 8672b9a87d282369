/*
 * Locks the UCM stream on the step's agent. It resolves parameters in the source config's view
 * directory, publishes the resulting path as the work-dir path, then builds a lock-stream command
 * from the source config and executes it under the name "lockStep". The unlock step follows the
 * same sequence with an unlock command.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic.CCUCMDynamicCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicLockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseLockUnlockStreamCommand;

public class CCUcmDynamicLockStep extends AbstractVcsStep {

    private static final long serialVersionUID = 7849675620843928135L;

    public CCUcmDynamicLockStep(
            CCUcmDynamicLockStepConfig ccUcmDynamicLockStepConfig) {
        super();
    }

    /**
     * Casts the build profile's source config; any other config type throws a ClassCastException.
     */
    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {

        JobTrace jobTrace = getExecutor().getJobTrace();
        String workDirName = getClearCaseSourceConfig(jobTrace).getViewDirectory();
        // Parameters in the view directory are resolved before the path is built.
        Path workDirPath = PathBuilder.buildPath(ParameterResolver.resolve(workDirName));

        // The work-dir path is set before the command is built and executed, and stays set after
        // this step.
        WorkDirPath.setPath(workDirPath);
        
        CCUCMDynamicCommandBuilder commandBuilder = CCUCMDynamicCommandBuilder.getInstance();

        CCUcmDynamicSourceConfig sourceConfig = getClearCaseSourceConfig(jobTrace);

        ClearCaseLockUnlockStreamCommand command =
            commandBuilder.buildClearCaseLockStreamCommand(sourceConfig);

        // A CommandException from the executor propagates out of perform.
        getExecutor().execute(command, "lockStep", getAgent());
    }

}
