/*
 * Applies a label to the repository as a job step. The label text comes from the step config,
 * resolved through ParameterResolver. When the config holds none, the workspace version is used
 * instead. The text is stored with setLabel, passed through the repository's sanitizeLabel, and
 * sent with getMessage to a label command that runs on the agent under "label".
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCLabelStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseLabelCommand;

public class ClearCaseLabelStep extends LabelStep {
	private static final long serialVersionUID = 7849675620843928135L;
	
	/** The step config. */
	private CCLabelStepConfig stepConfig = null;

	/**
	 * Instantiates a new clear case label step.
	 * 
	 * @param stepConfig the step config
	 */
	public ClearCaseLabelStep(CCLabelStepConfig stepConfig) {
		super();
		
		this.stepConfig = stepConfig;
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
	
	/**
	 * @see com.torrotix.anthill3.step.vcs.LabelStep#perform()
	 */
	@SuppressWarnings("unchecked")
    public void perform() throws CommandException {
		JobTrace jobTrace = getExecutor().getJobTrace();
		ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
		String labelStr = stepConfig.getLabelString();
		// A null label string means none was configured, and the workspace version is then used as
		// is, without parameter resolution. An empty string is not null, so it goes through
		// ParameterResolver.
		if (labelStr == null) {
			labelStr = WorkspaceVersion.get();
			setLabel(labelStr);
		} else {
			String resolvedLabelStr = ParameterResolver.resolve(labelStr);
			setLabel(resolvedLabelStr);
		}
		ClearCaseLabelCommand command = commandBuilder.buildClearCaseLabelCommand(
				getClearCaseSourceConfig(jobTrace), 
				getClearCaseSourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel()), 
				getMessage(), 
				getJob().getJobTrace());
		
        getExecutor().execute(command, "label", getAgent());
    }
}
