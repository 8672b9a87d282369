/*
 * Locks through the version-control system as a job step. perform resolves the source config's
 * view directory through ParameterResolver and publishes it as the work-dir path. It then builds a
 * lock command from the source config and job trace and runs it on the agent under "lockStep".
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCLockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseLockCommand;

public class ClearCaseLockStep extends AbstractVcsStep {
	private static final long serialVersionUID = 7849675620843928135L;

	public ClearCaseLockStep(CCLockStepConfig stepConfig) {
	}
	
	/**
	 * Gets the clear case source config.
	 * 
	 * @param jobTrace the job trace
	 * 
	 * @return the clear case source config
	 */
	public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
		// The cast assumes the build profile's source config is a ClearCaseSourceConfig; any other
		// type throws ClassCastException.
		return (ClearCaseSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
	}
	
	public void perform() throws CommandException {
		JobTrace jobTrace = getExecutor().getJobTrace();
		
        String workDirName = getClearCaseSourceConfig(jobTrace).getViewDirectory();
        Path workDirPath = PathBuilder.buildPath(ParameterResolver.resolve(workDirName));
        // The work-dir path is set before the lock command is built and run, so it is already in
        // place while the command executes.
        WorkDirPath.setPath(workDirPath);
        
		ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
		// The source config is fetched again here; each call repeats the lookup and cast on the
		// job trace.
		ClearCaseLockCommand command = commandBuilder.buildClearCaseLockCommand(
				getClearCaseSourceConfig(jobTrace),
				getJob().getJobTrace());
		
        getExecutor().execute(command, "lockStep", getAgent());
    }
}
