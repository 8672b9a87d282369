/*
 * Unlocks the UCM stream on the step's agent. It resolves parameters in the source config's view
 * directory, sets the resulting path as the work-dir path, then builds an unlock-stream command
 * from the source config and executes it under the name "unlockStep". It mirrors the lock step,
 * with only the builder method and command name changed.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic.CCUCMDynamicCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicUnlockStepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseLockUnlockStreamCommand;

public class CCUcmDynamicUnlockStep extends AbstractVcsStep {

    private static final long serialVersionUID = 7849675620843928135L;

    public CCUcmDynamicUnlockStep(CCUcmDynamicUnlockStepConfig stepConfig) {
        super();
    }

    /**
     * Casts the build profile's source config; a config of another type throws a
     * ClassCastException.
     */
    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
    throws CommandException {

        JobTrace jobTrace = getExecutor().getJobTrace();
        String workDirName = getClearCaseSourceConfig(jobTrace).getViewDirectory();
        // Parameters in the view directory are resolved before the path is built.
        Path workDirPath = PathBuilder.buildPath(ParameterResolver.resolve(workDirName));
                
        // The work-dir path is set before the command is built and run, and stays set after this
        // step.
        WorkDirPath.setPath(workDirPath);
        
        CCUCMDynamicCommandBuilder commandBuilder = CCUCMDynamicCommandBuilder.getInstance();

        CCUcmDynamicSourceConfig sourceConfig = getClearCaseSourceConfig(jobTrace);
        
        ClearCaseLockUnlockStreamCommand command =
            commandBuilder.buildClearCaseUnlockStreamCommand(sourceConfig);

        // A CommandException from the executor propagates out of perform.
        getExecutor().execute(command, "unlockStep", getAgent());
    }

}
