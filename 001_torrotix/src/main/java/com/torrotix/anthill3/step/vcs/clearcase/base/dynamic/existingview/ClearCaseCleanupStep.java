/*
 * Runs a cleanup of the configured view directory as a job step. perform takes the source config
 * from the job trace's build profile and resolves its view directory through ParameterResolver. It
 * then publishes that directory as the work-dir path. Only when the config asks to remove
 * view-private files does it build a cleanup command and run it on the step's agent under the name
 * "cleanup".
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCCleanupStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseCleanupCommand;

public class ClearCaseCleanupStep extends CleanupStep {
	private static final long serialVersionUID = 3196405018212989405L;
	
	public ClearCaseCleanupStep(CCCleanupStepConfig stepConfig) {
		
	}
	
	/**
	 * Gets the clear case source config.
	 * 
	 * @param jobTrace the job trace
	 * 
	 * @return the clear case source config
	 */
	public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace){
		// The cast assumes the running job's build profile carries a ClearCaseSourceConfig; any
		// other source config type makes this throw ClassCastException.
		return (ClearCaseSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
	}
	
	/**
	 * @see com.torrotix.anthill3.step.vcs.CleanupStep#perform()
	 */
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        String workDirName = getClearCaseSourceConfig(jobTrace).getViewDirectory();
        Path workDirPath = PathBuilder.buildPath(ParameterResolver.resolve(workDirName));
        // The work-dir path is set before the flag is checked, so it is updated even when no
        // cleanup command runs.
        WorkDirPath.setPath(workDirPath);

        // When this flag is false, the step does nothing beyond setting the work-dir path.
        if (getClearCaseSourceConfig(jobTrace).getRemoveViewPrivateFiles()) {
            ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
            ClearCaseCleanupCommand command = commandBuilder.buildClearCaseCleanupCommand(
            		getClearCaseSourceConfig(jobTrace), getJob().getJobTrace());
            getExecutor().execute(command, "cleanup", getAgent());
        }
    }
}
