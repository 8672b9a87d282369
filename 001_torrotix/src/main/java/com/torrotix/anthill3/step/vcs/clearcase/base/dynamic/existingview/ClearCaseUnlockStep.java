/*
 * Unlocks through the version-control system as a job step. perform builds an unlock command from
 * the build profile's source config and the job trace and runs it on the agent under "UnlockStep".
 * Unlike the lock step, it neither resolves nor sets the work-dir path.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCUnlockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseUnlockCommand;

public class ClearCaseUnlockStep extends AbstractVcsStep {
	private static final long serialVersionUID = 7849675620843928135L;

	/**
	 * Instantiates a new clear case unlock step.
	 * 
	 * @param stepConfig the step config
	 */
	public ClearCaseUnlockStep(CCUnlockStepConfig stepConfig) {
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
		ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
		ClearCaseUnlockCommand command = commandBuilder.buildClearCaseUnlockCommand(
				getClearCaseSourceConfig(jobTrace), 
				getJob().getJobTrace());
		
        // The executor's result is discarded; this step records nothing from the unlock.
        getExecutor().execute(command, "UnlockStep", getAgent());
    }
}
